/*
 * Exercises the incident screens under Robolectric against seeded Firestore documents: the
 * incident list, the report and edit form, and the comment thread. Each test seeds tickets,
 * incident types or comments through the inherited helpers, builds an activity, drives its views,
 * and asserts either on the rendered row text or on documents read back. The private helpers at
 * the end flatten a row's views or a document's fields into one pipe-joined string, so a single
 * assertEquals checks many values at once. Nearly every helper calls idle() before it reads views
 * or task results, because Firestore callbacks and image work reach the screens through the main
 * looper. Two helpers use reflection to reach private listeners in SwipeRefreshLayout and
 * ItemTouchHelper, so that pull and swipe gestures can be triggered directly.
 */
package imox.condo.app.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import imox.condo.app.AppTest;
import imox.condo.app.R;

/**
 * Every test here starts with signedIn(), and later assertions rely on the condo c1 (number A-101,
 * real estate re1) being in the profile afterwards; tests that need another profile shape edit
 * those documents directly.
 */
public class IncidentTest extends AppTest {
    @Test
    public void listShowsMyIncidentsNewestFirstAndDeletesOne() throws Exception {
        signedIn();
        // Only t1 and t2 should be listed: t3 belongs to another profile and t4 has ticket_type
        // RES instead of INC. t2 was created one second after t1, so it comes first.
        ticket("t1", ME, "Avería", "Broken gate", 1, null, 2);
        // Giving t1 one picture entry is what makes its row show the image view; t2 has none.
        doc("Tickets/t1").update("pictures", List.of(Map.of("url", "file:///tmp/gate.jpg", "name", "gate.jpg", "type", 1)));
        ticket("t2", ME, "Limpieza", "Dirty hall", 2, 1, 0);
        ticket("t3", "p2", "Ruido", "Not mine", 3, null, 0);
        put("Tickets/t4", "profile_id", ME, "ticket_type", "RES", "created_on", new Date(4000));
        IncidentsActivity a = Robolectric.buildActivity(IncidentsActivity.class).setup().get();
        RecyclerView list = rows(a);
        assertEquals(2, list.getAdapter().getItemCount());
        // Status 1 reads In progress and a null status reads New. A zero comment count leaves its
        // field empty while t1's 2 is shown, and the stored Spanish type names come out as English
        // labels.
        assertEquals("Dirty hall|Cleaning|Status: In progress||Palm Residences|no picture", row(list, 0));
        assertEquals("Broken gate|Breakdown|Status: New|2|Palm Residences|picture", row(list, 1));
        // The comment icon on t1's row starts CommentActivity for a result, passing the ticket id
        // as incidentId.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.comment_id).performClick();
        Intent comments = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CommentActivity.class.getName() + " t1", comments.getComponent().getClassName() + " " + comments.getStringExtra("incidentId"));

