// Stand-in for Firebase Auth (stubs/): result of a local sign-in or sign-up task; see README.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
