// Stand-in for Firebase Auth (stubs/): error for unknown or disabled account; see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(@NonNull String errorCode, @NonNull String message) {
        super(errorCode, message);
    }
}
