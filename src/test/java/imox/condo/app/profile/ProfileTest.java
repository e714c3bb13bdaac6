/*
 * Drives the profile screens under Robolectric the way a user would. Each test signs in and builds
 * the activity, then edits fields, dialogs and list rows. It saves through the menu item or the
 * old screen's save button, and reads the stored profile and condo documents back to check what
 * was written. The helpers cover typing into and reading views, picking and cropping a photo,
 * driving the latest AlertDialog, and tapping or swipe-deleting RecyclerView rows. A step that can
 * post work is followed by idle() before any state is asserted.
 */
package imox.condo.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import imox.condo.app.AppTest;
import imox.condo.app.R;
import imox.condo.app.global.GB;

/** Edit my profile (J43), my condo's data (J44) and the old profile screen (J45). */
public class ProfileTest extends AppTest {
    /**
     * Builds the activity through its whole setup lifecycle, then idles so the loads it starts
     * have answered before a test reads fields such as the nickname.
     */
    private ProfileActivity start() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the save item as if chosen from the options menu; the idle lets the writes and the
     * finish that follow a passing save settle before the asserts.
     */
    private static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        idle();
    }

    /** An object stored under profile_images, as a photo saved earlier; returns its URL. */
    private static String storedPhoto() {
        // The random UUID gives each call its own object. getResult is read at once, and the Tasks
        // API throws if the upload and URL tasks have not completed.
        StorageReference ref = FirebaseStorage.getInstance().getReference().child("profile_images/" + UUID.randomUUID());
        ref.putBytes(new byte[]{1, 2, 3});
        return ref.getDownloadUrl().getResult().toString();
    }

    /**
     * Casts without a check, so a field holding a non-string throws ClassCastException rather than
     * failing an assertion.
     */
    private static String str(DocumentSnapshot d, String field) {
        return (String) d.get(field);
    }

    /** The picture and its thumbnail are stored under the bucket the profile names. */
    private static void assertNewPhoto(DocumentSnapshot me) {
        String bucket = str(me, "picture_bucket");
        assertEquals("200x200", size(str(me, "picture"), "/profile_images/" + bucket)); // the 400x200 pick cropped at 1:1
        assertEquals("100x100", size(str(me, "thumb_1"), "/profile_thumb_images/" + bucket)); // Compressor halves it while over 70
    }

    /**
     * Checks that the URL ends with the expected folder and bucket. It then decodes only the image
     * header from the file behind the URL and returns the dimensions as WIDTHxHEIGHT, e.g.
     * 200x200.
     */
    private static String size(String url, String path) {
        assertTrue(url, url.endsWith(path));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileOf(url).getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    /**
     * Maps a download URL to a local file through its path part, so a test can check whether a
     * stored object's bytes still exist.
     */
    private static File fileOf(String url) {
        return new File(Uri.parse(url).getPath());
    }

    /** Picks a 400x200 image in the gallery and runs the cropper on it, handing each result back. */
    private static void pickPhoto(Activity a, View image) throws Exception {
        // A 400x200 bitmap is written as PNG so the crop and thumbnail sizes asserted later differ
        // from the picked one.
        File picked = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.gallery";
        gallery.activityInfo.name = "com.gallery.Pick";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // The click starts the picker for a result, and that started intent is answered with the
        // picked file as if the gallery had returned it.
        image.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Handing back the pick makes the screen start the cropper, which is run on that intent;
        // its own result code and data are relayed back, so the crop is real.
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(a).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /**
     * The most recently shown dialog, cast to the AppCompat AlertDialog; a platform dialog would
     * throw ClassCastException here.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks the item at the given position, passing the same number as its id and no view.
     */
    private static void choose(ListView list, int which) {
        list.performItemClick(null, which, which);
        idle();
    }

    /**
     * Idles before the lookup so pending layout has run. findViewHolderForAdapterPosition gives
     * null for a position that is not laid out, and tap would then throw NullPointerException.
     */
    private static RecyclerView.ViewHolder row(Activity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        idle();
        return rv.findViewHolderForAdapterPosition(pos);
    }

    private static void tap(Activity a, int list, int pos) {
        row(a, list, pos).itemView.performClick();
        idle();
    }

    /**
     * Builds a single-pointer event, dispatches it and recycles it; down is the gesture's start
     * time and at is this event's time.
     */
    private static void touch(View v, long down, long at, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Swipes the row left and taps the delete button it reveals. */
    private static void swipeDelete(Activity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        View item = row(a, list, pos).itemView;
        // The drag starts 5 px in from the right edge at the row's vertical centre. It moves left
        // in ten steps of a tenth of the width, 20 ms apart, and lifts a full width to the left,
        // e.g. from x=475 to x=-5 on a 480 px list.
        float y = item.getTop() + item.getHeight() / 2f, right = rv.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        touch(rv, t, t, MotionEvent.ACTION_DOWN, right, y);
        for (int i = 1; i <= 10; i++) touch(rv, t, t + 20L * i, MotionEvent.ACTION_MOVE, right - i * rv.getWidth() / 10f, y);
        touch(rv, t, t + 220, MotionEvent.ACTION_UP, right - rv.getWidth(), y);
        // One second of looper time lets the swipe settle before the short tap at the right edge
        // lands on the revealed delete button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        touch(rv, t, t, MotionEvent.ACTION_DOWN, right, y);
        touch(rv, t, t + 50, MotionEvent.ACTION_UP, right, y);
        idle();
    }

    @Test
    public void editMyProfileWithANewPhotoReplacesTheOldOne() throws Exception {
        // The old photo is stored first so the test can see that saving a new one deletes the
        // earlier object.
        String old = storedPhoto();
        signedIn().setPicture(old);
        ProfileActivity a = start();
        assertEquals("Ana", text(a, R.id.profile_nickname_id));
        type(a, R.id.profile_nickname_id, "Ana Gómez");
        type(a, R.id.profile_phone_id, "5559999");
        pickPhoto(a, a.findViewById(R.id.image_id));
        save(a);

        DocumentSnapshot me = read("profiles/" + ME);
        assertEquals("Ana Gómez", str(me, "name"));
        assertEquals("5559999", str(me, "phone"));
        assertNewPhoto(me);
        assertFalse(fileOf(old).exists());
        // The saved profile is also cached as a string under userProfile in the app's preferences,
        // and the new name must appear in it.
        assertTrue(a.getSharedPreferences(GB.getIns().PREFS_NAME, 0).getString("userProfile", "").contains("Ana Gómez"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void editMyCondosData() {
        signedIn();
        ProfileActivity a = start();
        type(a, R.id.copropiedad, "2.5");
        type(a, R.id.name_invoice, "Ana Gómez");
        type(a, R.id.document_number, "012345");
        a.findViewById(R.id.document_type).performClick();
        // Item 1 of the document-type chooser is picked; the value stored for it is what the
        // assert below expects.
        choose(dialog().getListView(), 1);
        // Tapping row 0 of the e-mail list opens an entry dialog whose name field takes the
        // address before OK confirms it.
        tap(a, R.id.email_recycler_id, 0);
        fill(R.id.name_id, "bills@example.com");
        ok();
        // Row 0 and then row 1 of the residents list are tapped; the dialog open after the second
        // tap gets the resident's name, phone and relationship.
        tap(a, R.id.recycler_id, 0);
        tap(a, R.id.recycler_id, 1);
        fill(R.id.name_id, "Luis");
        fill(R.id.phone_id, "5550000");
        fill(R.id.relationship_id, "0101");
        ok();
        save(a);

        DocumentSnapshot condo = read("Condos/c1");
        assertEquals(2.5, (Double) condo.get("copropiedad"), 0);
        assertEquals("Ana Gómez", str(condo, "name_invoice"));
        assertEquals("DUI", str(condo, "document_type"));
        assertEquals("012345", str(condo, "document_number"));
        assertEquals(List.of("bills@example.com"), condo.get("email_invoice"));
        // The relationship field's text is stored under the cedula key of the resident map.
        assertEquals(List.of(Map.of("name", "Luis", "phone", "5550000", "cedula", "0101")), condo.get("residents"));
        assertEquals(ME, str(condo, "updated_for_id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void theOldProfileScreenSavesThePhoneAndANewPhoto() throws Exception {
        signedIn();
        // The old screen takes the profile to edit from the profile_id extra.
        ProfileActivityOLD a = Robolectric.buildActivity(ProfileActivityOLD.class, new Intent().putExtra("profile_id", ME)).setup().get();
        idle();
        assertEquals("Ana", text(a, R.id.profile_nickname_id));
        type(a, R.id.profile_phone_id, "5557777");
        pickPhoto(a, a.findViewById(R.id.profile_new_image_id));
        a.findViewById(R.id.save_id).performClick();
        idle();

        DocumentSnapshot me = read("profiles/" + ME);
        assertEquals("5557777", str(me, "phone"));
        // The e-mail and the connected flag, not edited on this screen, must still be in the
        // document after the save.
        assertEquals("ana@example.com", str(me, "email"));
        assertEquals(true, me.get("connected"));
        assertNewPhoto(me);
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveIsRefusedUntilEachCheckPasses() {
        signedIn();
        ProfileActivity a = start();
        // Blank name and phone, an e-mail without a top-level domain, and a document number with
        // no document type are entered together, so one save must flag every field at once.
        type(a, R.id.profile_nickname_id, "");
        type(a, R.id.profile_email_id, "ana@example");
        type(a, R.id.profile_phone_id, "");
        type(a, R.id.document_number, "0123");
        save(a);
        String required = a.getString(R.string.mandatory_field);
        for (int id : new int[]{R.id.profile_nickname_id, R.id.profile_phone_id, R.id.document_type}) {
            assertEquals(required, ((TextView) a.findViewById(id)).getError());
        }
        assertEquals(a.getString(R.string.invalid_email), ((TextView) a.findViewById(R.id.profile_email_id)).getError());
        // Nothing is written: the profile keeps its earlier name and no Condos/c1 document exists.
        assertEquals("Ana", str(read("profiles/" + ME), "name"));
        assertFalse(read("Condos/c1").exists());
        assertFalse(a.isFinishing());
    }

    @Test
    public void deletingThePhotoBlanksItAndRemovesTheStoredObject() {
        String old = storedPhoto();
        signedIn().setPicture(old);
        ProfileActivity a = start();
        // The edit button opens a popup window, not a dialog, so its list comes from the
        // application's latest popup; item 1 removes the photo.
        a.findViewById(R.id.editbutton_id).performClick();
        choose((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), 1);
        save(a);

        DocumentSnapshot me = read("profiles/" + ME);
        // The three picture fields are set to empty strings, not removed.
        for (String field : new String[]{"picture", "thumb_1", "picture_bucket"}) assertEquals("", me.get(field));
        assertFalse(fileOf(old).exists());
    }

    @Test
    public void pickingAnotherCondoShowsAndSavesThatOne() {
        signedIn();
        // A second condo under the profile, with its own estate and invoice name, makes the condo
        // header visible and gives the chooser a second entry.
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "real_estate", "re1",
                "real_estate_name", "Palm Residences", "copropiedad", 1.5, "name_invoice", "Ana SA");
        ProfileActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.headerId).getVisibility());
        a.findViewById(R.id.condoId).performClick();
        choose(dialog().getListView(), 1);
        // The chosen condo is shown as its description, a dash and its estate name.
        assertEquals("Tower B 202 - Palm Residences", text(a, R.id.condoId));
        assertEquals("1.5", text(a, R.id.copropiedad));
        save(a);
        assertEquals("Ana SA", str(read("Condos/c2"), "name_invoice"));
        assertFalse(read("Condos/c1").exists());
    }

    @Test
    public void withoutCondosOrWhenTheyCannotBeReadTheUserIsTold() {
        signedIn();
        // With the only condo removed, the screen opens with the no-condos message in a dialog.
        doc("profiles/" + ME + "/Condos/c1").delete();
        ProfileActivity a = start();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_condos_found_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        type(a, R.id.profile_nickname_id, "Ana Gómez");
        save(a);
        // Save is refused with the condo field marked mandatory, and the profile keeps its old
        // name.
        assertEquals(a.getString(R.string.mandatory_field), ((TextView) a.findViewById(R.id.condoId)).getError());
        assertEquals("Ana", str(read("profiles/" + ME), "name"));

        // With FailingQuery.failing set, a fresh screen's dialog shows denied as its message.
        FailingQuery.failing = true;
        start();
        assertEquals("denied", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * True while any shown ProgressDialog is still showing; it checks that a failed upload does
     * not leave the spinner up.
     */
    private static boolean busy() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** A failed upload keeps the old photo; a failed thumbnail, on either screen, is reported and ends the progress. */
    @Test
    public void aFailedUploadKeepsTheOldPhotoAndIsReported() throws Exception {
        String old = storedPhoto();
        signedIn().setPicture(old);
        ProfileActivity a = start();
        // A crop result pointing at a file that does not exist is handed straight to the screen,
        // so the upload that save starts has nothing to read and the old photo must survive.
        a.onActivityResult(203, Activity.RESULT_OK, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(new File(a.getCacheDir(), "gone.png"))));
        save(a);
        assertTrue(fileOf(old).exists());

        File root = new File(a.getCacheDir(), "storage"); // where profile_thumb_images can't be a folder
        root.mkdirs();
        // A plain file named profile_thumb_images takes the place of the thumbnail folder, so
        // writing the thumbnail fails while the main picture can still be stored.
        new File(root, "profile_thumb_images").createNewFile();
        // The earlier value of condo.storage is kept so the finally block restores or clears it,
        // and later tests see the original setting.
        String was = System.setProperty("condo.storage", root.getPath());
        try {
            pickPhoto(a, a.findViewById(R.id.image_id));
            save(a);
            assertFalse(busy());
            assertEquals(a.getString(R.string.error_message_title), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertTrue(fileOf(old).exists());

            // The old screen meets the same failing thumbnail; it must end its progress and stay
            // open.
            ProfileActivityOLD b = Robolectric.buildActivity(ProfileActivityOLD.class, new Intent().putExtra("profile_id", ME)).setup().get();
            idle();
            pickPhoto(b, b.findViewById(R.id.profile_new_image_id));
            b.findViewById(R.id.save_id).performClick();
            idle();
            assertFalse(busy());
            assertFalse(b.isFinishing());
        } finally {
            if (was == null) System.clearProperty("condo.storage"); else System.setProperty("condo.storage", was);
        }
        assertNull(read("profiles/" + ME).get("picture"));
    }

    @Test
    public void rowsStayInStepAfterASwipeDelete() {
        signedIn();
        put("profiles/" + ME + "/Condos/c1", "description", "Tower A 101", "real_estate", "re1", "real_estate_name", "Palm Residences",
                "email_invoice", List.of("a@example.com", "b@example.com"),
                "residents", List.of(Map.of("name", "Eva", "phone", "1", "cedula", "11"), Map.of("name", "Leo", "phone", "2", "cedula", "22")));
        ProfileActivity a = start();
        tap(a, R.id.email_recycler_id, 0);
        assertEquals("a@example.com", ((EditText) dialog().findViewById(R.id.name_id)).getText().toString());
        fill(R.id.name_id, "c@example.com");
        ok();
        swipeDelete(a, R.id.email_recycler_id, 1);
        swipeDelete(a, R.id.email_recycler_id, 1);
        assertEquals(a.getString(R.string.invalid_action), ShadowToast.getTextOfLatestToast());
        tap(a, R.id.recycler_id, 0);
        swipeDelete(a, R.id.recycler_id, 1);
        tap(a, R.id.recycler_id, 2);
        fill(R.id.name_id, "Mia");
        fill(R.id.phone_id, "3");
        fill(R.id.relationship_id, "33");
        ok();
        save(a);

        DocumentSnapshot condo = read("Condos/c1");
        assertEquals(List.of("c@example.com"), condo.get("email_invoice"));
        // Eva is gone, Leo is kept, and the row edited after the delete saves as Mia, so each
        // row's data stayed with its position.
        assertEquals(List.of(Map.of("name", "Leo", "phone", "2", "cedula", "22"), Map.of("name", "Mia", "phone", "3", "cedula", "33")),
                condo.get("residents"));
    }
}
