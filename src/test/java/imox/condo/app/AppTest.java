package imox.condo.app;

import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.recyclerview.widget.AsyncDifferConfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import imox.condo.app.entity.Profile;
import imox.condo.app.global.GB;
import imox.condo.app.global.Global;
import imox.condo.app.other.CondoApp;

/** Shared set-up of the tests: an empty store, nobody signed in, and Paging's work run in line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.FileUriImageView.class, AppTest.OfflineDocument.class, AppTest.FailingQuery.class}, instrumentedPackages = "com.google.firebase.firestore")
public abstract class AppTest {
    protected static final String ME = "p1";
    private static final Locale JVM_LOCALE = Locale.getDefault();
    protected FirebaseFirestore db;

    /** Robolectric's SDK 35 ImageDecoder can't decode a file: Uri from its descriptor; decode it by path. */
    @Implements(ImageView.class)
    public static class FileUriImageView extends ShadowView {
        @RealObject private ImageView view;

        @Implementation
        protected void setImageURI(Uri uri) {
            view.setImageDrawable(uri == null ? null : Drawable.createFromPath(uri.getPath()));
        }
    }

    /** Lets a test make document reads fail, as Firestore does offline with nothing cached. */
    @Implements(value = DocumentReference.class, isInAndroidSdk = false)
    public static class OfflineDocument {
        public static boolean offline;
        @RealObject DocumentReference real;

        @Implementation
        protected Task<DocumentSnapshot> get() {
            if (offline) return Tasks.forException(new FirebaseFirestoreException("offline", FirebaseFirestoreException.Code.UNAVAILABLE));
            return reflector(Direct.class, real).get();
        }

        @ForType(DocumentReference.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct Task<DocumentSnapshot> get();
        }
    }

    /** Lets a test make query and collection reads fail, as Firestore does when the server refuses them. */
    @Implements(value = Query.class, isInAndroidSdk = false)
    public static class FailingQuery {
        public static boolean failing;
        @RealObject Query real;

        @Implementation
        protected Task<QuerySnapshot> get() {
            if (failing) return Tasks.forException(new FirebaseFirestoreException("denied", FirebaseFirestoreException.Code.PERMISSION_DENIED));
            return reflector(Direct.class, real).get();
        }

        @ForType(Query.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct Task<QuerySnapshot> get();
        }
    }

    @Before
    public void startClean() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable runnable) { runnable.run(); }
            @Override public void postToMainThread(Runnable runnable) { runnable.run(); }
            @Override public boolean isMainThread() { return true; }
        });
        // Robolectric creates content providers only when asked; a device starts them with the app.
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "imox.condo.app.com.squareup.picasso");
        db = FirebaseFirestore.getInstance();
        db.clearPersistence();
        resetAuth();
        Global.Companion.setProfileId(null);
        GB.getIns().userProfile = null;
        GB.getIns().defLocale = null;
        Locale.setDefault(JVM_LOCALE);
        while (!CondoApp.isApplicationOnBackground()) CondoApp.activityStopped();
        // A reloaded page list is diffed on RecyclerView's own pool; run it in line too.
        ReflectionHelpers.setStaticField(AsyncDifferConfig.Builder.class, "sDiffExecutor", (Executor) Runnable::run);
        idle();
    }

    /** Auth outlives a test: forget its listeners, accounts and user, so it starts again from the seed. */
    private static void resetAuth() {
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            for (String name : new String[]{"listeners", "accounts"}) {
                java.lang.reflect.Field f = FirebaseAuth.class.getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(auth);
                if (v instanceof java.util.Collection) ((java.util.Collection<?>) v).clear(); else ((Map<?, ?>) v).clear();
            }
            for (String name : new String[]{"seeded", "currentUser"}) {
                java.lang.reflect.Field f = FirebaseAuth.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(auth, name.equals("seeded") ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void restoreExecutor() {
        ArchTaskExecutor.getInstance().setDelegate(null);
        ReflectionHelpers.setStaticField(AsyncDifferConfig.Builder.class, "sDiffExecutor", null);
        OfflineDocument.offline = false;
        FailingQuery.failing = false;
    }

    /** Runs what is queued on the main looper (Task listeners, snapshot listeners, dialogs). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a user's pull does: the spinner shows and the screen's listener runs. */
    protected static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle();
    }

    /** The document at a slash-separated path such as "profiles/p1/Condos/c1". */
    protected DocumentReference doc(String path) {
        String[] p = path.split("/");
        DocumentReference ref = db.collection(p[0]).document(p[1]);
        for (int i = 2; i < p.length; i += 2) ref = ref.collection(p[i]).document(p[i + 1]);
        return ref;
    }

    /** Writes a document from alternating field names and values. */
    protected void put(String path, Object... fieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        doc(path).set(data);
    }

    protected DocumentSnapshot read(String path) {
        Task<DocumentSnapshot> t = doc(path).get();
        idle();
        return t.getResult();
    }

    /** Me, signed in as the app keeps it: a profile with one condo of real estate re1. */
    protected Profile signedIn() {
        put("profiles/" + ME, "profileId", ME, "user_id", "uid-ana", "name", "Ana", "email", "ana@example.com",
                "phone", "5551234", "messages", 0, "real_estates", java.util.List.of("re1"));
        put("profiles/" + ME + "/Condos/c1", "description", "Tower A 101", "number_id", "A-101",
                "real_estate", "re1", "real_estate_name", "Palm Residences", "real_estate_thumbnail", "");
        put("RealEstates/re1", "Id", "re1", "name", "Palm Residences", "child", false, "parent_id", "");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", "condo123");
        idle();
        Profile profile = read("profiles/" + ME).toObject(Profile.class);
        GB.getIns().userProfile = profile;
        Global.Companion.setProfileId(ME);
        return profile;
    }

    protected static Intent nextStarted() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
