// Stand-in for Firebase Storage (stubs/): a finished local upload, shaped as a Task whose every
// method forwards to a real TaskCompletionSource task; see README.
package com.google.firebase.storage;

import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The finished upload; nothing in the app reads it. */
    public static class TaskSnapshot {
        private final StorageReference ref;

        TaskSnapshot(StorageReference ref) {
            this.ref = ref;
        }

        @NonNull
        public StorageReference getStorage() {
            return ref;
        }
    }

    private final Task<TaskSnapshot> inner;

    /** Completes at once: with a snapshot when failure is null, else with the failure. */
    UploadTask(StorageReference ref, @Nullable Exception failure) {
        TaskCompletionSource<TaskSnapshot> tcs = new TaskCompletionSource<>();
        // The upload has already finished when this task is built, so unlike Firebase's UploadTask
        // it never runs in the background, reports progress, pauses or resumes.
        if (failure == null) tcs.setResult(new TaskSnapshot(ref));
        else tcs.setException(failure);
        inner = tcs.getTask();
    }

    // Complete listeners and continuations get this UploadTask, not the inner task.
    @NonNull
    @Override
    public Task<TaskSnapshot> addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> l) {
        inner.addOnCompleteListener(t -> l.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnCompleteListener(@NonNull Activity a, @NonNull OnCompleteListener<TaskSnapshot> l) {
        inner.addOnCompleteListener(a, t -> l.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnCompleteListener(@NonNull Executor e, @NonNull OnCompleteListener<TaskSnapshot> l) {
        inner.addOnCompleteListener(e, t -> l.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> l) {
        inner.addOnSuccessListener(l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Activity a, @NonNull OnSuccessListener<? super TaskSnapshot> l) {
        inner.addOnSuccessListener(a, l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Executor e, @NonNull OnSuccessListener<? super TaskSnapshot> l) {
        inner.addOnSuccessListener(e, l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull OnFailureListener l) {
        inner.addOnFailureListener(l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Activity a, @NonNull OnFailureListener l) {
        inner.addOnFailureListener(a, l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Executor e, @NonNull OnFailureListener l) {
        inner.addOnFailureListener(e, l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnCanceledListener(@NonNull OnCanceledListener l) {
        inner.addOnCanceledListener(l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnCanceledListener(@NonNull Activity a, @NonNull OnCanceledListener l) {
        inner.addOnCanceledListener(a, l);
        return this;
    }

    @NonNull
    @Override
    public Task<TaskSnapshot> addOnCanceledListener(@NonNull Executor e, @NonNull OnCanceledListener l) {
        inner.addOnCanceledListener(e, l);
        return this;
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Continuation<TaskSnapshot, R> c) {
        return inner.continueWith(t -> c.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Executor e, @NonNull Continuation<TaskSnapshot, R> c) {
        return inner.continueWith(e, t -> c.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Continuation<TaskSnapshot, Task<R>> c) {
        return inner.continueWithTask(t -> c.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Executor e, @NonNull Continuation<TaskSnapshot, Task<R>> c) {
        return inner.continueWithTask(e, t -> c.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull SuccessContinuation<TaskSnapshot, R> c) {
        return inner.onSuccessTask(c);
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull Executor e, @NonNull SuccessContinuation<TaskSnapshot, R> c) {
        return inner.onSuccessTask(e, c);
    }

    @Nullable
    @Override
    public Exception getException() {
        return inner.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return inner.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> type) throws X {
        return inner.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        // Always false here, because the inner source is only ever given a result or an exception,
        // whereas Firebase's UploadTask can be cancelled.
        return inner.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return inner.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return inner.isSuccessful();
    }
}
