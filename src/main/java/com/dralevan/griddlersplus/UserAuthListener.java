/*
 * Reacts to each Firebase sign-in change by keeping the user's Firestore document in line with
 * this device's messaging token and by refreshing the app's cached custom claims. It compares the
 * new uid with the one from the previous call: a present user gets the token merged into its
 * fcm_tokens array, and a sign-out removes the token from the previous user's array. For a
 * signed-in user it forces a fresh ID token and copies its Boolean claims into the app's
 * userClaims.
 */
package com.dralevan.griddlersplus;

import com.google.firebase.firestore.SetOptions;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Map;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.auth.GetTokenResult;

public class UserAuthListener implements FirebaseAuth.AuthStateListener {
    public final GrApplication app;
    /**
     * Uid from the last callback; null before the first one and after sign-out.
     */
    public String lastUserId;

    public UserAuthListener(GrApplication app) {
        this.app = app;
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth auth) {
        // Kept so the sign-out branch can still name the document that held this device's token.
        String previousUserId = lastUserId;
        lastUserId = auth.getUid();
        if (app.getMessaging() != null)
            app.getMessaging().getToken()
                    .continueWithTask(task -> {
                        if (task.isSuccessful()) {
                            // arrayUnion adds the token only if it is absent, so repeated sign-ins
                            // do not duplicate it, and the merge keeps other fields. After
                            // sign-out arrayRemove drops it from the previous user's array; with
                            // neither uid, nothing is written.
                            if (lastUserId != null)
                                return app.getFirestore()
                                        .collection("users")
                                        .document(lastUserId)
                                        .set(Map.of(
                                                "id", lastUserId,
                                                "fcm_tokens", FieldValue.arrayUnion(task.getResult())), SetOptions.merge());
                            else if (previousUserId != null)
                                return app.getFirestore()
                                        .collection("users")
                                        .document(previousUserId)
                                        .set(Map.of(
                                                "fcm_tokens", FieldValue.arrayRemove(task.getResult())), SetOptions.merge());
                            else
                                return Tasks.forResult(null);
                        } else {
                            // Without a token, only the id field is merged, and only while a user is present.
                            Log.w(GrApplication.TAG, "Fetching FCM registration token failed", task.getException());
                            return lastUserId == null ? Tasks.forResult(null) : app.getFirestore()
                                    .collection("users")
                                    .document(lastUserId)
                                    .set(Map.of(
                                            "id", lastUserId), SetOptions.merge());
                        }
                    })
                    .addOnCompleteListener(task -> {
                        // Only a failed Firestore write reaches this warning, since a failed token
                        // fetch is turned into a write or an empty result above.
                        if (!task.isSuccessful())
                            Log.w(GrApplication.TAG, "User data update failed", task.getException());
                    });

        // getIdToken(true) forces a server refresh so newly granted claims show up at once.
        if (lastUserId != null)
            auth.getCurrentUser()
                    .getIdToken(true)
                    .addOnCompleteListener(task -> {
                        // Claims are cleared before the result is checked, so a failed refresh
                        // leaves none and hasClaim is false for every key.
                        app.userClaims.clear();
                        if (task.isSuccessful() && task.getResult() != null) {
                            Map<String, Object> claims = ((GetTokenResult) task.getResult()).getClaims();
                            // Non-Boolean claim values are dropped.
                            for (String key : claims.keySet())
                                if (claims.get(key) instanceof Boolean)
                                    app.userClaims.put(key, claims.get(key));
                            // Without the admin claim, R.string.Z3 is reset. That setting gates the
                            // subscribeToTopic("test") call in GrApplication.initDatabase.
                            if (!app.hasClaim("admin", true)
                                    && app.database != null)
                                app.database.resetSetting(R.string.Z3);
                        }
                    });
    }
}
