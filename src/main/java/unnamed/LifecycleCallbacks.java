/*
 * Receives lifecycle events for a LifecycleHost: create, start, stop, save-state and destroy. The
 * create and save-state calls also carry a Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface LifecycleCallbacks
{
    void onCreate(final LifecycleHost p0, final Bundle p1);
    
    void onDestroy(final LifecycleHost p0);
    
    void onSaveInstanceState(final LifecycleHost p0, final Bundle p1);
    
    void onStart(final LifecycleHost p0);
    
    void onStop(final LifecycleHost p0);
}
