// Stand-in for Firebase Firestore (stubs/): an in-memory document store seeded from seed.json,
// with snapshot listeners posted on the main looper; see README.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Documents live in one map from path ("profiles/p1/Condos/c1") to frozen field maps. Writes apply
 * synchronously under this object's lock, then every live listener re-runs and, if its result
 * changed, posts a snapshot to the main looper.
 */
public final class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watcher> watchers = new ArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {
    }

    /** The single store; the first call loads the seed documents (see SeedData). */
    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            FirebaseFirestore db = new FirebaseFirestore();
            for (Map.Entry<String, Map<String, Object>> e : SeedData.documents(SeedData.load()).entrySet()) {
                checkPath(e.getKey(), false);
                db.docs.put(e.getKey(), frozen(e.getValue() == null ? new LinkedHashMap<>() : e.getValue()));
            }
            instance = db;
        }
        return instance;
    }

    @NonNull
    public CollectionReference collection(@NonNull String path) {
        return new CollectionReference(this, checkPath(path, true));
    }

    @NonNull
    public synchronized FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public synchronized void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    @NonNull
    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function once, on the calling thread, then applies its writes atomically. */
    @NonNull
    public <TResult> Task<TResult> runTransaction(@NonNull Transaction.Function<TResult> function) {
        TaskCompletionSource<TResult> tcs = new TaskCompletionSource<>();
        synchronized (this) {
            try {
                Transaction t = new Transaction();
                TResult result = function.apply(t);
                apply(t.writes);
                tcs.setResult(result);
            } catch (Exception e) {
                tcs.setException(e);
            }
        }
        return tcs.getTask();
    }

    /** Empties the store and drops every snapshot listener (tests use it to start clean). */
    @NonNull
    public Task<Void> clearPersistence() {
        synchronized (this) {
            docs.clear();
            for (Watcher w : watchers) w.active = false;
            watchers.clear();
        }
        return done(null);
    }

    // ---- internals used by the other classes of the package ------------------------------------

    /** Validates a slash path: collections have an odd number of segments, documents an even one. */
    static String checkPath(String path, boolean collection) {
        String[] parts = path.split("/", -1);
        boolean ok = parts.length % 2 == (collection ? 1 : 0);
        for (String p : parts) ok &= !p.isEmpty();
        if (!ok) throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " path: " + path);
        return path;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> frozen(Map<String, Object> data) {
        return (Map<String, Object>) Values.freeze(data);
    }

    synchronized Map<String, Object> read(String path) {
        return docs.get(path);
    }

    /** Direct children of a collection: id -> data, in id order. */
    synchronized Map<String, Map<String, Object>> children(String collectionPath) {
        String prefix = collectionPath + "/";
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.subMap(prefix, prefix + '\uffff').entrySet()) {
            String id = e.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) out.put(id, e.getValue());
        }
        return out;
    }

    /** One pending change to one document. */
    static final class Write {
        static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;
        final String path;
        final int kind;
        final Map<String, Object> data;

        Write(String path, int kind, Map<String, Object> data) {
            this.path = path;
            this.kind = kind;
            this.data = data;
        }
    }

    Task<Void> commit(List<Write> writes) {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        try {
            apply(writes);
            tcs.setResult(null);
        } catch (FirebaseFirestoreException e) {
            tcs.setException(e);
        }
        return tcs.getTask();
    }

    /** Applies all writes or none, then lets the listeners look at the new state. */
    synchronized void apply(List<Write> writes) throws FirebaseFirestoreException {
        TreeMap<String, Map<String, Object>> backup = new TreeMap<>(docs);
        try {
            for (Write w : writes) applyOne(w);
        } catch (FirebaseFirestoreException | RuntimeException e) {
            docs.clear();
            docs.putAll(backup);
            throw e;
        }
        for (Watcher w : new ArrayList<>(watchers)) w.check();
    }

    @SuppressWarnings("unchecked")
    private void applyOne(Write w) throws FirebaseFirestoreException {
        Map<String, Object> old = docs.get(w.path);
        if (w.kind == Write.DELETE) {
            docs.remove(w.path);
            return;
        }
        if (w.kind == Write.UPDATE && old == null) {
            throw new FirebaseFirestoreException("No document to update: " + w.path, FirebaseFirestoreException.Code.NOT_FOUND);
        }
        Map<String, Object> doc = w.kind == Write.SET || old == null
                ? new LinkedHashMap<>() : (Map<String, Object>) Values.thaw(old);
        if (w.kind == Write.UPDATE) {
            for (Map.Entry<String, Object> e : w.data.entrySet()) Values.setPath(doc, e.getKey(), e.getValue());
        } else {
            Values.mergeInto(doc, w.data, w.kind == Write.MERGE);
        }
        docs.put(w.path, frozen(doc));
    }

    /** Registers a listener; it checks the current state at once. */
    synchronized ListenerRegistration listen(Watcher w) {
        w.db = this;
        watchers.add(w);
        w.check();
        return w;
    }

    /** A snapshot listener: check() runs under the store lock after registration and every write. */
    abstract static class Watcher implements ListenerRegistration {
        volatile boolean active = true;
        FirebaseFirestore db;

        abstract void check();

        void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) r.run();
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (db) {
                db.watchers.remove(this);
            }
        }
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        tcs.setResult(result);
        return tcs.getTask();
    }

    static List<Write> one(Write w) {
        return Collections.singletonList(w);
    }
}
