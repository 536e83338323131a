/*
 * Contract for a component that exposes its View, can be hidden, and can be bound plainly, with a
 * Drawable, with a flag, or with an object, a weak reference and a flag.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public interface ViewHost extends ViewComponent {
    void bind();
    void bind(Drawable drawable);
    void bind(Object object, WeakReference weakReference, boolean z);
    void bind(boolean z);
    void hide();
    View getView();
}
