// Part of the stand-in for the User Messaging Platform, the consent service of the ad SDK, which
// is not rebuilt here (see UserMessagingPlatform).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
