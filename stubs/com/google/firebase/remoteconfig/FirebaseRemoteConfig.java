// Stand-in for Firebase Remote Config, which no registry serves: there is no server, so the
// defaults that the app sets are the values it reads.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.putAll(values);
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public Task<Void> fetch() {
        return Tasks.forException(new IllegalStateException("No remote config server"));
    }

    private String value(String key) {
        Object value = defaults.get(key);
        return value != null ? value.toString() : "";
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, gives true here; the SDK also takes 1, yes and on.
        return Boolean.parseBoolean(value(key));
    }

    public double getDouble(String key) {
        // Non-numeric text throws here; the SDK returns 0.
        return value(key).isEmpty() ? 0 : Double.parseDouble(value(key));
    }

    public long getLong(String key) {
        return value(key).isEmpty() ? 0 : Long.parseLong(value(key));
    }

    public String getString(String key) {
        return value(key);
    }
}
