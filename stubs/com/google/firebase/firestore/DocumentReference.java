// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class DocumentReference {
    final FirebaseFirestore db;
    final String path;
    final String id;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
        this.id = path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(db, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.done(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(id, db.read(path));
    }

    /** Replaces the document with a bean or a Map. */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        return db.commit(FirebaseFirestore.one(new FirebaseFirestore.Write(path, FirebaseFirestore.Write.SET, fields(data))));
    }

    /** With SetOptions.merge(): deep-merges into the document, creating it if missing. */
    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        return db.commit(FirebaseFirestore.one(new FirebaseFirestore.Write(path, FirebaseFirestore.Write.MERGE, fields(data))));
    }

    /** Keys may be dotted paths ("a.b"); fails with NOT_FOUND if the document does not exist. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return db.commit(FirebaseFirestore.one(new FirebaseFirestore.Write(path, FirebaseFirestore.Write.UPDATE, fields(data))));
    }

    @NonNull
    public Task<Void> update(@NonNull String field, @Nullable Object value, Object... moreFieldsAndValues) {
        return db.commit(FirebaseFirestore.one(updateWrite(this, field, value, moreFieldsAndValues)));
    }

    @NonNull
    public Task<Void> delete() {
        return db.commit(FirebaseFirestore.one(new FirebaseFirestore.Write(path, FirebaseFirestore.Write.DELETE, null)));
    }

    /** Called on the main looper with the current state, then after every change of this document. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return db.listen(new FirebaseFirestore.Watcher() {
            private boolean first = true;
            private Map<String, Object> last;

            @Override
            void check() {
                Map<String, Object> current = db.read(path);
                if (!first && Objects.equals(current, last)) return;
                first = false;
                last = current;
                DocumentSnapshot s = new DocumentSnapshot(id, current);
                post(() -> listener.onEvent(s, null));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object data) {
        Object s = BeanMapper.serialize(data);
        if (!(s instanceof Map)) throw new IllegalArgumentException("Document data must be a Map or a bean, not " + data);
        return (Map<String, Object>) s;
    }

    /** update(field, value, field2, value2, ...) as used by DocumentReference, WriteBatch and Transaction. */
    static FirebaseFirestore.Write updateWrite(DocumentReference ref, String field, Object value, Object[] more) {
        if (more.length % 2 != 0) throw new IllegalArgumentException("Fields and values must come in pairs");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(field, BeanMapper.serialize(value));
        for (int i = 0; i < more.length; i += 2) m.put(String.valueOf(more[i]), BeanMapper.serialize(more[i + 1]));
        return new FirebaseFirestore.Write(ref.path, FirebaseFirestore.Write.UPDATE, m);
    }
}
