/*
 * Subclasses override only the hooks they need, and CropBaseActivity calls each hook after the
 * framework's own lifecycle step.
 */
package com.dralevan.griddlersplus.ci;

/**
 * Hears the start, stop and end of a CropBaseActivity; every hook does nothing by default.
 */
public class LifecycleListener {
    public void onActivityStarted(CropBaseActivity activity) {
    }

    public void onActivityStopped(CropBaseActivity activity) {
    }

    public void onActivityDestroyed(CropBaseActivity activity) {
    }
}
