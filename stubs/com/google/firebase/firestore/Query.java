// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An immutable query over the direct children of one collection. Results: filters, then ordering
 * by the orderBy fields (documents lacking one are left out) with the document id as last
 * tie-break, then the startAfter/endBefore cursors, then the limit (the last limit() call wins).
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private enum Op { EQ, IN, ARRAY_CONTAINS, GTE, LTE }

    private static final class Filter {
        final String field;
        final Op op;
        final Object value;

        Filter(String field, Op op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        boolean matches(DocumentSnapshot d) {
            boolean isId = field.equals(FieldPath.DOCUMENT_ID);
            if (!isId && !Values.has(d.data, field)) return false;
            Object v = isId ? d.getId() : Values.get(d.data, field);
            switch (op) {
                case EQ: return Values.equal(v, value);
                case IN: return Values.containsEqual((List<Object>) value, v);
                case ARRAY_CONTAINS: return v instanceof List && Values.containsEqual((List<Object>) v, value);
                case GTE: return Values.typeRank(v) == Values.typeRank(value) && Values.compare(v, value) >= 0;
                default: return Values.typeRank(v) == Values.typeRank(value) && Values.compare(v, value) <= 0;
            }
        }
    }

    private static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    final FirebaseFirestore db;
    final String path;
    private List<Filter> filters = new ArrayList<>();
    private List<Order> orders = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot startAfter, endBefore;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters = new ArrayList<>(filters);
        q.orders = new ArrayList<>(orders);
        q.limit = limit;
        q.startAfter = startAfter;
        q.endBefore = endBefore;
        return q;
    }

    private Query where(String field, Op op, Object value) {
        Query q = copy();
        q.filters.add(new Filter(field, op, value));
        return q;
    }

    /** Matches documents whose field equals value (numbers by value; null matches a stored null, not a missing field). */
    @NonNull
    public Query whereEqualTo(@NonNull String field, @Nullable Object value) {
        return where(field, Op.EQ, BeanMapper.serialize(value));
    }

    /** Only FieldPath.documentId() is supported: matches the document with that id. */
    @NonNull
    public Query whereEqualTo(@NonNull FieldPath fieldPath, @Nullable Object value) {
        Object v = value instanceof DocumentReference ? ((DocumentReference) value).id : BeanMapper.serialize(value);
        return where(fieldPath.toString(), Op.EQ, v);
    }

    @NonNull
    public Query whereIn(@NonNull String field, @NonNull List<? extends Object> values) {
        // Unlike Firestore, this stub checks neither an empty list nor the number of values;
        // Firestore rejects an empty list and caps how many values an in-filter may take.
        return where(field, Op.IN, BeanMapper.serialize(values));
    }

    @NonNull
    public Query whereArrayContains(@NonNull String field, @NonNull Object value) {
        // Any number of array-contains filters may be chained here, whereas Firestore allows at
        // most one per query and throws on a second.
        return where(field, Op.ARRAY_CONTAINS, BeanMapper.serialize(value));
    }

    @NonNull
    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, Op.GTE, BeanMapper.serialize(value));
    }

    @NonNull
    public Query whereLessThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, Op.LTE, BeanMapper.serialize(value));
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        Query q = copy();
        q.orders.add(new Order(field, direction == Direction.DESCENDING));
        return q;
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Results strictly after this document in the query's order. */
    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.startAfter = snapshot;
        return q;
    }

    /** Results strictly before this document in the query's order. */
    @NonNull
    public Query endBefore(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.endBefore = snapshot;
        return q;
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.done(new QuerySnapshot(run(), Collections.emptyList(), comparator()));
    }

    /** All sources read the same in-memory store. */
    @NonNull
    public Task<QuerySnapshot> get(@NonNull Source source) {
        return get();
    }

    /** Called on the main looper with the current result, then after every change of the result. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        final Comparator<DocumentSnapshot> cmp = comparator();
        return db.listen(new FirebaseFirestore.Watcher() {
            private List<QueryDocumentSnapshot> last;

            @Override
            void check() {
                List<QueryDocumentSnapshot> current = run();
                QuerySnapshot s = new QuerySnapshot(current, last == null ? Collections.emptyList() : last, cmp);
                if (last != null && s.getDocumentChanges(MetadataChanges.EXCLUDE).isEmpty()) return;
                last = current;
                post(() -> listener.onEvent(s, null));
            }
        });
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull MetadataChanges metadataChanges, @NonNull EventListener<QuerySnapshot> listener) {
        // The metadataChanges argument is ignored, so INCLUDE behaves like EXCLUDE; in Firestore,
        // INCLUDE also delivers snapshots when only metadata such as pending writes or cache state
        // changes.
        return addSnapshotListener(listener);
    }

    // ---- evaluation ----------------------------------------------------------------------------

    /** orderBy fields; without any, an inequality filter's field orders the results (as in Firestore). */
    private List<Order> effectiveOrders() {
        if (!orders.isEmpty()) return orders;
        for (Filter f : filters) {
            if (f.op == Op.GTE || f.op == Op.LTE) return Collections.singletonList(new Order(f.field, false));
        }
        return orders;
    }

    Comparator<DocumentSnapshot> comparator() {
        List<Order> ord = effectiveOrders();
        boolean idDescending = !ord.isEmpty() && ord.get(ord.size() - 1).descending;
        return (a, b) -> {
            for (Order o : ord) {
                int c = Values.compare(Values.get(a.data, o.field), Values.get(b.data, o.field));
                if (c != 0) return o.descending ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return idDescending ? -c : c;
        };
    }

    List<QueryDocumentSnapshot> run() {
        List<Order> ord = effectiveOrders();
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        docs:
        for (Map.Entry<String, Map<String, Object>> e : db.children(path).entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(e.getKey(), e.getValue());
            for (Order o : ord) if (!Values.has(d.data, o.field)) continue docs;
            for (Filter f : filters) if (!f.matches(d)) continue docs;
            out.add(d);
        }
        Comparator<DocumentSnapshot> cmp = comparator();
        out.sort(cmp);
        if (startAfter != null) out.removeIf(d -> cmp.compare(d, startAfter) <= 0);
        if (endBefore != null) out.removeIf(d -> cmp.compare(d, endBefore) >= 0);
        if (limit > 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }
}
