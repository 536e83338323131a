// Part of the Cloud Firestore stand-in (see FirebaseFirestore): a document as it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** A dotted path reads into nested maps. */
    @SuppressWarnings("unchecked")
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\."))
            value = value instanceof Map ? ((Map<String, Object>) value).get(part) : null;
        return value;
    }

    public boolean contains(String field) {
        return get(field) != null;
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public String getString(String field) {
        Object value = get(field);
        // Any value is turned into text here, while the SDK's getString throws when the field
        // isn't a string.
        return value != null ? value.toString() : null;
    }
}
