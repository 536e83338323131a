// Part of the Cloud Storage stand-in (see FirebaseStorage).
package com.google.firebase.storage;

public class StorageMetadata {
    private final long updatedTimeMillis;

    StorageMetadata(long updatedTimeMillis) {
        this.updatedTimeMillis = updatedTimeMillis;
    }

    /** When the file was last written. */
    public long getUpdatedTimeMillis() {
        // Holds the local file's lastModified time rather than a server-side update time.
        return updatedTimeMillis;
    }
}
