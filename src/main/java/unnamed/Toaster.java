/*
 * Posts the toast to the main looper, so callers on any thread can use it. It finds the running
 * application by reflection; if that fails, the toast is dropped without notice.
 */
package unnamed;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a short toast from any thread, in the running application. */
public class Toaster {
    public static void show(String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Looks up the application through ActivityThread.currentApplication, so no
                // Context has to be passed in.
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
            } catch (ReflectiveOperationException ignored) {
            }
        });
    }
}
