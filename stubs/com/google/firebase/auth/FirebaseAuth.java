// Stand-in for Firebase Auth, a sign-in service that no registry serves. Anonymous sign-in gives a
// local user id. The system property "firebase.stub.user" may name a local user who is signed in,
// not anonymously, from the start (the app has no sign-in screen).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser user;

    /** The local user that the setting names is the one signed in, and only while it is named. */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        String local = System.getProperty("firebase.stub.user", "");
        if (!local.isEmpty() && (instance.user == null || !local.equals(instance.user.getUid())))
            instance.user = new FirebaseUser(local, false);
        else if (local.isEmpty() && instance.user != null && !instance.user.isAnonymous())
            instance.user = null;
        return instance;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        // Runs at once on the caller's thread; the SDK posts every call of the listener to the
        // main thread.
        listener.onAuthStateChanged(this);
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public String getUid() {
        return user != null ? user.getUid() : null;
    }

    public Task<AuthResult> signInAnonymously() {
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString(), true);
            for (AuthStateListener listener : listeners)
                listener.onAuthStateChanged(this);
        }
        FirebaseUser signedIn = user;
        // The task is complete on return; the SDK's sign-in finishes later, after a server call.
        return Tasks.forResult(() -> signedIn);
    }
}
