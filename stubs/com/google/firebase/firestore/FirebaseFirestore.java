// Stand-in for Cloud Firestore, which no registry serves: a small document store kept as one JSON
// file per document under the folder that the system property "firebase.stub.dir" names
// (default: <java.io.tmpdir>/firebase-stub), so that a run can seed it. Only the members that the
// app calls are here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final File root;

    FirebaseFirestore(File root) {
        this.root = root;
    }

    /** A run may name another folder at any time; the store then opens that one. */
    public static synchronized FirebaseFirestore getInstance() {
        File root = stubFolder("firestore");
        if (instance == null || !instance.root.equals(root))
            instance = new FirebaseFirestore(root);
        return instance;
    }

    /**
     * No part of the SDK: the folder of one of the stand-ins' stores, under the folder that the
     * system property "firebase.stub.dir" names.
     */
    public static File stubFolder(String store) {
        return new File(System.getProperty("firebase.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-stub").getPath()), store);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Runs the function under the store's lock, so that its reads and writes happen as one. */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        synchronized (FirebaseFirestore.class) {
            try {
                // The function runs once, on the calling thread, and the task is done on return;
                // the SDK runs it on a background thread and may retry it.
                source.setResult(function.apply(new Transaction()));
            } catch (Exception e) {
                source.setException(e);
            }
        }
        return source.getTask();
    }
}
