/*
 * Robolectric tests for the visitor-authorization screens. One is the list activity, which shows
 * the signed-in owner's visits by tab. The other is the detail form, which creates, edits,
 * validates and shares a visit. Each test signs in and seeds Firestore documents through put or
 * the visit and secondCondo helpers. It drives the UI with clicks, typed text and menu items, runs
 * idle, then checks views, dialogs, started intents or stored documents. The dialog helpers always
 * act on the most recently shown dialog, so each answer must come after the dialog it targets.
 */
package imox.condo.app.security;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import imox.condo.app.AppTest;
import imox.condo.app.R;

/** Visitor authorizations: the list (J37) and the visit form with its QR share (J38). */
public class SecurityTest extends AppTest {

    /**
     * Seeds security/<id> as a visit owned by ME, in condo c1 of real estate re1, with the
     * caller's type, status and first name. Key/value pairs passed in more are appended after the
     * defaults. The list test passes a second owner this way and expects that visit not to be
     * listed.
     */
    private void visit(String id, int type, int status, String first, Object... more) {
        Object[] f = {"owner", ME, "visit_type", type, "status", status, "issue_date", new Date(), "first_name", first,
                "last_name", "Diaz", "condo", "c1", "condo_number", "A-101", "real_estate_name", "Palm Residences",
                "real_estate_id", "re1", "real_estate_thumbnail", ""};
        // Grows a copy of the defaults by more.length and copies the extras into the tail. For
        // example, the 22 default entries plus the 2 extras "owner", "p2" give a 24-entry array.
        Object[] all = Arrays.copyOf(f, f.length + more.length);
        System.arraycopy(more, 0, all, f.length, more.length);
        put("security/" + id, all);
    }

