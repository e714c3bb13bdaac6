// Stand-in for Firebase Auth (stubs/): error for a recent sign-in is needed (never raised locally); see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(@NonNull String errorCode, @NonNull String message) {
        super(errorCode, message);
    }
}
