/*
 * Declares a single operation that shows an ad using a given Android Context.
 */
package unnamed;

import android.content.Context;

public interface AdDisplayer
{
    void showAd(final Context context);
}
