// Stand-in for Firebase Firestore (stubs/): part of an in-memory document store; see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/** A Query over the direct children of a collection path. */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(db, FirebaseFirestore.checkPath(path + "/" + documentPath, false));
    }
}
