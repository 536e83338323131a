package com.dralevan.griddlersplus;

import com.google.firebase.firestore.SetOptions;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Map;

import unnamed.ArrayValues;
import unnamed.AuthTokenResult;

/**
 * Called by FirebaseAuth on auth changes. It keeps this device's messaging token in the user
 * document and refreshes userClaims.
 */
public class UserAuthListener implements FirebaseAuth.a {
    public final GrApplication app;
    public String lastUserId;

    public UserAuthListener(GrApplication app) {
        this.app = app;
    }

    @Override
    public void a(FirebaseAuth auth) {
        // The previous id is kept so that, when no user remains, the token can be removed from the
        // earlier user's document.
        String previousUserId = lastUserId;
        lastUserId = auth.f();
        if (app.getMessaging() != null)
            app.getMessaging().v()
                    .continueWithTask(task -> {
                        // When a user is present the token is added with union, which adds no
                        // duplicates. When the user has gone it is removed from the previous
                        // document. When there was never a user nothing is written.
                        if (task.isSuccessful()) {
                            if (lastUserId != null)
                                return app.getFirestore()
                                        .f("users")
                                        .C(lastUserId)
                                        .A(Map.of(
                                                "id", lastUserId,
                                                "fcm_tokens", ArrayValues.union(task.getResult())), SetOptions.merge());
                            else if (previousUserId != null)
                                return app.getFirestore()
                                        .f("users")
                                        .C(previousUserId)
                                        .A(Map.of(
                                                "fcm_tokens", ArrayValues.remove(task.getResult())), SetOptions.merge());
                            else
                                return Tasks.forResult(null);
                        } else {
                            // Without a token, only the id field is merged.
                            Log.w(GrApplication.getTag(), "Fetching FCM registration token failed", task.getException());
                            return app.getFirestore()
                                    .f("users")
                                    .C(lastUserId)
                                    .A(Map.of(
                                            "id", lastUserId), SetOptions.merge());
                        }
                    })
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful())
                            Log.w(GrApplication.getTag(), "User data update failed", task.getException());
                    });

        // Claims are refreshed only while a user is present.
        if (lastUserId != null)
            auth.d()
                    .A2(true)
                    .addOnCompleteListener(task -> {
                        // The map is cleared before the token result is checked. A failed refresh
                        // therefore leaves no claims.
                        GrApplication.getUserClaims(app).clear();
                        if (task.isSuccessful() && task.getResult() != null) {
                            Map<String, Object> claims = ((AuthTokenResult) task.getResult()).getClaims();
                            for (String key : claims.keySet())
                                if (claims.get(key) instanceof Boolean)
                                    GrApplication.getUserClaims(app).put(key, claims.get(key));
                            // Without the admin claim, R.string.Z3 is reset. That setting gates the
                            // H("test") call in GrApplication.initDatabase.
                            if (!app.hasClaim("admin", true)
                                    && GrApplication.getAppDatabase(app) != null)
                                GrApplication.getAppDatabase(app).resetSetting(R.string.Z3);
                        }
                    });
    }
}
