// Stand-in for Cloud Functions for Firebase, the game's server, which isn't rebuilt here: every
// call fails, so that the callers' error paths run.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    public static class HttpsCallableReference {
        private final String name;

        HttpsCallableReference(String name) {
            this.name = name;
        }

        public Task<HttpsCallableResult> call(Object data) {
            return Tasks.forException(new IllegalStateException("No functions server: " + name));
        }
    }
}
