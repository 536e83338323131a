// Part of the Cloud Firestore stand-in (see FirebaseFirestore): set() either replaces a document
// or merges into it.
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
