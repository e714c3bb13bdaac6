// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/** Collects writes and applies them all or none on commit(). */
public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference documentRef, @NonNull String field, @Nullable Object value, Object... moreFieldsAndValues) {
        check();
        writes.add(DocumentReference.updateWrite(documentRef, field, value, moreFieldsAndValues));
        return this;
    }

    @NonNull
    public WriteBatch delete(@NonNull DocumentReference documentRef) {
        check();
        writes.add(new FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.Write.DELETE, null));
        return this;
    }

    @NonNull
    public Task<Void> commit() {
        check();
        committed = true;
        // The task is already complete when returned, unlike Firestore, where it completes only
        // after the server accepts the writes.
        return db.commit(writes);
    }

    private void check() {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
    }
}
