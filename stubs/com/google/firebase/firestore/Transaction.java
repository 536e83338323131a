// Part of the Cloud Firestore stand-in (see FirebaseFirestore): reads and writes inside
// runTransaction, which holds the store's lock.
package com.google.firebase.firestore;

public class Transaction {
    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference document) {
        return document.read();
    }

    public Transaction update(DocumentReference document, String field, Object value) {
        // Written at once here; the SDK commits writes after the function returns.
        document.write(java.util.Collections.singletonMap(field, value), true, true);
        return this;
    }
}
