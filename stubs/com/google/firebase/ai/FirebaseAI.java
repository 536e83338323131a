// Stand-in for Firebase AI Logic (image generation), which isn't served and can't be had on this
// machine: a model is named, but every generation fails (see GenerativeModelFutures), so that the
// callers' error paths run.
package com.google.firebase.ai;

import com.google.firebase.ai.type.GenerationConfig;
import com.google.firebase.ai.type.GenerativeBackend;

public class FirebaseAI {
    private FirebaseAI() {
    }

    public static FirebaseAI getInstance(GenerativeBackend backend) {
        return new FirebaseAI();
    }

    public GenerativeModel generativeModel(String modelName, GenerationConfig config) {
        // The config is dropped here; the SDK's model applies it to each request.
        return new GenerativeModel(modelName);
    }
}
