// Stand-in for Firebase Firestore (stubs/): helpers on stored values (comparison, dotted paths,
// FieldValue resolution, copying) for the in-memory document store; see README.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Stored values are String, Long, Double, Boolean, Timestamp, List, Map or null. */
final class Values {
    /** Result of resolve() meaning "remove the field". */
    static final Object DELETE = new Object();
    private static final Object MISSING = new Object();

    private Values() {
    }

    // ---- reading -------------------------------------------------------------------------------

    /** Value at a dotted path ("a.b"), or MISSING. */
    private static Object lookup(Map<String, Object> data, String path) {
        Object cur = data;
        for (String part : path.split("\\.", -1)) {
            if (!(cur instanceof Map) || !((Map<?, ?>) cur).containsKey(part)) return MISSING;
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }

    static boolean has(Map<String, Object> data, String path) {
        return data != null && (data.containsKey(path) || lookup(data, path) != MISSING);
    }

    static Object get(Map<String, Object> data, String path) {
        if (data == null) return null;
        if (data.containsKey(path)) return data.get(path);
        Object v = lookup(data, path);
        return v == MISSING ? null : v;
    }

    // ---- comparison (Firestore's cross-type order) ---------------------------------------------

    static int typeRank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        if (v instanceof Map) return 6;
        // Any other type, such as a Blob, GeoPoint or DocumentReference, ranks after maps here and
        // compares equal to others of that rank, whereas Firestore orders bytes, references and
        // geopoints between strings and arrays.
        return 7;
    }

    static int compare(Object a, Object b) {
        int ra = typeRank(a), rb = typeRank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: return compareNumbers((Number) a, (Number) b);
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            case 5: return compareLists((List<?>) a, (List<?>) b);
            case 6: return compareLists(sortedEntries((Map<?, ?>) a), sortedEntries((Map<?, ?>) b));
            default: return 0;
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        // Double.compare puts NaN above every other number, whereas Firestore orders NaN before
        // all other numbers.
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static int compareLists(List<?> a, List<?> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = compare(a.get(i), b.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(a.size(), b.size());
    }

    private static List<Object> sortedEntries(Map<?, ?> m) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<?, ?> e : new TreeMap<>(m).entrySet()) {
            out.add(String.valueOf(e.getKey()));
            out.add(e.getValue());
        }
        return out;
    }

    /** Equality used by filters: numbers compare by value across Long and Double. */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compareNumbers((Number) a, (Number) b) == 0;
        if (a instanceof List && b instanceof List) return compare(a, b) == 0;
        // Maps fall to Objects.equals, so {n: 1} and {n: 1.0} differ here, although Firestore
        // compares numbers inside maps by value just as at the top level.
        return Objects.equals(a, b);
    }

    // ---- writing -------------------------------------------------------------------------------

    /** Value to store when newValue (normalized, may be a FieldValue) replaces oldValue; may be DELETE. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object oldValue, Object newValue) {
        if (newValue instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            mergeInto(m, (Map<String, Object>) newValue, false);
            return m;
        }
        if (!(newValue instanceof FieldValue)) return thaw(newValue);
        FieldValue fv = (FieldValue) newValue;
        switch (fv.kind) {
            case DELETE: return DELETE;
            // Timestamp.now() reads the local clock when the write is applied, whereas Firestore
            // fills a server timestamp with the server's commit time.
            case SERVER_TIMESTAMP: return Timestamp.now();
            case INCREMENT: {
                long n = (Long) fv.operand;
                if (oldValue instanceof Long) return (Long) oldValue + n;
                if (oldValue instanceof Double) return (Double) oldValue + n;
                return n;
            }
            default: {
                List<Object> list = oldValue instanceof List ? (List<Object>) thaw(oldValue) : new ArrayList<>();
                for (Object e : fv.elements()) {
                    if (fv.kind == FieldValue.Kind.ARRAY_UNION) {
                        if (!containsEqual(list, e)) list.add(thaw(e));
                    } else {
                        for (Iterator<Object> it = list.iterator(); it.hasNext(); ) {
                            if (equal(it.next(), e)) it.remove();
                        }
                    }
                }
                return list;
            }
        }
    }

    static boolean containsEqual(List<?> list, Object v) {
        for (Object e : list) if (equal(e, v)) return true;
        return false;
    }

    /** Writes src into target; with deep, nested maps merge into existing nested maps (set with merge). */
    @SuppressWarnings("unchecked")
    static void mergeInto(Map<String, Object> target, Map<String, Object> src, boolean deep) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            Object old = target.get(e.getKey());
            Object v = e.getValue();
            if (deep && v instanceof Map && old instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) thaw(old);
                mergeInto(m, (Map<String, Object>) v, true);
                target.put(e.getKey(), m);
                continue;
            }
            Object r = resolve(old, v);
            if (r == DELETE) target.remove(e.getKey());
            else target.put(e.getKey(), r);
        }
    }

    /** update(): sets a dotted path, creating intermediate maps. */
    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> doc, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = doc;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        Object r = resolve(cur.get(last), value);
        if (r == DELETE) cur.remove(last);
        else cur.put(last, r);
    }

    // ---- copying -------------------------------------------------------------------------------

    /** Deep mutable copy (LinkedHashMap / ArrayList). */
    @SuppressWarnings("unchecked")
    static Object thaw(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) m.put(e.getKey(), thaw(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) l.add(thaw(o));
            return l;
        }
        return v;
    }

    /** Deep read-only copy, so snapshots can share stored data safely. */
    @SuppressWarnings("unchecked")
    static Object freeze(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) m.put(e.getKey(), freeze(e.getValue()));
            return Collections.unmodifiableMap(m);
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) l.add(freeze(o));
            return Collections.unmodifiableList(l);
        }
        return v;
    }
}
