// Stand-in for Firebase Realtime Database (stubs/): a path with a keepSynced flag; holds no data; see README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public final class DatabaseReference {
    private final String path;
    private volatile boolean synced;

    DatabaseReference(String path) {
        this.path = path;
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Only remembered; there is nothing to sync locally. */
    public void keepSynced(boolean keepSynced) {
        synced = keepSynced;
    }

    @NonNull
    @Override
    public String toString() {
        return "/" + path;
    }
}
