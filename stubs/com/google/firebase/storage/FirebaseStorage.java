// Stand-in for Cloud Storage for Firebase, which no registry serves: a file store kept under the
// folder that the system property "firebase.stub.dir" names (default:
// <java.io.tmpdir>/firebase-stub), beside the Firestore stand-in. gs://bucket/path is the file
// storage/bucket/path there. Only the members that the app calls are here.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** A run may name another folder at any time; the store then opens that one. */
    public static synchronized FirebaseStorage getInstance() {
        File root = com.google.firebase.firestore.FirebaseFirestore.stubFolder("storage");
        if (instance == null || !instance.root.equals(root))
            instance = new FirebaseStorage(root);
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://"))
            throw new IllegalArgumentException("Not a gs:// url: " + url);
        return new StorageReference(new File(root, url.substring(5)));
    }
}
