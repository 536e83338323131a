/*
 * Callback that receives a view and its window insets and returns insets.
 */
package unnamed;

import android.view.View;

public interface WindowInsetsListener
{
    ViewInsets onApplyWindowInsets(final View view, final ViewInsets insets);
}
