// Part of the Firebase AI stand-in (see FirebaseAI): a named model that generates nothing.
package com.google.firebase.ai;

public class GenerativeModel {
    public final String modelName;

    GenerativeModel(String modelName) {
        this.modelName = modelName;
    }
}
