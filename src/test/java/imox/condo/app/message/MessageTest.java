/*
 * Tests the message inbox, the notification detail screen and the push service under Robolectric.
 * Messages are seeded under the signed-in profile with a creation time taken from their rank, and
 * the profile's messages field serves as the unread counter that reading and deleting must lower.
 * The helpers build and lay out the inbox, tap rows or row menu items, and check the started
 * intent's class and extras. Two shadows turn DocumentReference writes and WriteBatch commits into
 * PERMISSION_DENIED failures: RefusedWrites only while its static flag is set, RefusedBatch
 * always. A test uses them to check that nothing changes. The push tests build the service,
 * deliver a RemoteMessage and read back the notifications it posted.
 */
package imox.condo.app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import imox.condo.app.AppTest;
import imox.condo.app.R;
import imox.condo.app.entity.Condo;
import imox.condo.app.global.GB;

/** The inbox (J46), the notification view (J47) and the push service (J48). */
public class MessageTest extends AppTest {

    /** Main2 sets the app's locale before any of these screens opens. */
    @Before
    public void localeAsMain2LeavesIt() {
        GB.getIns().defLocale = Locale.ENGLISH;
    }

    /**
     * Builds the JSON stored in a message's data field, one object per key and value pair:
     * kv("news", "n1") gives an array holding one object whose key is news and whose value is n1.
     * An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static String kv(String... keysAndValues) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) list.add(Map.of("key", keysAndValues[i], "value", keysAndValues[i + 1]));
        return new Gson().toJson(list);
    }

    /** A message of mine; a higher rank is older, so rank is also its row in the inbox. */
    private void message(String id, int rank, int type, String status, String data) {
        // created_on steps back one minute per rank from a fixed instant, so rank 2 is 120000 ms
        // before rank 0.
        put("profiles/" + ME + "/messages/" + id, "type", type, "status", status, "data", data,
                "created_on", new Date(1_700_000_000_000L - rank * 60_000L));
    }

    private RecyclerView inbox() {
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Idles after setup so the first page has arrived before the list is laid out.
        idle();
        return laidOut(a.findViewById(R.id.message_list));
    }