    /**
     * Adds condo c2 in real estate re2 under the signed-in profile, so the condo picker offers it
     * after c1.
     */
    private void secondCondo() {
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "number_id", "B-202",
                "real_estate", "re2", "real_estate_name", "Sea View", "real_estate_thumbnail", "");
    }

    /**
     * Works on any root view: list rows, an activity's decor view or a dialog's window.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the latest dialog's message text, or null when no dialog was shown or it has been
     * dismissed. Tests use this to check that a prompt did not appear.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : text(d.getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * Presses a standard button on the latest dialog: android.R.id.button1 is the positive button
     * and button2 the negative one.
     */
    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private SecurityDetailActivity open(Intent intent) {
        // setup() takes the form through create, start and resume to visible, and the idle that
        // follows runs queued callbacks before the test reads the form.
        SecurityDetailActivity a = Robolectric.buildActivity(SecurityDetailActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static Intent forVisit(String id) {
        // The securityId extra names the visit to load; tests pass an empty Intent to open a new
        // visit.
        return new Intent().putExtra("securityId", id);
    }

    private void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        idle();
    }

    @Test
    public void listsMyActiveVisitsPerTabAndOpensOne() {
        signedIn();
        // Of these four visits, only s1 is owned by ME, has type 1 and is not in status 3, so the
        // first tab shows one row. s2 has type 2, s3 has status 3 and s4 has another owner.
        visit("s1", 1, 1, "Luis");
        visit("s2", 2, 1, "Marta");
        visit("s3", 1, 3, "Gone");
        visit("s4", 1, 1, "Other", "owner", "p2");
        SecurityActivity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        idle();
        RecyclerView rv = a.findViewById(R.id.incidentList);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("Luis Diaz", text(row, R.id.namesId));
        assertEquals("Palm Residences", text(row, R.id.realEstateId));
        assertEquals("Condo: A-101", text(row, R.id.condoId));
        assertEquals("Status: New", text(row, R.id.statusId));

        // The recurrentId tab lists type-2 visits, which leaves only s2.
        click(a, R.id.recurrentId);
        assertEquals(1, rv.getAdapter().getItemCount());
        click(a, R.id.addIncident);
        Intent fab = nextStarted();
        assertEquals(SecurityDetailActivity.class.getName(), fab.getComponent().getClassName());
        // The add button opens a blank form with no extras.
        assertNull(fab.getExtras());
        visit("s5", 2, 1, "Nora");
        // Returning RESULT_OK reloads the list, which now also holds s5, and s2 is expected in the
        // second row.
        shadowOf(a).receiveResult(fab, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        row = rv.getChildAt(1);
        assertEquals("Marta Diaz", text(row, R.id.namesId));
        // Tapping a row opens the form with that row's document id.
        row.performClick();
        Intent next = nextStarted();
        assertEquals(SecurityDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s2", next.getStringExtra("securityId"));
    }

    @Test
    public void aRefreshOfMoreThanAPageStopsTheSpinner() {
        signedIn();
        // Fifty visits are more than one page, and after the pull-to-refresh the spinner must be
        // off again.
        for (int i = 0; i < 50; i++) visit("s" + i, 1, 1, "Luis");
        SecurityActivity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        idle();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = a.findViewById(R.id.swipeRefreshLayout);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void swipeDeleteKeepsTheVisitMarkedDeleted() {
        signedIn();
        visit("s1", 1, 1, "Luis");
        SecurityActivity a = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        idle();
        RecyclerView rv = a.findViewById(R.id.incidentList);
        View row = rv.getChildAt(0);
        // The swipe starts 10 px inside the right edge and moves left by w/12 each step. After ten
        // steps the finger is at w - 10 - 10w/12, about w/6 - 10, and it lifts at w/6.
        float y = row.getTop() + row.getHeight() / 2f, w = rv.getWidth();
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 10 - i * w / 12, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w / 6, y, 0));
        // Two seconds of main-looper time let the swipe settle before the second touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        t = SystemClock.uptimeMillis();
        // A tap near the right edge of the swiped row completes the delete. The checks below show
        // the document is kept with status 3 and the deleter's fields, not removed.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 20, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w - 20, y, 0));
        idle();

        DocumentSnapshot s = read("security/s1");
        assertEquals(3L, s.get("status"));
        assertEquals(ME, s.get("deleted_for_id"));
        assertEquals("Ana", s.get("deleted_for_name"));
        assertNotNull(s.get("deleted_on"));
        assertEquals("Luis", s.get("first_name"));
        // With its only visit gone, the list shows its empty view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptytId).getVisibility());
    }

    @Test
    public void registersAVisitAndSharesItsQrCode() throws Exception {
        signedIn();
        secondCondo();
        // Once c2 is picked, re2's delivery2 label must appear on the rappiId option.
        put("RealEstates/re2", "Id", "re2", "name", "Sea View", "delivery2", "Pedidos");
        SecurityDetailActivity a = open(new Intent());
        click(a, R.id.condoId);
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 in the condo picker is c2, as the stored condo fields below confirm.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals("Pedidos", text(a.getWindow().getDecorView(), R.id.rappiId));
        type(a, R.id.namesId, "Luis");
        type(a, R.id.lastNameId, "Diaz");
        type(a, R.id.documentsId, "X123");
        type(a, R.id.phoneId, "555");
        type(a, R.id.reasonId, "Dinner");
        // Choosing the car option stores transportation_mode 2 along with the plate.
        click(a, R.id.byCarId);
        type(a, R.id.carPlateId, "ABC-1");
        save(a);

        java.util.List<DocumentSnapshot> docs = db.collection("security").get().getResult().getDocuments();
        assertEquals(1, docs.size());
        DocumentSnapshot s = docs.get(0);
        // The stored securityId repeats the document's own id.
        assertEquals(s.getId(), s.get("securityId"));
        assertEquals("c2", s.get("condo"));
        assertEquals("B-202", s.get("condo_number"));
        assertEquals("Tower B 202", s.get("condo_description"));
        assertEquals("re2", s.get("real_estate_id"));
        assertEquals("Sea View", s.get("real_estate_name"));
        assertEquals("Luis", s.get("first_name"));
        assertEquals("X123", s.get("id_number"));
        assertEquals(2L, s.get("transportation_mode"));
        assertEquals("ABC-1", s.get("carPlate"));
        assertEquals(1L, s.get("visit_type"));
        assertEquals(1L, s.get("status"));
        assertEquals(ME, s.get("owner"));
        assertEquals("ana@example.com", s.get("user_email"));
        assertEquals(ME, s.get("created_for_id"));

        // After a save the form asks whether to share. The positive answer starts a chooser that
        // wraps an ACTION_SEND carrying a non-empty image file and an access message.
        assertEquals(a.getString(R.string.like_toshare_label), dialogMessage());
        answer(android.R.id.button1);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(png.getPath()).length() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("You have access to Sea View"));
        // The QR bitmap on screen is decoded with ZXing and must hold the new document's id.
        android.graphics.Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageQRId)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        // getPixels fills the ARGB array row by row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(s.getId(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
    }

    /** Share on a new visit saves it first, then offers the share; nothing is left blocking the screen. */
    @Test
    public void theShareMenuSavesANewVisitBeforeSharingIt() {
        signedIn();
        SecurityDetailActivity a = open(new Intent());
        type(a, R.id.namesId, "Luis");
        type(a, R.id.lastNameId, "Diaz");
        // Only the names are filled in, and the share action on an unsaved visit saves it first.
        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        assertEquals(1, db.collection("security").get().getResult().size());
        assertEquals(a.getString(R.string.like_toshare_label), dialogMessage());
        answer(android.R.id.button1);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        // No progress dialog may still be showing once the chooser has started.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
    }

    @Test
    public void editsAVisitOpenedFromTheList() {
        signedIn();
        // created_for_id p9 must survive the edit instead of being replaced by the editor's id.
        visit("s1", 1, 1, "Luis", "created_for_id", "p9");
        SecurityDetailActivity a = open(forVisit("s1"));
        assertEquals("Luis", text(a.getWindow().getDecorView(), R.id.namesId));
        type(a, R.id.namesId, "Luisa");
        // Marking the visit as recurring stores visit_type 2, and a weekday must be picked for the
        // save to pass.
        click(a, R.id.isRecurrentId);
        click(a, R.id.dayMondayId);
        save(a);
        DocumentSnapshot s = read("security/s1");
        assertEquals("Luisa", s.get("first_name"));
        assertEquals(2L, s.get("visit_type"));
        assertEquals(true, s.get("day_monday"));
        assertEquals("p9", s.get("created_for_id"));
        // Declining the share prompt closes the form.
        answer(android.R.id.button2);
        assertTrue(a.isFinishing());
    }

    @Test
    public void openedFromAMessageIsReadOnly() {
        signedIn();
        visit("s1", 1, 1, "Luis");
        // The notif extra opens the visit for viewing only: its fields are disabled and the menu
        // has no save item.
        SecurityDetailActivity a = open(forVisit("s1").putExtra("notif", true));
        assertEquals("Luis", text(a.getWindow().getDecorView(), R.id.namesId));
        assertFalse(a.findViewById(R.id.namesId).isEnabled());
        assertFalse(a.findViewById(R.id.isRecurrentId).isEnabled());
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.action_save));
    }

    /** S-e1: the visit arrives after the condo list; its own condo (the second) must stay picked. */
    @Test
    public void editKeepsTheVisitsCondoWhenTheVisitLoadsAfterTheCondos() {
        signedIn();
        secondCondo();
        visit("s1", 1, 1, "Luis", "condo", "c2");
        ActivityController<SecurityDetailActivity> c =
                Robolectric.buildActivity(SecurityDetailActivity.class, forVisit("s1")).create();
        // onCreate reads the visit before the condos, so the first queued Task callback is the visit's.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (m.getCallback() == null || !m.getCallback().getClass().getName().startsWith("com.google.android.gms.tasks")) {
            m = ReflectionHelpers.getField(m, "next");
        }
        Handler h = m.getTarget();
        Runnable visitLoaded = m.getCallback();
        // Pulling that callback out holds back the visit until the condos have loaded and the rest
        // of the lifecycle has run.
        h.removeCallbacks(visitLoaded);
        SecurityDetailActivity a = c.start().postCreate(null).resume().visible().get();
        idle();
        // Re-posting it delivers the visit last, and the picker must still show c2's label rather
        // than the first condo.
        h.post(visitLoaded);
        idle();
        assertEquals("Tower B 202 - Sea View", text(a.getWindow().getDecorView(), R.id.condoId));
        save(a);
        assertEquals("c2", read("security/s1").get("condo"));
    }

    /** A delivery: its service labels come from the real estate, it needs a service, is never shared. */
    @Test
    public void deliveryNeedsAServiceSavesWithoutSharingAndReadsBack() {
        signedIn();
        // re1's delivery1 label feeds the uberEatsId option.
        put("RealEstates/re1", "Id", "re1", "name", "Palm Residences", "delivery1", "DHL");
        SecurityDetailActivity a = open(new Intent());
        assertEquals("DHL", text(a.getWindow().getDecorView(), R.id.uberEatsId));
        click(a, R.id.isDeliveryId);
        // Turning delivery on disables the recurring option, and the next test checks the reverse.
        assertFalse(a.findViewById(R.id.isRecurrentId).isEnabled());
        // The first save, with no service chosen, is refused by a dialog. After it is dismissed,
        // picking a service lets the save go through.
        save(a);
        assertEquals(a.getString(R.string.choose_service_message), dialogMessage());
        answer(android.R.id.button1);
        click(a, R.id.uberEatsId);
        save(a);
        // A delivery save skips the share prompt and finishes the form.
        assertNotEquals(a.getString(R.string.like_toshare_label), dialogMessage());
        assertTrue(a.isFinishing());
        DocumentSnapshot s = db.collection("security").get().getResult().getDocuments().get(0);
        assertEquals(true, s.get("_delivery"));
        assertEquals(true, s.get("uber_service"));

        // Reopening the stored delivery restores both toggles and shows firstGroup.
        SecurityDetailActivity b = open(forVisit(s.getId()));
        assertTrue(((CompoundButton) b.findViewById(R.id.isDeliveryId)).isChecked());
        assertTrue(((CompoundButton) b.findViewById(R.id.uberEatsId)).isChecked());
        assertEquals(View.VISIBLE, b.findViewById(R.id.firstGroup).getVisibility());
    }

    @Test
    public void namesAndWeekdaysAreRequired() {
        signedIn();
        SecurityDetailActivity a = open(new Intent());
        // An empty form stops at the names field with an inline error.
        save(a);
        assertEquals(a.getString(R.string.mandatory_field), ((EditText) a.findViewById(R.id.namesId)).getError().toString());
        type(a, R.id.namesId, "Luis");
        type(a, R.id.lastNameId, "Diaz");
        click(a, R.id.isRecurrentId);
        assertFalse(a.findViewById(R.id.isDeliveryId).isEnabled());
        // With names set, a recurring visit with no weekday is refused by a dialog, and nothing is
        // written.
        save(a);
        assertEquals(a.getString(R.string.choose_days_message), dialogMessage());
        assertTrue(db.collection("security").get().getResult().getDocuments().isEmpty());
    }

    @Test
    public void noCondosAMissingVisitOrAFailedReadShowADialogAndSaveNothing() {
        signedIn();
        // Removing c1 leaves the profile with no condos, so the form warns on open and the save
        // flags the condo field.
        doc("profiles/" + ME + "/Condos/c1").delete();
        SecurityDetailActivity a = open(new Intent());
        assertEquals(a.getString(R.string.no_condos_found_message), dialogMessage());
        type(a, R.id.namesId, "Luis");
        type(a, R.id.lastNameId, "Diaz");
        save(a);
        assertEquals(a.getString(R.string.mandatory_field), ((EditText) a.findViewById(R.id.condoId)).getError().toString());
        signedIn();
        // An id with no document shows the edit error when the form opens, and saving shows it
        // again instead of writing.
        a = open(forVisit("nope"));
        assertEquals(a.getString(R.string.edit_security_error), dialogMessage());
        type(a, R.id.namesId, "Luis");
        type(a, R.id.lastNameId, "Diaz");
        save(a);
        assertEquals(a.getString(R.string.edit_security_error), dialogMessage());
        assertTrue(db.collection("security").get().getResult().isEmpty());
        // With FailingQuery.failing set, the read on a new form fails, and the dialog shows that
        // failure's own text, "denied".
        FailingQuery.failing = true;
        open(new Intent());
        assertEquals("denied", dialogMessage());
    }
}
