// Stand-in for Firebase Auth (stubs/): builds e-mail/password credentials for reauthenticate; see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public final class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredential(@NonNull String email, @NonNull String password) {
        // The library returns its public EmailAuthCredential; this stub returns a package-private
        // subclass.
        return new EmailCredential(email, password);
    }

    static final class EmailCredential extends AuthCredential {
        final String email;
        final String password;

        EmailCredential(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }
}