    private static RecyclerView laidOut(RecyclerView rv) {
        int exactly = View.MeasureSpec.EXACTLY;
        for (int i = 0; i < 2; i++) { // a page that arrives during the first layout is laid out by the second
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(4000, exactly));
            rv.layout(0, 0, 480, 4000);
            idle();
        }
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        // Throws a NullPointerException when the position is not bound, which is why callers lay
        // the list out first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent tap(RecyclerView rv, int position) {
        // Clicks the whole row and returns the activity it started.
        row(rv, position).performClick();
        idle();
        return nextStarted();
    }

    private static void menu(RecyclerView rv, int position, int item) {
        row(rv, position).findViewById(R.id.actions_menu_id).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen item. For the two delete items
        // the confirm dialog's positive button is pressed, and then the list is laid out again so
        // the change shows.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
        if (item == R.id.menu_delete_one_id || item == R.id.menu_delete_all_id) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        laidOut(rv);
    }

    /** Asserts the started screen (under imox.condo.app) and its extras, given as key, value, key, value... */
    private static void opened(Intent i, String screen, Object... extras) {
        assertEquals("imox.condo.app." + screen, i.getComponent().getClassName());
        // Each expected value is compared with Bundle.get, so an expected null also passes when
        // the extra is missing.
        for (int k = 0; k < extras.length; k += 2) assertEquals(extras[k + 1], i.getExtras().get((String) extras[k]));
    }

    private static int background(RecyclerView rv, int position) {
        // Row backgrounds are plain color drawables, and read and unread rows use different
        // colors.
        return ((ColorDrawable) row(rv, position).getBackground()).getColor();
    }

    private Object unread() {
        // Firestore returns stored integers as Long, hence the 0L and 1L expectations on this
        // counter.
        return read("profiles/" + ME).get("messages");
    }

    private String status(String id) {
        return (String) read("profiles/" + ME + "/messages/" + id).get("status");
    }

    @Test
    public void theInboxListsNewestFirstAndATapMarksReadAndOpensItsNews() {
        signedIn();
        // Sets up one unread (P) message with the counter at 1, plus a newer message that is
        // already read (R).
        doc("profiles/" + ME).update("messages", 1);
        message("old", 1, 2, "P", kv("news", "n1"));
        message("new", 0, 9, "R", kv("noti_id", "N1"));
        doc("profiles/" + ME + "/messages/new").update("reference", "Water cut");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A notification posted beforehand must be cleared once the inbox opens.
        nm.notify(0, new Notification());

        RecyclerView rv = inbox();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Water cut", ((TextView) row(rv, 0).findViewById(R.id.header_id)).getText().toString().trim());
        Context ctx = RuntimeEnvironment.getApplication();
        // Row 0, already R, is white; row 1, still P, is light gray.
        assertEquals(ctx.getColor(R.color.colorWhite), background(rv, 0));
        assertEquals(ctx.getColor(R.color.grayLightColor), background(rv, 1));

        // Tapping the older row opens the news named in its data, marks the message R and brings
        // the counter to 0.
        opened(tap(rv, 1), "news.NewsActivity", "news", "n1");
        assertEquals("R", status("old"));
        assertEquals(0L, unread());
    }

    @Test
    public void eachTypeOpensItsScreenWithTheExtrasOfItsData() {
        signedIn();
        // One message per type, ranked 0 to 9, so each type sits at the row of its rank.
        message("visit", 0, 1, "R", kv("securityId", "s0", "newVisit", "v1"));
        message("booked", 1, 3, "R", kv("realEstate", "re1", "commonSpace", "pool", "item", "it3", "condo", "c1"));
        message("comment", 2, 4, "R", kv("incident", "i4"));
        message("incident", 3, 5, "R", kv("incident", "i5"));
        message("bookedGone", 4, 6, "R", kv("condo", "gone"));
        message("statement", 5, 8, "R", kv("accountStates", "a8"));
        message("notice", 6, 9, "R", kv("noti_id", "N9"));
        doc("profiles/" + ME + "/messages/notice").update("reference", "Water cut", "message", "From 9 to 11", "from", "adm1");
        message("solvency", 7, 10, "R", kv("proofUpToDate", "s10"));
        message("account", 8, 11, "R", null);
        message("charge", 9, 12, "R", null);
        RecyclerView rv = inbox();

        // The security screen gets the newVisit value as securityId, plus the notif flag.
        opened(tap(rv, 0), "security.SecurityDetailActivity", "securityId", "v1", "notif", true);
        Intent booking = tap(rv, 1);
        // The reservation screen gets the ids from the data, the signed-in profile as owner,
        // view-only mode and the c1 condo object, whose number is A-101.
        opened(booking, "reservations.EditEventActivity", "realEstateId", "re1", "commonSpaceId", "pool", "itemId", "it3",
                "owner", ME, "viewOnly", true);
        assertEquals("A-101", ((Condo) booking.getSerializableExtra("condo")).getNumber_id());
        opened(tap(rv, 2), "incident.CommentActivity", "incidentId", "i4");
        opened(tap(rv, 3), "incident.IncidentsActivity", "incident", "i5");
        // A condo id that matches no condo still opens the reservations list.
        opened(tap(rv, 4), "reservations.ReservationsActivity");
        // Types 8 and 10 share one screen and differ only in the type extra, 1 or 3.
        opened(tap(rv, 5), "services.ServiceRequestListActivity", "requestId", "a8", "type", 1);
        // The notice's title, message and sender come from fields of the message document, and its
        // noti_id becomes the id extra.
        opened(tap(rv, 6), "message.NotificationActivity", "mTitle", "Water cut", "mMessage", "From 9 to 11", "mFrom", "adm1", "id", "N9");
        opened(tap(rv, 7), "services.ServiceRequestListActivity", "requestId", "s10", "type", 3);
        // Types 11 and 12 have null data and still open their screens.
        opened(tap(rv, 8), "accounts.AccountsActivity");
        opened(tap(rv, 9), "toPay.ToPayActivity");
    }

    @Test
    public void aRecycledRowOpensWithItsOwnDataNotThePreviousRows() {
        signedIn();
        message("withData", 0, 2, "R", kv("news", "n1"));
        message("plain", 1, 2, "R", "The pool is closed");
        RecyclerView rv = inbox();
        MessageAdapter adapter = (MessageAdapter) rv.getAdapter();
        // Rebinding holder 0 with the plain-text message from position 1 imitates a recycled row.
        // Its click must use the new data, which holds no news id, so the extra is null.
        adapter.bindViewHolder((MessageAdapter.MessageViewHolder) rv.findViewHolderForAdapterPosition(0), 1);

        opened(tap(rv, 0), "news.NewsActivity", "news", null);
    }

    @Test
    public void plainTextWithABracketIsShownAsText() {
        signedIn();
        // Data that is not a key and value list, even with a bracket in it, is shown verbatim as
        // the title.
        message("odd", 0, 14, "R", "Gate [B] closed");
        RecyclerView rv = inbox();
        assertEquals("Gate [B] closed", ((TextView) row(rv, 0).findViewById(R.id.title_id)).getText().toString());
    }

    @Test
    public void aRefreshOfMoreThanAPageStopsTheSpinner() {
        signedIn();
        // Fifty messages are seeded so the refresh loads more than one page; after pull() the
        // spinner must be off.
        for (int i = 0; i < 50; i++) message("m" + i, i, 2, "R", null);
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        idle();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = a.findViewById(R.id.swipeRefreshLayout);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void theRowMenuMarksReadAndDeletesOneOrAll() {
        signedIn();
        doc("profiles/" + ME).update("messages", 3);
        // Three P messages with the counter at 3. Each step below checks the status, the counter
        // and a row's color or the row count.
        for (int i = 0; i < 3; i++) message("m" + i, i, 2, "P", null);
        RecyclerView rv = inbox();

        menu(rv, 0, R.id.menu_mark_read_one_id);
        assertEquals("R", status("m0"));
        assertEquals(2L, unread());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorWhite), background(rv, 0));

        // Deleting an unread message lowers the counter by one.
        menu(rv, 1, R.id.menu_delete_one_id);
        assertFalse(read("profiles/" + ME + "/messages/m1").exists());
        assertEquals(1L, unread());
        assertEquals(2, rv.getAdapter().getItemCount());

        // Mark-all turns every message R, including m2, which is now at row 1, and zeroes the
        // counter.
        menu(rv, 0, R.id.menu_mark_read_all_id);
        assertEquals("R", status("m2"));
        assertEquals(0L, unread());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorWhite), background(rv, 1));

        // The counter is set to 4 before delete-all to show that it ends at 0 whatever it held.
        doc("profiles/" + ME).update("messages", 4);
        menu(rv, 0, R.id.menu_delete_all_id);
        assertTrue(db.collection("profiles/" + ME + "/messages").get().getResult().isEmpty());
        assertEquals(0L, unread());
        assertEquals(0, rv.getAdapter().getItemCount());
        // The empty view is a sibling of the list's parent, so it is found from the list's
        // grandparent.
        assertEquals(View.VISIBLE, ((View) rv.getParent().getParent()).findViewById(R.id.emptytId).getVisibility());
    }

    /** Lets a test make deletes, merges, updates and batches fail, as Firestore does when its rules refuse them. */
    @Implements(value = DocumentReference.class, isInAndroidSdk = false)
    public static class RefusedWrites {
        /**
         * Static, so every shadowed DocumentReference reads the same switch; the test clears it
         * when it is done.
         */
        static boolean refused;
        /**
         * The reference being shadowed, which is passed to the reflector when writes are allowed.
         */
        @RealObject DocumentReference real;

        /**
         * A task that has already failed with PERMISSION_DENIED and the message "denied", which
         * the inbox later shows as its toast.
         */
        static Task<Void> denied() {
            return Tasks.forException(new FirebaseFirestoreException("denied", FirebaseFirestoreException.Code.PERMISSION_DENIED));
        }

        @Implementation
        protected Task<Void> delete() {
            // When writes are not refused, the call goes through the Direct interface to the real
            // method, so normal writes still reach Firestore.
            return refused ? denied() : reflector(Direct.class, real).delete();
        }

        @Implementation
        protected Task<Void> set(Object data, SetOptions options) {
            return refused ? denied() : reflector(Direct.class, real).set(data, options);
        }

        @Implementation
        protected Task<Void> update(String field, Object value, Object... more) {
            return refused ? denied() : reflector(Direct.class, real).update(field, value, more);
        }

        @ForType(DocumentReference.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct Task<Void> delete();
            @org.robolectric.util.reflector.Direct Task<Void> set(Object data, SetOptions options);
            @org.robolectric.util.reflector.Direct Task<Void> update(String field, Object value, Object... more);
        }
    }

    /** Under it every batch commit fails the same way. */
    @Implements(value = WriteBatch.class, isInAndroidSdk = false)
    public static class RefusedBatch {
        @Implementation
        protected Task<Void> commit() {
            return RefusedWrites.denied();
        }
    }

    @Test
    @Config(shadows = {RefusedWrites.class, RefusedBatch.class})
    public void aFailedDeleteOrMarkKeepsTheMessagesAndTheCounter() {
        signedIn();
        doc("profiles/" + ME).update("messages", 1);
        message("m0", 0, 2, "P", null);
        message("m1", 1, 2, "R", null);
        RecyclerView rv = inbox();

        // All five menu actions run while writes are refused, the deletes first.
        RefusedWrites.refused = true;
        menu(rv, 1, R.id.menu_delete_one_id);
        menu(rv, 0, R.id.menu_delete_one_id);
        menu(rv, 0, R.id.menu_delete_all_id);
        menu(rv, 0, R.id.menu_mark_read_all_id);
        menu(rv, 0, R.id.menu_mark_read_one_id);
        // Cleared here so that later writes in this test are not refused.
        RefusedWrites.refused = false;
        assertEquals("denied", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("P", status("m0"));
        assertEquals(1L, unread());

        // With FailingQuery.failing set, the bulk actions must also leave m0 at P, m1 in place and
        // the counter at 1.
        FailingQuery.failing = true;
        menu(rv, 0, R.id.menu_mark_read_all_id);
        menu(rv, 0, R.id.menu_delete_all_id);
        assertEquals("P", status("m0"));
        assertTrue(read("profiles/" + ME + "/messages/m1").exists());
        assertEquals(1L, unread());
    }

    @Test
    public void readingAMessageWhileTheProfileCannotBeReadKeepsTheCounterAndDoesNotCrash() {
        signedIn();
        doc("profiles/" + ME).update("messages", 1);
        message("m0", 0, 11, "P", null);
        RecyclerView rv = inbox();

        // With OfflineDocument.offline set, the tap still opens the accounts screen and marks the
        // message R, but the counter stays at 1.
        OfflineDocument.offline = true;
        opened(tap(rv, 0), "accounts.AccountsActivity");
        OfflineDocument.offline = false;
        assertEquals("R", status("m0"));
        assertEquals(1L, unread());
    }

    private NotificationActivity notification(String id) {
        // The extras carry fallback text, and id names the Notifications document to read.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("mTitle", "Water cut").putExtra("mMessage", "From 9 to 11").putExtra("mFrom", "adm1").putExtra("id", id);
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theNotificationViewShowsTheStoredNoticeAndOpensItsPdf() {
        // The stored document's title and message replace the extras, and the from line shows the
        // administration string instead of adm1. A type_file of pdf keeps the image hidden.
        put("Notifications/N1", "title", "Water cut on Monday", "message", "From 9 to 11 in tower A",
                "file_url", "https://example.com/n1.pdf", "type_file", "pdf");
        NotificationActivity a = notification("N1");
        assertEquals("Water cut on Monday", text(a, R.id.mTitle));
        assertEquals("From 9 to 11 in tower A", text(a, R.id.mMessage));
        assertEquals(a.getString(R.string.administration), text(a, R.id.mFrom));
        assertEquals(View.GONE, a.findViewById(R.id.mImage).getVisibility());

        a.findViewById(R.id.btnPdf).performClick();
        Intent pdf = nextStarted();
        // The PDF button starts ACTION_VIEW on the file URL, typed application/pdf.
        assertEquals(Intent.ACTION_VIEW + " application/pdf https://example.com/n1.pdf", pdf.getAction() + " " + pdf.getType() + " " + pdf.getDataString());
    }

    @Test
    public void anImageNoticeShowsTheImageAndAMissingOneKeepsTheExtras() {
        // A jpg type_file shows the image and hides the PDF button.
        put("Notifications/N2", "title", "New gym", "message", "Open", "file_url", "https://example.com/gym.jpg", "type_file", "jpg");
        NotificationActivity image = notification("N2");
        assertEquals(View.VISIBLE, image.findViewById(R.id.mImage).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.btnPdf).getVisibility());

        // For an id with no document, the extras' title and message stay, and both the image and
        // the button are hidden.
        NotificationActivity missing = notification("nope");
        assertEquals("Water cut", text(missing, R.id.mTitle));
        assertEquals("From 9 to 11", text(missing, R.id.mMessage));
        assertEquals(View.GONE, missing.findViewById(R.id.mImage).getVisibility());
        assertEquals(View.GONE, missing.findViewById(R.id.btnPdf).getVisibility());
    }

    private static Notification[] push(RemoteMessage message) {
        // Creates the service and delivers the message, then collects every notification it posted
        // and cancels them all, so the next push starts from none.
        Robolectric.buildService(AppFirebaseMessageService.class).create().get().onMessageReceived(message);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] posted = shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
        nm.cancelAll();
        return posted;
    }

    private static String shown(Notification n) {
        // Title and text joined by " | "; a missing part prints as null.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void aPushOfANewsPostsItsLocalizedNotificationThatOpensTheInbox() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A data message whose title is "2" is posted with the news title string, and its body is
        // followed by a space and the news message string.
        Notification[] posted = push(new RemoteMessage(Map.of("title", "2", "body", "Pool closed, today"), null, null));
        assertEquals(1, posted.length);
        assertEquals(ctx.getString(R.string.push_news_title) + " | Pool closed, today " + ctx.getString(R.string.push_news_message), shown(posted[0]));
        // The notification cancels itself when tapped, and its content intent opens the inbox.
        assertTrue((posted[0].flags & Notification.FLAG_AUTO_CANCEL) != 0);
        opened(shadowOf(posted[0].contentIntent).getSavedIntent(), "message.MessageActivity");
    }

    @Test
    public void theNotificationPartAndAnUnknownTypePostTheirTextButNothingWhilePushIsOff() {
        // A notification part on its own is posted with its own title and text.
        assertEquals("Assembly | Tomorrow at 7", shown(push(new RemoteMessage(null, "Assembly", "Tomorrow at 7"))[0]));
        // An unrecognized data title gives an empty title, and the body gets a trailing space.
        assertEquals(" | Hi ", shown(push(new RemoteMessage(Map.of("title", "promo", "body", "Hi"), null, null))[0]));

        // With receive_push_notifications off in the app's preferences, even a message with both
        // parts posts nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("receive_push_notifications", false).commit();
        assertEquals(0, push(new RemoteMessage(Map.of("title", "2", "body", "Pool"), "News", "Pool")).length);
    }
}
