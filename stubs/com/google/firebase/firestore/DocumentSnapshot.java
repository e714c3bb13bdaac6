// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

/** A document's id and fields (frozen stored form) at one moment; data is null if it did not exist. */
public class DocumentSnapshot {
    private final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** Raw stored value: String, Long, Double, Boolean, Timestamp, List, Map or null; "a.b" reads nested maps. */
    @Nullable
    public Object get(@NonNull String field) {
        return Values.get(data, field);
    }

    /** The document mapped onto a bean (see BeanMapper), or null if it does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : BeanMapper.toBean(data, valueType, id);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof DocumentSnapshot && id.equals(((DocumentSnapshot) o).id)
                && Objects.equals(data, ((DocumentSnapshot) o).data);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + Objects.hashCode(data);
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentSnapshot{id=" + id + ", data=" + data + "}";
    }
}
