// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class FieldPath {
    /** Key used internally for the document id. */
    static final String DOCUMENT_ID = "__name__";
    private static final FieldPath ID = new FieldPath();

    private FieldPath() {
    }

    /** Refers to the document id in queries (whereEqualTo). */
    @NonNull
    public static FieldPath documentId() {
        return ID;
    }

    @NonNull
    @Override
    public String toString() {
        return DOCUMENT_ID;
    }
}
