// Part of the Cloud Functions stand-in (see FirebaseFunctions); no call ever gives one.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private HttpsCallableResult() {
    }

    public Object getData() {
        return null;
    }
}
