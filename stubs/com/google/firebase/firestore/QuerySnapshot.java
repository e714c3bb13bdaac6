// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The result of a query; document changes are relative to the previous result given to the same listener. */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<QueryDocumentSnapshot> previous;
    private final Comparator<DocumentSnapshot> order;
    private List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<QueryDocumentSnapshot> previous, Comparator<DocumentSnapshot> order) {
        this.documents = Collections.unmodifiableList(documents);
        this.previous = previous;
        this.order = order;
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @NonNull
    public <T> List<T> toObjects(@NonNull Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : documents) out.add(d.toObject(clazz));
        return out;
    }

    @NonNull
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /**
     * REMOVED first, then MODIFIED, then ADDED; each index applies to the list as left by the
     * changes before it, so applying them in order turns the previous result into this one.
     */
    @NonNull
    public synchronized List<DocumentChange> getDocumentChanges(@NonNull MetadataChanges metadataChanges) {
        // The metadataChanges argument is ignored and the first result is cached for every later
        // call, whereas Firestore with MetadataChanges.INCLUDE also reports changes that touch
        // only snapshot metadata; here a document counts as MODIFIED only when its stored data
        // differs.
        if (changes != null) return changes;
        Map<String, QueryDocumentSnapshot> before = new HashMap<>(), after = new HashMap<>();
        for (QueryDocumentSnapshot d : previous) before.put(d.getId(), d);
        for (QueryDocumentSnapshot d : documents) after.put(d.getId(), d);
        List<QueryDocumentSnapshot> list = new ArrayList<>(previous);
        List<DocumentChange> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : previous) {
            if (after.containsKey(d.getId())) continue;
            int i = indexOf(list, d.getId());
            list.remove(i);
            out.add(new DocumentChange(d, DocumentChange.Type.REMOVED, i, -1));
        }
        for (QueryDocumentSnapshot d : documents) {
            QueryDocumentSnapshot old = before.get(d.getId());
            if (old == null || Objects.equals(old.data, d.data)) continue;
            int i = indexOf(list, d.getId());
            list.remove(i);
            int j = insert(list, d);
            out.add(new DocumentChange(d, DocumentChange.Type.MODIFIED, i, j));
        }
        for (QueryDocumentSnapshot d : documents) {
            if (before.containsKey(d.getId())) continue;
            out.add(new DocumentChange(d, DocumentChange.Type.ADDED, -1, insert(list, d)));
        }
        changes = Collections.unmodifiableList(out);
        return changes;
    }

    private static int indexOf(List<QueryDocumentSnapshot> list, String id) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getId().equals(id)) return i;
        throw new IllegalStateException("missing " + id);
    }

    private int insert(List<QueryDocumentSnapshot> list, QueryDocumentSnapshot d) {
        int i = 0;
        while (i < list.size() && order.compare(list.get(i), d) < 0) i++;
        list.add(i, d);
        return i;
    }
}
