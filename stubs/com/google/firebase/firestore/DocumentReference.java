// Part of the Cloud Firestore stand-in (see FirebaseFirestore): one document, kept as a JSON file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    private File file() {
        return new File(store.root, path + ".json");
    }

    @SuppressWarnings("unchecked")
    DocumentSnapshot read() {
        String id = path.substring(path.lastIndexOf('/') + 1);
        synchronized (FirebaseFirestore.class) {
            try {
                if (!file().exists())
                    return new DocumentSnapshot(id, null);
                String text = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
                return new DocumentSnapshot(id, (Map<String, Object>) fromJson(new JSONObject(text)));
            } catch (Exception e) {
                throw new IllegalStateException("Unreadable document " + path, e);
            }
        }
    }

    /** Writes the fields; with merge the others stay, and with paths a dotted key reaches into maps. */
    @SuppressWarnings("unchecked")
    void write(Map<String, ?> fields, boolean merge, boolean paths) {
        synchronized (FirebaseFirestore.class) {
            Map<String, Object> data = merge ? read().getData() : null;
            if (data == null)
                data = new HashMap<>();
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                // Without paths a nested map replaces the stored one whole, while the SDK's set
                // with merge merges nested maps field by field.
                String[] parts = paths ? field.getKey().split("\\.") : new String[]{field.getKey()};
                Map<String, Object> map = data;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (!(map.get(parts[i]) instanceof Map))
                        map.put(parts[i], new HashMap<String, Object>());
                    map = (Map<String, Object>) map.get(parts[i]);
                }
                String last = parts[parts.length - 1];
                Object value = field.getValue() instanceof FieldValue
                        ? ((FieldValue) field.getValue()).change.apply(map.get(last)) : field.getValue();
                if (value == null && field.getValue() instanceof FieldValue)
                    map.remove(last);
                else
                    map.put(last, value);
            }
            try {
                file().getParentFile().mkdirs();
                Files.write(file().toPath(), toJson(data).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Unwritable document " + path, e);
            }
        }
        changed();
    }

    public Task<DocumentSnapshot> get() {
        try {
            // The document is read on the calling thread, so the task is already done, unlike the
            // SDK's asynchronous get.
            return Tasks.forResult(read());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> set(Object data) {
        return set(data, null);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        try {
            // Only a Map is taken here; any other object fails the task, while the SDK also maps
            // plain objects to fields.
            write((Map<String, ?>) data, options != null && options.merge, false);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Fails, as Firestore does, when the document doesn't exist. */
    public Task<Void> update(String field, Object value) {
        if (!read().exists())
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        write(java.util.Collections.singletonMap(field, value), true, true);
        return Tasks.forResult(null);
    }

    /**
     * Tells the listener the document as it is now, then after each write through this store,
     * until the registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Runnable notify = () -> {
            try {
                listener.onEvent(read(), null);
            } catch (Exception e) {
                listener.onEvent(null, new FirebaseFirestoreException(e.getMessage()));
            }
        };
        synchronized (LISTENERS) {
            LISTENERS.computeIfAbsent(file(), f -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(notify);
        }
        onMain(notify);
        return () -> {
            synchronized (LISTENERS) {
                LISTENERS.get(file()).remove(notify);
            }
        };
    }

    private static final Map<File, List<Runnable>> LISTENERS = new HashMap<>();
    /** Snapshot events come on the main thread, as the SDK delivers them by default. */
    private static void onMain(Runnable event) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(event);
    }

    private void changed() {
        List<Runnable> listeners;
        synchronized (LISTENERS) {
            listeners = LISTENERS.get(file());
        }
        if (listeners != null)
            for (Runnable listener : listeners)
                onMain(listener);
    }

    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof Integer)
            return ((Integer) json).longValue();
        return json == JSONObject.NULL ? null : json;
    }

    static Object toJson(Object value) throws Exception {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            return json;
        }
        if (value instanceof List) {
            JSONArray json = new JSONArray();
            for (Object element : (List<?>) value)
                json.put(toJson(element));
            return json;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
