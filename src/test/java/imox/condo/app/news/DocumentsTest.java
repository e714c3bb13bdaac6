/*
 * Drives PoliticsActivity (community documents) and AccountsActivity (statements) with
 * Robolectric. Records are seeded with issue dates, and the tests check newest-first order, PDF
 * view intents, switching condo through the picker dialog, the empty state, and pull-to-refresh on
 * a list longer than one page. They also check failure alerts and the offline retry dialog. The
 * private helpers share one pattern: start builds and settles a screen, row and title read a list
 * holder by adapter position, pick chooses a condo, and alert reads the latest dialog's message.
 */
package imox.condo.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import imox.condo.app.AppTest;
import imox.condo.app.R;
import imox.condo.app.accounts.AccountsActivity;
import imox.condo.app.politics.PoliticsActivity;

/** Community documents (J25) and account statements (J26). */
public class DocumentsTest extends AppTest {

    /**
     * Builds the activity through setup with an empty intent, then idles so its first load has
     * landed before the caller asserts.
     */
    private <A extends Activity> A start(Class<A> screen) {
        A a = Robolectric.buildActivity(screen, new Intent()).setup().get();
        idle();
        return a;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position not laid out, so callers only ask
     * for rows on screen; a null would throw here.
     */
    private static View row(Activity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.mainList)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String title(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.titleId)).getText().toString();
    }

    /**
     * Shared by documents and statements: the next started intent must VIEW the URL typed
     * application/pdf, with the document name as EXTRA_TITLE.
     */
    private static void assertOpensPdf(String url, String name) {
        Intent pdf = nextStarted();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(url, pdf.getDataString());
        assertEquals(name, pdf.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void documentsNewestFirstOpenAsPdf() {
        signedIn();
        // Issue dates of 1000 and 2000 ms make d2 newer, so d2 ("Minutes") must be row 0 even
        // though it is seeded second.
        put("RealEstates/re1/Documents/d1", "name", "Rules", "description", "House rules", "url", "https://x.test/rules.pdf", "issue_date", new Date(1000));
        put("RealEstates/re1/Documents/d2", "name", "Minutes", "description", "Assembly", "url", "https://x.test/minutes.pdf", "issue_date", new Date(2000));
        PoliticsActivity a = start(PoliticsActivity.class);
        assertEquals("Minutes", title(a, 0));
        assertEquals("Assembly", ((TextView) row(a, 0).findViewById(R.id.descriptionId)).getText().toString());
        assertEquals("Rules", title(a, 1));
        row(a, 1).performClick();
        assertOpensPdf("https://x.test/rules.pdf", "Rules");
    }

    @Test
    public void pickingAnotherCondoListsItsDocumentsOrShowsEmpty() {
        signedIn();
        FailingQuery.failing = true;
        // This first screen's load fails and shows "denied"; the flag is cleared before the second
        // screen so that one loads normally.
        start(PoliticsActivity.class);
        assertEquals("denied", alert());
        FailingQuery.failing = false;
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "real_estate", "re2", "real_estate_name", "Oak Court");
        // Only re1 has a document; c2's community re2 has none, so picking c2 must empty the list.
        put("RealEstates/re1/Documents/d1", "name", "Rules", "url", "https://x.test/rules.pdf", "issue_date", new Date());
        PoliticsActivity a = start(PoliticsActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.headerId).getVisibility());
        assertEquals("Rules", title(a, 0));
        a.findViewById(R.id.condoId).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is c2, the condo added above.
        picker.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.mainList)).getAdapter().getItemCount());
        // With the adapter at 0 items, the empty-state view must be visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptytId).getVisibility());
    }

    /** S-c1: FINISHED comes only after an empty page, so with more than one page only LOADED can stop the spinner and hide the empty state. */
    @Test
    public void pullToRefreshStopsOnALongList() throws Exception {
        signedIn();
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "real_estate", "re2", "real_estate_name", "Oak Court");
        // Issue dates 0 to 39 ms make "Doc 39" the newest, so it must be row 0 after a refresh; 40
        // items give more than one page.
        for (int i = 0; i < 40; i++) put("RealEstates/re1/Documents/d" + i, "name", "Doc " + i, "url", "u", "issue_date", new Date(i));
        PoliticsActivity a = start(PoliticsActivity.class);
        // Showing the empty condo first makes the empty state visible, so the GONE check after
        // switching back proves the long list's load hides it.
        pick(a, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptytId).getVisibility());
        pick(a, 0);
        assertEquals(View.GONE, a.findViewById(R.id.emptytId).getVisibility());
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefreshLayout);
        // After a pull the spinner must stop even though further pages remain.
        pull(swipe);
        assertEquals("Doc 39", title(a, 0));
        assertFalse(swipe.isRefreshing());
        FailingQuery.failing = true; // a failed load is shown, and pulling again retries it
        pull(swipe);
        // The spinner also stops when the load fails, and the failure shows its alert.
        assertFalse(swipe.isRefreshing());
        assertEquals("denied", alert());
        FailingQuery.failing = false;
        // With the flag cleared, the same pull retries and row 0 is again the newest document.
        pull(swipe);
        assertEquals("Doc 39", title(a, 0));
    }

    /**
     * Opens the condo picker, clicks the given position (used as both position and id), then idles
     * so that condo's list loads.
     */
    private static void pick(Activity a, int condo) {
        a.findViewById(R.id.condoId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, condo, condo);
        idle();
    }

    /**
     * Message text of the most recently created dialog.
     */
    private static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void accountStatementsOfflineThenRetryOpenAsPdf() {
        signedIn();
        // Keeps the current network info so it can be restored after simulating no network.
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the screen show the communication error dialog instead of
        // loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        AccountsActivity a = start(AccountsActivity.class);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.comunication_error_message), ((TextView) offline.findViewById(android.R.id.message)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The statement is seeded only after the offline dialog, so it can appear only if the
        // positive button retries the load.
        put("RealEstates/re1/Accounts/a1", "name", "May 2024", "description", "Statement", "url", "https://x.test/may.pdf", "issue_date", new Date());
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("May 2024", title(a, 0));
        row(a, 0).performClick();
        assertOpensPdf("https://x.test/may.pdf", "May 2024");
    }
}
