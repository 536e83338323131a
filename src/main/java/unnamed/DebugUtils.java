/*
 * Reports whether the app that owns a context was built debuggable, and answers false when the
 * context is null.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public abstract class DebugUtils {
    public static final boolean isDebuggable(Context context) {
        if (context != null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            // Only the FLAG_DEBUGGABLE bit of the application flags matters here, and any other
            // bits are ignored.
            return 0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } else {
            return false;
        }
    }
}
