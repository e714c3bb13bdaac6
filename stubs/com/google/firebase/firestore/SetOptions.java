// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** set(data, merge()) deep-merges data into the existing document instead of replacing it. */
    @NonNull
    public static SetOptions merge() {
        return MERGE;
    }
}
