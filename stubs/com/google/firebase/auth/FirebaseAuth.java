// Stand-in for Firebase Auth (stubs/): e-mail/password accounts kept in memory, seeded from the
// "accounts" array of the seed JSON (SeedData); nothing leaves the device; see README.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.SeedData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FirebaseAuth {

    /** Called on the main thread right after registration and on every sign-in or sign-out. */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    /** One local account. Mutable fields are guarded by the FirebaseAuth instance lock. */
    static final class Account {
        final String uid;
        final String email;
        String password;
        boolean verified;
        int verificationMailsSent;

        Account(String uid, String email, String password, boolean verified) {
            this.uid = uid;
            this.email = email;
            this.password = password;
            this.verified = verified;
        }
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    static final int MIN_PASSWORD = 6;

    /** Keyed by lower-cased e-mail. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private boolean seeded;
    /**
     * Held only in memory, so the signed-in user is gone once the process ends; the library keeps
     * the session on disk and restores it on the next launch.
     */
    private FirebaseUser currentUser;
    private String languageCode;
    private Handler mainHandler;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @Nullable
    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void setLanguageCode(@NonNull String code) {
        // The code is only stored and no mail is ever sent here, so it changes nothing, whereas
        // the library uses it to localize the mails it sends.
        languageCode = code;
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        FirebaseUser user;
        synchronized (this) {
            if (!isEmail(email)) {
                tcs.setException(invalidEmail());
                return tcs.getTask();
            }
            Account a = account(email);
            if (a == null) {
                tcs.setException(userNotFound());
                return tcs.getTask();
            }
            if (!a.password.equals(password)) {
                tcs.setException(wrongPassword());
                return tcs.getTask();
            }
            user = new FirebaseUser(this, a);
            currentUser = user;
        }
        notifyListeners();
        // The task is already complete when returned, unlike the library, whose sign-in task
        // completes later after a server round trip; auth-state listeners still run afterwards
        // through the main-thread post.
        tcs.setResult(result(user));
        return tcs.getTask();
    }

    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        TaskCompletionSource<AuthResult> tcs = new TaskCompletionSource<>();
        FirebaseUser user;
        synchronized (this) {
            if (!isEmail(email)) {
                tcs.setException(invalidEmail());
                return tcs.getTask();
            }
            if (account(email) != null) {
                tcs.setException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
                return tcs.getTask();
            }
            if (password == null || password.length() < MIN_PASSWORD) {
                tcs.setException(weakPassword());
                return tcs.getTask();
            }
            Account a = new Account(newUid(), email.trim(), password, false);
            accounts.put(key(email), a);
            user = new FirebaseUser(this, a);
            currentUser = user;
        }
        notifyListeners();
        tcs.setResult(result(user));
        return tcs.getTask();
    }

    /** Checks that the account exists; no mail is sent. */
    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        synchronized (this) {
            if (!isEmail(email)) {
                tcs.setException(invalidEmail());
            } else if (account(email) == null) {
                tcs.setException(userNotFound());
            } else {
                tcs.setResult(null);
            }
        }
        return tcs.getTask();
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    // ---- package-private helpers used by FirebaseUser ----

    synchronized Account account(String email) {
        seedIfNeeded();
        return email == null ? null : accounts.get(key(email));
    }

    static FirebaseAuthInvalidCredentialsException wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.");
    }

    static FirebaseAuthWeakPasswordException weakPassword() {
        return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least " + MIN_PASSWORD + " characters ]");
    }

    // ---- internals ----

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier.");
    }

    private static FirebaseAuthInvalidCredentialsException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                "The email address is badly formatted.");
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private static AuthResult result(FirebaseUser user) {
        return () -> user;
    }

    /** Loads the seed accounts on first use (a malformed seed throws, as in Firestore). */
    private void seedIfNeeded() {
        if (seeded) return;
        JSONObject root = SeedData.load();
        seeded = true;
        if (root == null) return;
        JSONArray list = root.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            String email = o.optString("email", "");
            if (email.isEmpty() || accounts.containsKey(key(email))) continue;
            String uid = o.optString("uid", "");
            accounts.put(key(email), new Account(uid.isEmpty() ? newUid() : uid, email,
                    o.optString("password", ""), o.optBoolean("verified", false)));
        }
    }

    private void notifyListeners() {
        List<AuthStateListener> snapshot = new ArrayList<>(listeners);
        post(() -> {
            for (AuthStateListener l : snapshot) l.onAuthStateChanged(this);
        });
    }

    private synchronized void post(Runnable r) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }
}
