// Stand-in for Firebase Auth (stubs/): error for password shorter than 6 characters; see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(@NonNull String errorCode, @NonNull String message) {
        super(errorCode, message);
    }
}
