// Stand-in for Firebase Cloud Messaging (stubs/): hands out a locally made token that stays the same
// for the process; no messages arrive from outside; see README.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "local-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Task<String> getToken() {
        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        tcs.setResult(token);
        return tcs.getTask();
    }
}