        // Deleting row 0 removes t2, the newest ticket. The same RecyclerView is reused
        // afterwards, so its first row is now t1.
        swipeDelete(list, 0);
        assertFalse(read("Tickets/t2").exists());
        assertEquals(1, rows(a).getAdapter().getItemCount());
        assertEquals("Broken gate", text(list, 0, R.id.descriptionId));
    }

    @Test
    public void incidentExtraShowsThatOneAndAnothersCannotBeDeleted() throws Exception {
        signedIn();
        ticket("t1", ME, "Avería", "Mine", 1, null, 0);
        ticket("t3", "p2", "Fuga", "Their leak", 3, 3, 0);
        // The incident extra narrows the list to that one ticket, even though t3 belongs to
        // another profile; the signed-in profile's own t1 is not listed.
        IncidentsActivity a = Robolectric.buildActivity(IncidentsActivity.class, intent(IncidentsActivity.class, "incident", "t3")).setup().get();
        RecyclerView list = rows(a);
        assertEquals(1, list.getAdapter().getItemCount());
        // Status 3 reads Canceled, and Fuga is shown as Leak.
        assertEquals("Their leak|Leak|Status: Canceled||Palm Residences|no picture", row(list, 0));
        // Swiping another profile's ticket keeps its document and answers with the cannot-delete
        // dialog instead.
        swipeDelete(list, 0);
        assertTrue(read("Tickets/t3").exists());
        assertEquals(a.getString(R.string.cannot_delete_item), dialogText(android.R.id.message));
    }

    /** A type with no label of its own shows its stored name; a picture not cached yet still stops its spinner. */
    @Test
    public void anUnknownTypeShowsItsNameAndAnUncachedPictureStopsItsSpinner() throws Exception {
        signedIn();
        ticket("t1", ME, "Jardinería", "Hedge", 1, null, 0);
        doc("Tickets/t1").update("pictures", List.of(Map.of("url", "http://127.0.0.1:1/hedge.jpg", "name", "hedge.jpg", "type", 1)));
        RecyclerView list = rows(Robolectric.buildActivity(IncidentsActivity.class).setup().get());
        assertEquals("Hedge|Jardinería|Status: New||Palm Residences|picture", row(list, 0));
        View bar = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progressBar);
        // Polls until the spinner leaves VISIBLE or 200 rounds pass. Each round sleeps 20 ms of
        // real time so background image work can finish, then runs main-looper tasks due within 50
        // ms, so the sleeping is capped at about 4 s.
        for (int i = 0; i < 200 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, bar.getVisibility());

        // A type document with the same name lets the detail picker offer it. Because the type has
        // no English label, both the picker and the field use the stored name.
        put("IncidentType/it9", "code", "9", "name", "Jardinería");
        IncidentDetailActivity d = detail(null);
        fill(d, "Jardinería", "Hedge");
        assertEquals("Jardinería", ((EditText) d.findViewById(R.id.incident_type_id)).getText().toString());
    }

    @Test
    public void pullToRefreshShowsNewIncidentsAndStopsTheSpinner() throws Exception {
        signedIn();
        IncidentsActivity a = Robolectric.buildActivity(IncidentsActivity.class).setup().get();
        assertEquals(0, rows(a).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptytId).getVisibility());
        // Added after the list has loaded, so it only shows up if the refresh really queries
        // again.
        ticket("t1", ME, "Otro", "Later", 1, null, 0);
        SwipeRefreshLayout refresh = a.findViewById(R.id.swipeRefreshLayout);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(refresh)).onRefresh();
        assertEquals("Later|Other|Status: New||Palm Residences|no picture", row(rows(a), 0));
        // After the reload the spinner must be off and the empty view hidden.
        assertFalse(refresh.isRefreshing());
        assertEquals(View.GONE, a.findViewById(R.id.emptytId).getVisibility());
    }

    @Test
    public void reportWithPhotoWritesTheTicketAndTheListReloads() throws Exception {
        signedIn();
        types();
        IncidentsActivity list = Robolectric.buildActivity(IncidentsActivity.class).setup().get();
        // The add button starts the detail screen for a result. The same intent is used to build
        // that screen and later to hand the result back.
        list.findViewById(R.id.addIncident).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        IncidentDetailActivity d = Robolectric.buildActivity(IncidentDetailActivity.class, open).setup().get();
        idle();
        // With only condo c1 in the profile the condo header is hidden; the second-condo test
        // below expects it to be visible.
        assertEquals(View.GONE, d.findViewById(R.id.headerId).getVisibility());
        // pick() matches Breakdown against the dialog's lines. The spaces around the description
        // are trimmed on save, as the stored Gate stuck shows.
        fill(d, "Breakdown", "  Gate stuck  ");
        assertEquals("Breakdown", ((EditText) d.findViewById(R.id.incident_type_id)).getText().toString());
        choosePhoto(d, R.id.image_id);
        // Once a photo is attached, button_id is hidden; removing the photo shows it again.
        assertEquals(View.GONE, d.findViewById(R.id.button_id).getVisibility());
        save(d);
        // A successful save finishes the detail screen.
        assertTrue(d.isFinishing());

        List<DocumentSnapshot> docs = tickets();
        assertEquals(1, docs.size());
        DocumentSnapshot t = docs.get(0);
        // The ticket stores its own document id in its id field.
        assertEquals(t.getId(), t.get("id"));
        // A new report has type INC, no status and a zero comment count. It stores the type's id
        // and Spanish name, the profile's id and email, and condo c1 with its real estate.
        assertEquals("INC|null|p1|ana@example.com|it1|Avería|Gate stuck|c1|A-101|re1|0", fields(t, "ticket_type", "status",
                "profile_id", "profile_email", "incident_type", "incident_type_name", "description", "condo_id", "condo_name",
                "real_estate_id", "total_comments"));
        Map<?, ?> pic = (Map<?, ?>) ((List<?>) t.get("pictures")).get(0);
        // The picture url is a file: Uri whose last two path parts are incident_images and the
        // stored name, and that file must exist.
        File stored = new File(Uri.parse((String) pic.get("url")).getPath());
        assertEquals("incident_images/" + pic.get("name"), stored.getParentFile().getName() + "/" + stored.getName());
        assertTrue(stored.isFile());

        // Handing RESULT_OK back to the list makes it reload and show the new ticket.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("Gate stuck|Breakdown|Status: New||Palm Residences|picture", row(rows(list), 0));
    }

    @Test
    public void aCameraAppGetsTheProvidersUriForThePhoto() {
        signedIn();
        IncidentDetailActivity d = Robolectric.buildActivity(IncidentDetailActivity.class).setup().get();
        // Registering an activity that handles ACTION_IMAGE_CAPTURE makes the image button's
        // chooser carry a capture intent as its EXTRA_INTENT.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(d.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(d.getPackageManager()).addIntentFilterForActivity(camera, filter);
        d.findViewById(R.id.image_id).performClick();
        Intent shoot = shadowOf(d).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo output goes through a content: Uri under the app's provider authority rather
        // than a file: Uri.
        assertEquals("content://imox.condo.app.provider", out.getScheme() + "://" + out.getAuthority());
    }

    @Test
    public void reportNeedsTypeAndDescriptionAndShowsAFailedUpload() {
        signedIn();
        types();
        IncidentDetailActivity d = detail(null);
        EditText description = d.findViewById(R.id.description_id);
        description.setText("No type");
        // Saving with a description but no type keeps the form open. The next save, with a type
        // but an empty description, marks the description as required.
        save(d);
        fill(d, "Cleaning", "");
        save(d);
        assertEquals(d.getString(R.string.required_label), description.getError().toString());
        description.setText("Gate");
        // A crop result naming a file that does not exist makes the later upload fail. Saving then
        // shows the error dialog, writes no ticket and keeps the screen open.
        d.onActivityResult(203, Activity.RESULT_OK, cropResult(new File(d.getCacheDir(), "gone.jpg")));
        save(d);
        assertEquals(d.getString(R.string.error_savinda_data), dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(tickets().isEmpty());
        assertFalse(d.isFinishing());
    }

    @Test
    public void secondCondoAndARemovedPhotoSaveWithoutPicture() throws Exception {
        signedIn();
        types();
        // A second condo in the profile makes the detail screen show its condo header and picker.
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "number_id", "B-202",
                "real_estate", "re2", "real_estate_name", "Oak Park", "real_estate_thumbnail", "");
        IncidentDetailActivity d = detail(null);
        assertEquals(View.VISIBLE, d.findViewById(R.id.headerId).getVisibility());
        pick(d.findViewById(R.id.condoId), "Tower B 202");
        fill(d, "Cleaning", "Hall");
        choosePhoto(d, R.id.image_id);
        // The edit button opens a popup list, and clicking its item at position 1 removes the
        // chosen photo, so button_id comes back.
        d.findViewById(R.id.editbutton_id).performClick();
        idle();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, d.findViewById(R.id.button_id).getVisibility());
        save(d);
        DocumentSnapshot t = tickets().get(0);
        // The ticket takes c2's number and real estate, and with the photo removed, pictures stays
        // unset.
        assertEquals("c2|B-202|re2|Oak Park|null", fields(t, "condo_id", "condo_name", "real_estate_id", "real_estate_name", "pictures"));
    }

    @Test
    public void noCondosAMissingIncidentOrAFailedReadIsToldAndNothingSaved() {
        signedIn();
        types();
        // With the profile's only condo deleted, opening the form shows the no-condos message, and
        // saving flags the condo field as required.
        doc("profiles/" + ME + "/Condos/c1").delete();
        IncidentDetailActivity d = detail(null);
        assertEquals(d.getString(R.string.no_condos_found_message), dialogText(android.R.id.message));
        fill(d, "Cleaning", "Hall");
        save(d);
        assertEquals(d.getString(R.string.required_label), ((EditText) d.findViewById(R.id.condoId)).getError().toString());

        signedIn();
        // Editing an id that has no ticket document reports the edit error on save and writes
        // nothing.
        d = detail("nope");
        fill(d, "Cleaning", "Hall");
        save(d);
        assertEquals(d.getString(R.string.edit_incident_error), dialogText(android.R.id.message));
        assertTrue(tickets().isEmpty());

        // With FailingQuery.failing set, opening a new form shows "denied" in a dialog.
        FailingQuery.failing = true;
        detail(null);
        assertEquals("denied", dialogText(android.R.id.message));
    }

    /** S-b2: an edit keeps the comment count and the status; a deleted picture is dropped. */
    @Test
    public void editKeepsTheIdTheCommentCountAndTheStatus() {
        signedIn();
        types();
        // Status 1 and three comments are seeded so the edit can be checked for keeping both.
        ticket("t1", ME, "Avería", "Old text", 1, 1, 3);
        doc("Tickets/t1").update("pictures", List.of(Map.of("url", "file:///tmp/gate.jpg", "name", "gate.jpg", "type", 1)));
        IncidentDetailActivity d = detail("t1");
        // Opening with an id fills the form from the stored ticket.
        assertEquals("Old text", ((EditText) d.findViewById(R.id.description_id)).getText().toString());
        fill(d, "Cleaning", "New text");
        d.findViewById(R.id.editbutton_id).performClick();
        idle();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        save(d);
        assertTrue(d.isFinishing());
        assertEquals(1, tickets().size());
        // Choosing Cleaning stores the Spanish name Limpieza. The count and the status are
        // unchanged, and the removed picture leaves pictures null, all on the same document t1.
        assertEquals("New text|Limpieza|3|1|null", fields(read("Tickets/t1"), "description", "incident_type_name", "total_comments", "status", "pictures"));
    }

    @Test
    public void commentShowsTheLiveListAndSendsText() {
        signedIn();
        ticket("t1", ME, "Avería", "Gate", 1, null, 1);
        // A comment whose userId is CONDOAPP is shown under the name CondoApp.
        put("Tickets/t1/comments/k1", "userId", "CONDOAPP", "comment", "We are on it", "createdOn", new Date(5000));
        CommentActivity c = openComments("t1");
        RecyclerView list = layout(c.findViewById(R.id.comment_list));
        assertEquals("CondoApp|We are on it", text(list, 0, R.id.user_name_id) + "|" + text(list, 0, R.id.comment_title));

        EditText text = c.findViewById(R.id.comment_text_id);
        text.setText("Thanks");
        c.findViewById(R.id.send_id).performClick();
        idle();
        // Sending clears the text box.
        assertEquals("", text.getText().toString());
        // comments() orders by createdOn, so the new comment comes second, after the seeded one at
        // 5 s.
        List<DocumentSnapshot> docs = comments();
        assertEquals(2, docs.size());
        // The new comment carries the signed-in profile's id and name, the text and no image, and
        // it also gets a createdOn value.
        assertEquals("p1|Ana|Thanks|null", fields(docs.get(1), "userId", "userName", "comment", "image"));
        assertTrue(docs.get(1).get("createdOn") != null);
        // The listener adds the new row, and a fresh layout binds it before it is read.
        layout(list);
        assertEquals("Ana|Thanks", text(list, 1, R.id.user_name_id) + "|" + text(list, 1, R.id.comment_title));
    }

    /** S-b1: a photo comment keeps its Storage name. Send with nothing does nothing; a failed upload shows an error. */
    @Test
    public void photoCommentStoresTheImageAndItsBucket() throws Exception {
        signedIn();
        ticket("t1", ME, "Avería", "Gate", 1, null, 0);
        CommentActivity c = openComments("t1");
        // With neither text nor image, send opens no dialog.
        c.findViewById(R.id.send_id).performClick();
        idle();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // A crop result naming a missing file makes the send fail with an error dialog, and no
        // comment is written.
        c.onActivityResult(203, Activity.RESULT_OK, cropResult(new File(c.getCacheDir(), "gone.jpg")));
        c.findViewById(R.id.send_id).performClick();
        assertEquals("Error savind data", dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(comments().isEmpty());

        choosePhoto(c, R.id.add_image_id);
        // A chosen photo is previewed in comment_image_id and hidden again once sent.
        assertEquals(View.VISIBLE, c.findViewById(R.id.comment_image_id).getVisibility());
        c.findViewById(R.id.send_id).performClick();
        idle();
        assertEquals(View.GONE, c.findViewById(R.id.comment_image_id).getVisibility());
        DocumentSnapshot k = comments().get(0);
        File stored = new File(Uri.parse((String) k.get("image")).getPath());
        // The image url's last two path parts are comment_images and the value kept in
        // imageBucket.
        assertEquals("comment_images/" + k.get("imageBucket"), stored.getParentFile().getName() + "/" + stored.getName());
        assertTrue(stored.isFile());
    }

    /**
     * Seeds an INC ticket. created is in seconds and becomes created_on in milliseconds (created 2
     * gives 2000 ms), so a larger value is newer. A null status is stored as null, which the list
     * shows as New.
     */
    private void ticket(String id, String profile, String type, String text, int created, Integer status, int comments) {
        put("Tickets/" + id, "id", id, "profile_id", profile, "ticket_type", "INC", "incident_type_name", type,
                "description", text, "created_on", new Date(created * 1000L), "status", status, "total_comments", comments,
                "real_estate_name", "Palm Residences", "real_estate_thumb", "");
    }

    /**
     * Two incident types, it1 and it2. Saved tickets are checked against their ids and Spanish
     * names, while the picker shows them as Breakdown and Cleaning.
     */
    private void types() {
        put("IncidentType/it2", "code", "2", "name", "Limpieza");
        put("IncidentType/it1", "code", "1", "name", "Avería");
    }

    private List<DocumentSnapshot> tickets() {
        return docs(db.collection("Tickets"));
    }

    private List<DocumentSnapshot> comments() {
        return docs(doc("Tickets/t1").collection("comments").orderBy("createdOn"));
    }

    /**
     * Runs the query, lets idle() complete the task, then reads its documents. getResult throws if
     * the task is still pending or has failed.
     */
    private static List<DocumentSnapshot> docs(Query q) {
        com.google.android.gms.tasks.Task<com.google.firebase.firestore.QuerySnapshot> t = q.get();
        idle();
        return t.getResult().getDocuments();
    }

    /**
     * Joins each named field with "|" and writes null for a missing one: a=1 with b absent gives
     * "1|null". The separator is added whenever something has already been written.
     */
    private static String fields(DocumentSnapshot d, String... names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append(b.length() > 0 ? "|" : "").append(d.get(n));
        return b.toString();
    }

    private static Intent intent(Class<?> c, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
    }

    private static CommentActivity openComments(String incidentId) {
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, intent(CommentActivity.class, "incidentId", incidentId)).setup().get();
        idle();
        return c;
    }

    private static IncidentDetailActivity detail(String incidentId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), IncidentDetailActivity.class);
        // A null id leaves the extra out, which opens the form for a new report.
        if (incidentId != null) i.putExtra("incidentId", incidentId);
        IncidentDetailActivity d = Robolectric.buildActivity(IncidentDetailActivity.class, i).setup().get();
        idle();
        return d;
    }

    private static void fill(Activity d, String type, String description) {
        pick(d.findViewById(R.id.incident_type_id), type);
        ((EditText) d.findViewById(R.id.description_id)).setText(description);
    }

    private static void save(Activity d) {
        // The save action lives in the options menu, so it is clicked through the activity's
        // shadow rather than through a view.
        shadowOf(d).clickMenuItem(R.id.action_save);
        idle();
    }

    private static RecyclerView rows(Activity a) {
        idle();
        return layout(a.findViewById(R.id.incidentList));
    }

    private static RecyclerView layout(RecyclerView r) {
        // Measures and lays out at a fixed 480 by 4000 px so the adapter binds its view holders;
        // before that, findViewHolderForAdapterPosition returns null.
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 4000);
        return r;
    }

    private static String text(RecyclerView r, int pos, int id) {
        return ((TextView) r.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    /** Description, type, status, comment count, real estate and whether the picture shows. */
    private static String row(RecyclerView r, int pos) {
        StringBuilder b = new StringBuilder();
        // Each text gets a trailing "|", so an empty comment count shows as "||" and the real
        // estate name is followed directly by the picture flag.
        for (int id : new int[]{R.id.descriptionId, R.id.typeId, R.id.statusId, R.id.total_comments_id, R.id.realEstateId}) {
            b.append(text(r, pos, id)).append('|');
        }
        View image = r.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.imageId);
        return b + (image.getVisibility() == View.VISIBLE ? "picture" : "no picture");
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        // Opens private fields such as mListener and mCallback for reading.
        f.setAccessible(true);
        return f;
    }

    /** Swipes the row left, then taps its revealed Delete button. */
    private static void swipeDelete(RecyclerView r, int pos) throws Exception {
        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches itself as an item decoration, so it is looked up there. If
        // several are present the last one wins; if none is, reading mCallback from null throws.
        for (int i = 0; i < r.getItemDecorationCount(); i++) {
            if (r.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) r.getItemDecorationAt(i);
        }
        RecyclerView.ViewHolder vh = r.findViewHolderForAdapterPosition(pos);
        ((ItemTouchHelper.Callback) field(ItemTouchHelper.class, "mCallback").get(helper)).onSwiped(vh, ItemTouchHelper.LEFT);
        // The tap lands 10 px inside the row's top right corner, where the revealed button is
        // drawn; the down and up events are 50 ms apart.
        float x = vh.itemView.getRight() - 10, y = vh.itemView.getTop() + 10;
        r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        r.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the picker's dialog and taps the item whose lines show label. */
    private static void pick(View picker, String label) {
        picker.performClick();
        idle();
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and its two lines are joined, so the label
            // may match either line, even partly; the first match is clicked.
            View row = lv.getAdapter().getView(i, null, lv);
            if ((((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) row.findViewById(android.R.id.text2)).getText()).contains(label)) {
                lv.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Taps the image button, picks a photo in a gallery app, and returns the cropper's result. */
    private static void choosePhoto(Activity a, int button) throws Exception {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("image/*");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        a.findViewById(button).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        File picked = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8 by 8 PNG is written to the cache dir to serve as the picked image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the chooser with that file makes the activity start the cropper, and the
        // cropper's request is then answered with the same file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, cropResult(picked));
        idle();
    }

    /** Data as the cropper returns it: a file: Uri of the cropped image. */
    private static Intent cropResult(File f) {
        return new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(f));
    }

    private static String dialogText(int id) {
        idle();
        // Reads the latest dialog after idling; the id chooses whether its message or its title is
        // returned.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
