// Part of the Firebase AI stand-in (see FirebaseAI): every generation fails.
package com.google.firebase.ai.java;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.ai.GenerativeModel;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;

/**
 * generateContent always fails here, while Firebase AI sends the prompt to the model.
 */
public class GenerativeModelFutures {
    private final GenerativeModel model;

    private GenerativeModelFutures(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModelFutures from(GenerativeModel model) {
        return new GenerativeModelFutures(model);
    }

    public ListenableFuture<GenerateContentResponse> generateContent(Content prompt) {
        return Futures.immediateFailedFuture(new IllegalStateException("Image generation (" + model.modelName + ") is not available here"));
    }
}
