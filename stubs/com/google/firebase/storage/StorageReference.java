// Stand-in for Firebase Storage (stubs/): a path under the local storage folder; uploads copy
// bytes into it synchronously and complete real gms Tasks; see README.
package com.google.firebase.storage;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageReference {
    private final FirebaseStorage storage;
    private final String path; // "" for the root, else segments joined by '/'

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder b = new StringBuilder(path);
        for (String seg : pathString.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) throw new IllegalArgumentException("'..' is not allowed: " + pathString);
            if (b.length() > 0) b.append('/');
            b.append(seg);
        }
        return new StorageReference(storage, b.toString());
    }

    /** Supports file: Uris only (the app's cropper returns those); other schemes fail the task. */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        // Firebase Storage also uploads content: Uris; here those schemes fail the returned task.
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return new UploadTask(this, new IOException("Only file: Uris can be uploaded locally: " + uri));
        }
        File source = new File(uri.getPath());
        try {
            store(read(source));
            return new UploadTask(this, null);
        } catch (IOException e) {
            return new UploadTask(this, e);
        }
    }

    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes) {
        try {
            store(bytes);
            return new UploadTask(this, null);
        } catch (IOException e) {
            return new UploadTask(this, e);
        }
    }

    /** A file: Uri of the stored object; fails if nothing is stored here. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> tcs = new TaskCompletionSource<>();
        File f = file();
        if (f != null && f.isFile()) tcs.setResult(Uri.fromFile(f));
        else tcs.setException(notFound());
        return tcs.getTask();
    }

    @NonNull
    public Task<Void> delete() {
        TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        File f = file();
        if (f != null && f.isFile() && f.delete()) tcs.setResult(null);
        else tcs.setException(notFound());
        return tcs.getTask();
    }

    @NonNull
    @Override
    public String toString() {
        return Uri.fromFile(new File(storage.root(), path)).toString();
    }

    @Nullable
    private File file() {
        return path.isEmpty() ? null : new File(storage.root(), path);
    }

    private FileNotFoundException notFound() {
        // Missing objects fail tasks with a FileNotFoundException here, whereas Firebase Storage
        // reports a StorageException with code ERROR_OBJECT_NOT_FOUND.
        return new FileNotFoundException("Object does not exist at location: " + path);
    }

    /** Writes through a temporary file and renames it, so readers never see half a file. */
    private void store(byte[] bytes) throws IOException {
        File target = file();
        if (target == null) throw new IOException("Cannot upload to the storage root");
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create folder " + dir);
        }
        File tmp = File.createTempFile(".upload", ".tmp", dir);
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            }
            if (!tmp.renameTo(target)) throw new IOException("Cannot write " + target);
        } finally {
            if (tmp.exists()) tmp.delete();
        }
    }

    private static byte[] read(File source) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
