/*
 * Each lifecycle override first runs the framework's own step and then calls every registered
 * listener in the order they were added.
 */
package com.dralevan.griddlersplus.ci;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that tells its listeners when it starts, stops and ends, so that work running beside
 * it can show and drop its dialog.
 */
public class CropBaseActivity extends AppCompatActivity {
    public final List<LifecycleListener> listeners = new ArrayList<>();

    public void addLifecycleListener(LifecycleListener listener) {
        // Adding a listener that is already present, by equals, does nothing, so each listener is
        // called once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Iterates over a copy so that a listener can remove itself or others during the call.
        for (LifecycleListener listener : new ArrayList<>(listeners))
            listener.onActivityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        for (LifecycleListener listener : new ArrayList<>(listeners))
            listener.onActivityStopped(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LifecycleListener listener : new ArrayList<>(listeners))
            listener.onActivityDestroyed(this);
    }
}
