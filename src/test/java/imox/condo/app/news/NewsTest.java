/*
 * Exercises NewsActivity and the polls inside news. It covers newest-first order, a PDF attachment
 * (type 2) opening as a PDF view and an image (type 1) opening in WebViewActivity, and opening one
 * item named by the intent's "news" extra. It also covers voting, failure alerts, pull-to-refresh
 * on a long list, and rebinding a recycled row. poll() seeds or overwrites record v1, and the vote
 * tests read it back with read() to check the stored voters and counts.
 */
package imox.condo.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import imox.condo.app.AppTest;
import imox.condo.app.R;
import imox.condo.app.other.WebViewActivity;

/** News (J23) and its poll (J24). */
public class NewsTest extends AppTest {

    /**
     * Starts the screen with the given intent and idles so the list is loaded before assertions.
     */
    private NewsActivity start(Intent intent) {
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Null for a position not laid out, so only on-screen rows are asked for.
     */
    private static View row(NewsActivity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.incidentList)).findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Returns each view's visibility in the order of ids, so one assertEquals checks several views
     * at once.
     */
    private static List<Integer> shown(View row, int... ids) {
        return java.util.Arrays.stream(ids).mapToObj(id -> row.findViewById(id).getVisibility()).collect(java.util.stream.Collectors.toList());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newsNewestFirstPictureAndPdfOpen() {
        signedIn();
        put("RealEstates/re1/News/n1", "id", "n1", "title", "Pool closed", "description", "plain", "description_web", "<b>Pool</b> closed",
                "issue_date", new Date(1000), "pictures", List.of(Map.of("url", "file:///tmp/pool.png", "type", 1)));
        put("RealEstates/re1/News/n2", "id", "n2", "title", "Budget", "description", "The budget",
                "issue_date", new Date(2000), "pictures", List.of(Map.of("url", "https://x.test/budget.pdf", "type", 2)));
        // Issue dates 1000 and 2000 ms put "Budget" (n2) at row 0 and "Pool closed" (n1) at row 1.
        NewsActivity a = start(new Intent());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.incidentList)).getAdapter().getItemCount());
        assertEquals("Budget", text(row(a, 0), R.id.titleId));
        assertEquals("The budget", text(row(a, 0), R.id.descriptionId));
        // n1's description view must read "Pool closed", the description_web HTML with its tags
        // rendered, not the plain "plain".
        assertEquals("Pool closed", text(row(a, 1), R.id.descriptionId));
        row(a, 0).findViewById(R.id.btn_pdf).performClick();
        Intent pdf = nextStarted();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("https://x.test/budget.pdf", pdf.getDataString());
        row(a, 1).findViewById(R.id.imageId).performClick();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("file:///tmp/pool.png", web.getStringExtra("url"));
        // The web screen gets the image URL and the news screen's title as extras.
        assertEquals(a.getString(R.string.news_activity_title), web.getStringExtra("title"));

        a = start(new Intent().putExtra("news", "n1")); // as a news message opens it
        // With the extra naming n1, only that news is listed.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.incidentList)).getAdapter().getItemCount());
        assertEquals("Pool closed", text(row(a, 0), R.id.titleId));
    }

    /**
     * Overwrites v1 with a poll due one day ahead (now + 86,400,000 ms): White has 0 votes, Blue
     * 2, and voters lists the profiles that have already voted.
     */
    private void poll(List<String> voters) {
        put("RealEstates/re1/News/v1", "id", "v1", "title", "Paint", "description", "Colour?", "issue_date", new Date(), "votacion", true,
                "pictures", List.of(Map.of("url", "file:///tmp/wall.png", "type", 1)), "cuestionario", List.of(Map.of("pregunta", "Which colour?", "vencimiento", new Date(System.currentTimeMillis() + 86_400_000L),
                        "profiles", voters, "respuesta", List.of(Map.of("respuesta", "White", "votos", 0), Map.of("respuesta", "Blue", "votos", 2)))));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void voteOnceThenSeeResults() {
        signedIn();
        poll(List.of("p9"));
        NewsActivity a = start(new Intent());
        View row = row(a, 0);
        assertEquals("Which colour?", text(row, R.id.questionId));
        // The deadline is 24 hours ahead minus the time already elapsed, so the remaining time
        // must start at 23 hours.
        assertTrue(text(row, R.id.end_date_vote_id).startsWith("Voting closes in: 23 hours "));
        RecyclerView answers = row.findViewById(R.id.answersId);
        // Tapping answer 0 (White) only selects it; nothing is stored until btn_Vote.
        answers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        poll(List.of("p9", "p8")); // another resident votes meanwhile
        // The record changed after loading, yet the stored voters must end as p9, p8, ME, so the
        // vote is applied to the current record and not to the copy loaded at start.
        row.findViewById(R.id.btn_Vote).performClick();
        idle();
        Map<String, Object> q = ((List<Map<String, Object>>) read("RealEstates/re1/News/v1").get("cuestionario")).get(0);
        assertEquals(List.of("p9", "p8", ME), q.get("profiles"));
        // White's count goes from 0 to 1.
        assertEquals(1L, ((Number) ((List<Map<String, Object>>) q.get("respuesta")).get(0).get("votos")).longValue());
        // Row 0 is fetched again after the vote instead of reusing the earlier view.
        row = row(a, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.votedId).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_Vote).getVisibility());
        ProgressBar bar = ((RecyclerView) row.findViewById(R.id.answersId)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.voteIndicaterBar);
        // The bar's max is the total of votes, 1 for White plus 2 for Blue = 3, and White's
        // progress is its 1 vote.
        assertEquals(3, bar.getMax());
        assertEquals(1, bar.getProgress());
    }

    @Test
    public void voteWithoutAnswerAsksForOne() {
        signedIn();
        // No voters and no answer picked, so Vote must ask for an answer.
        poll(List.of());
        NewsActivity a = start(new Intent());
        row(a, 0).findViewById(R.id.btn_Vote).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.select_answer), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Nothing was stored: the voter list is still empty.
        assertTrue(((List<?>) ((List<Map<String, Object>>) read("RealEstates/re1/News/v1").get("cuestionario")).get(0).get("profiles")).isEmpty());
    }

    /** A failed condo list or page load shows its error and stops the pull spinner. */
    @Test
    public void failedLoadsAreShown() throws Exception {
        signedIn();
        // The first screen's load fails and must show "denied"; that dialog is dismissed so the
        // later check, which requires a showing dialog, cannot pass on it.
        FailingQuery.failing = true;
        start(new Intent());
        assertEquals("denied", alert());
        ShadowDialog.getLatestDialog().dismiss();
        FailingQuery.failing = false;
        SwipeRefreshLayout swipe = start(new Intent()).findViewById(R.id.swipeRefreshLayout);
        // Failure is switched on only after this screen has loaded, so only the refresh's load
        // fails.
        FailingQuery.failing = true;
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertEquals("denied", alert());
    }

    /** News without attachments on a list longer than a page still end the pull. */
    @Test
    public void pullToRefreshStopsOnALongListWithoutPictures() throws Exception {
        signedIn();
        // 30 news with empty picture lists, dated 0 to 29 ms.
        for (int i = 0; i < 30; i++) put("RealEstates/re1/News/n" + i, "id", "n" + i, "title", "News " + i, "issue_date", new Date(i), "pictures", List.of());
        SwipeRefreshLayout swipe = start(new Intent()).findViewById(R.id.swipeRefreshLayout);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Requires the dialog still showing, so a dismissed earlier alert does not count.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** A row recycled for other news shows that news' attachment and vote state, not the last one's. */
    @Test
    public void recycledRowShowsItsOwnNews() {
        signedIn();
        poll(List.of());
        // v2 is dated a minute ahead so it is row 0; it has a PDF attachment, ME already among its
        // voters, and its deadline at seed time.
        put("RealEstates/re1/News/v2", "id", "v2", "title", "Budget", "issue_date", new Date(System.currentTimeMillis() + 60_000), "votacion", true,
                "pictures", List.of(Map.of("url", "https://x.test/budget.pdf", "type", 2)),
                "cuestionario", List.of(Map.of("pregunta", "Approve?", "vencimiento", new Date(), "profiles", List.of(ME),
                        "respuesta", List.of(Map.of("respuesta", "Yes", "votos", 1)))));
        NewsActivity a = start(new Intent());
        RecyclerView list = a.findViewById(R.id.incidentList);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is v2, so the PDF button shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_pdf).getVisibility());
        // Rebinding the same holder to position 1 (v1, "Paint": image, not yet voted) must hide
        // the PDF button and voted mark and show the vote button and image.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
        assertEquals("Paint", text(row, R.id.titleId));
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), shown(row, R.id.btn_pdf, R.id.votedId, R.id.btn_Vote, R.id.imageId));
        // Bound back to v2, the image and progress bar left from v1 must be GONE again.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 0);
        assertEquals(List.of(View.GONE, View.GONE), shown(row, R.id.imageId, R.id.progressBar));
    }
}
