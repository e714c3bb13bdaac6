// Stand-in for Firebase Storage (stubs/): objects are files under a local root folder and their
// download URLs are file: URLs; see README.
package com.google.firebase.storage;

import android.net.Uri;
import androidx.annotation.NonNull;
import java.io.File;
import java.io.IOException;

public final class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Accepts only file: URLs of objects under this replacement's root folder. */
    @NonNull
    public StorageReference getReferenceFromUrl(@NonNull String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a URL of the local storage: " + url);
        }
        String root, file;
        try {
            root = root().getCanonicalPath() + File.separator;
            file = new File(uri.getPath()).getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a URL of the local storage: " + url, e);
        }
        if (!file.startsWith(root) || file.length() == root.length()) {
            throw new IllegalArgumentException("Not a URL of the local storage: " + url);
        }
        return new StorageReference(this, file.substring(root.length()).replace(File.separatorChar, '/'));
    }

    /** System property condo.storage if set, else {java.io.tmpdir}/condo-storage. */
    @NonNull
    File root() {
        String dir = System.getProperty("condo.storage");
        if (dir != null && !dir.isEmpty()) return new File(dir);
        return new File(System.getProperty("java.io.tmpdir"), "condo-storage");
    }
}
