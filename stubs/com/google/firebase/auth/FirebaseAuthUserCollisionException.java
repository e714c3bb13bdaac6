// Stand-in for Firebase Auth (stubs/): error for e-mail already taken; see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(@NonNull String errorCode, @NonNull String message) {
        super(errorCode, message);
    }
}
