// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/** Sentinel values resolved against the stored value when a write is applied (see Values.resolve). */
public final class FieldValue {
    enum Kind { DELETE, SERVER_TIMESTAMP, INCREMENT, ARRAY_UNION, ARRAY_REMOVE }

    final Kind kind;
    final Object operand;

    private FieldValue(Kind kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    /** Adds l to the stored number (a missing or non-numeric field becomes l). */
    @NonNull
    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, l);
    }

    /** Removes the field (update and merge). */
    @NonNull
    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, null);
    }

    /** Stores the current time. */
    @NonNull
    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, null);
    }

    /** Appends the elements not already in the stored array. */
    @NonNull
    public static FieldValue arrayUnion(@NonNull Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, BeanMapper.serialize(Arrays.asList(elements)));
    }

    /** Removes every occurrence of the elements from the stored array. */
    @NonNull
    public static FieldValue arrayRemove(@NonNull Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, BeanMapper.serialize(Arrays.asList(elements)));
    }

    @SuppressWarnings("unchecked")
    List<Object> elements() {
        return (List<Object>) operand;
    }
}
