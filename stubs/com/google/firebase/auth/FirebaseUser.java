// Stand-in for Firebase Auth (stubs/): the signed-in local account; state is read live from it; see README.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.account = account;
    }

    @NonNull
    public String getUid() {
        return account.uid;
    }

    @Nullable
    public String getEmail() {
        return account.email;
    }

    public boolean isEmailVerified() {
        synchronized (auth) {
            return account.verified;
        }
    }

    /** Local state is always current, so this only succeeds. */
    @NonNull
    public Task<Void> reload() {
        return done(null);
    }

    /** Records the request; no mail is sent and the account stays unverified. */
    @NonNull
    public Task<Void> sendEmailVerification() {
        synchronized (auth) {
            account.verificationMailsSent++;
        }
        return done(null);
    }

    @NonNull
    public Task<Void> reauthenticate(@NonNull AuthCredential credential) {
        // Only e-mail credentials can pass; any other kind fails with ERROR_INVALID_CREDENTIAL,
        // while the library also accepts credentials from its other providers.
        if (!(credential instanceof EmailAuthProvider.EmailCredential)) {
            return done(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed."));
        }
        EmailAuthProvider.EmailCredential c = (EmailAuthProvider.EmailCredential) credential;
        if (auth.account(c.email) != account) {
            return done(new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the signed-in user."));
        }
        synchronized (auth) {
            if (!account.password.equals(c.password)) return done(FirebaseAuth.wrongPassword());
        }
        return done(null);
    }

    @NonNull
    public Task<Void> updatePassword(@NonNull String password) {
        // No recent sign-in is ever required here; the library can fail this call with
        // FirebaseAuthRecentLoginRequiredException.
        if (password == null || password.length() < FirebaseAuth.MIN_PASSWORD) {
            return done(FirebaseAuth.weakPassword());
        }
        synchronized (auth) {
            account.password = password;
        }
        return done(null);
    }

    private static Task<Void> done(@Nullable Exception failure) {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        if (failure == null) tcs.setResult(null);
        else tcs.setException(failure);
        return tcs.getTask();
    }
}
