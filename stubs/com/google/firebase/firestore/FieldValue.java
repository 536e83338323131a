// Part of the Cloud Firestore stand-in (see FirebaseFirestore): writes that change a field from
// its current value.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Has no increment or serverTimestamp, unlike Firestore's FieldValue, which offers both.
 */
public final class FieldValue {
    final UnaryOperator<Object> change;

    private FieldValue(UnaryOperator<Object> change) {
        this.change = change;
    }

    /** Removes the field. */
    public static FieldValue delete() {
        return new FieldValue(old -> null);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(old -> {
            List<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
            for (Object element : elements)
                if (!list.contains(element))
                    list.add(element);
            return list;
        });
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(old -> {
            List<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
            list.removeAll(Arrays.asList(elements));
            return list;
        });
    }
}
