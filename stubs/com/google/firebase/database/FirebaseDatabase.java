// Stand-in for Firebase Realtime Database (stubs/): a no-op holder; the app only calls keepSynced; see README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public final class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
