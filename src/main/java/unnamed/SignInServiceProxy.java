/*
 * Sends sign-in and revoke requests over a Binder to the named sign-in service interface. Each
 * method writes the callback binder, the request parcelable and then the metadata parcelable, and
 * sends them under its own transaction code. The remote side must read the fields in this same
 * order.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class SignInServiceProxy extends BinderProxyBase implements IInterface {
    public SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.identity.internal.ISignInService");
    }

    public final void requestSignIn(SignInCallback callback, SignInRequestData request, CallMetadata metadata) {
        Parcel parcel = obtainData();
        ParcelHelper.writeBinder(parcel, callback);
        ParcelHelper.writeParcelable(parcel, request);
        ParcelHelper.writeParcelable(parcel, metadata);
        // Transaction code 1 selects sign-in; revokeAccess uses code 3 with the same argument
        // layout.
        transact(1, parcel);
    }

    public final void revokeAccess(RevokeCallback callback, RevokeRequestData request, CallMetadata metadata) {
        Parcel parcel = obtainData();
        ParcelHelper.writeBinder(parcel, callback);
        ParcelHelper.writeParcelable(parcel, request);
        ParcelHelper.writeParcelable(parcel, metadata);
        transact(3, parcel);
    }
}
