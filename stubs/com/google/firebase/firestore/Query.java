// Part of the Cloud Firestore stand-in (see FirebaseFirestore): the filters, order and limit
// that the app puts on a collection, applied to the documents in its folder.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore store;
    final String path;
    private final List<Predicate<DocumentSnapshot>> filters = new ArrayList<>();
    private Comparator<DocumentSnapshot> order;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(store, path);
        query.filters.addAll(filters);
        query.order = order;
        query.limit = limit;
        return query;
    }

    private Query where(String field, Object value, Predicate<Integer> test) {
        Query query = copy();
        query.filters.add(d -> d.get(field) != null && test.test(compare(d.get(field), value)));
        return query;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Values of different types throw here, while the SDK's filters simply don't match them.
        return ((Comparable) a).compareTo(b);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, c -> c == 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c >= 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c <= 0);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        Comparator<DocumentSnapshot> byField = (x, y) -> compare(x.get(field), y.get(field));
        // A later orderBy replaces this one, where the SDK adds it as a tiebreak; documents
        // lacking the field stay in here, while the SDK leaves them out.
        query.order = direction == Direction.ASCENDING ? byField : byField.reversed();
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        File[] files = new File(store.root, path).listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null)
            for (File file : files) {
                String id = file.getName().substring(0, file.getName().length() - 5);
                DocumentSnapshot snapshot = new DocumentReference(store, path + "/" + id).read();
                if (filters.stream().allMatch(f -> f.test(snapshot)))
                    documents.add(snapshot);
            }
        if (order != null)
            documents.sort(order);
        return Tasks.forResult(new QuerySnapshot(documents.subList(0, (int) Math.min(limit, documents.size()))));
    }
}
