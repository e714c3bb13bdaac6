// Stand-in for Firebase Auth (stubs/): a credential; only the e-mail/password kind exists locally; see README.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {
    }
}
