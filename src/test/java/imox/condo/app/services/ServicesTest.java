/*
 * Robolectric tests that drive the services hub, the request lists, the payment-proof form, water
 * readings, the service directory, pending charges and the credit-card screens through their views
 * and menus. Each test then checks what a screen shows, which intent it starts and what lands in
 * the store. Most tests call signedIn first, seed documents with put and open screens with start.
 * A screen that a tap would launch is started by the test from the captured intent, and its result
 * is handed back with receiveResult. ME, db, put, read, idle and nextStarted come from AppTest.
 */
package imox.condo.app.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.*;
import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import imox.condo.app.*;
import imox.condo.app.creditcard.*;
import imox.condo.app.entity.Condo;
import imox.condo.app.global.Global;
import imox.condo.app.toPay.ToPayActivity;
import imox.condo.app.waterControl.*;

/** Services and payments (J28-J36) as a user runs them. */
public class ServicesTest extends AppTest {
    /**
     * Read once when the class loads. Every expected year below is written relative to it, and the
     * tests expect value 1 on a year picker to be saved as YEAR - 1.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Used as an image URL so that picture loads end in their error path without any network, and
     * so that stored URLs can be compared verbatim.
     */
    private static final String NO_SERVER = "http://127.0.0.1:1/"; // refuses every connection
    /**
     * The expected target of each of the five hub rows, in list order. Rows 0 and 2 open the same
     * list screen and differ only by the type extra, 1 and 3, which the first test checks.
     */
    private static final List<Class<? extends Activity>> HUB_ROWS = List.of(ServiceRequestListActivity.class,
            UploadPaymentProof.class, ServiceRequestListActivity.class, ToPayActivity.class, WaterControlListActivity.class);

    @Test
    public void hubOpensEachRowWithThePickedCondo() {
        signedIn();
        secondCondo();
        var hub = start(ServicesActivity.class, null);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.headerId).getVisibility());
        hub.findViewById(R.id.condoId).performClick();
        // Position 1 of the picker list is expected to be the c2 that secondCondo added, after c1.
        dialog().getListView().performItemClick(null, 1, 1);
        for (int i = 0; i < 5; i++) {
            Intent next = tapRow(hub, i);
            assertEquals(HUB_ROWS.get(i).getName(), next.getComponent().getClassName());
            // A row that passes no type extra also reads as 0, because 0 is the default given to
            // getIntExtra.
            assertEquals(new int[]{1, 0, 3, 0, 0}[i], next.getIntExtra("type", 0));
            Object condo = next.getExtras().get("condo");
            // Some screens receive the whole Condo as a Serializable and others only its id
            // string; the ternary accepts either, and both must equal c2.
            assertEquals("c2", condo instanceof Condo ? ((Condo) condo).getCondoId() : condo);
        }
    }

    /** Each screen shows why a refused read left it empty; the hub's service types fail with it. */
    @Test
    public void aRefusedReadIsShownOnEachScreen() {
        signedIn();
        var hub = start(ServicesActivity.class, null);
        // Turned on only after the hub has started, so the hub's own startup reads run normally.
        // getServiceTypes is then called directly, and its Task must end with a
        // FirebaseFirestoreException once idled.
        FailingQuery.failing = true;
        var types = hub.getServiceTypes();
        idle();
        assertTrue(types.getException() instanceof FirebaseFirestoreException);
        for (Class<? extends Activity> screen : List.of(ToPayActivity.class, ServicesActivity.class, RequestAccountDialog.class, UploadPaymentProof.class)) {
            start(screen, new Intent(app(), screen));
            // The simple class name is the assertion message, so a failure names the screen that
            // did not show denied. Each screen is started with a bare intent that carries no
            // condo.
            assertEquals(screen.getSimpleName(), "denied", text(dialog().findViewById(android.R.id.message)));
        }
    }

    @Test
    public void statementRequestIsWrittenAndASolvedOneOpensItsPdf() {
        signedIn();
        // Of the three seeded tickets, only t0 is both ME's and of type EST, so the type-1 list
        // must show exactly one row. t1 belongs to p2 and t2 is a CON ticket.
        put("Tickets/t0", "profile_id", ME, "ticket_type", "EST", "month", 3, "year", 2023, "created_on", new Date(),
                "file_url", "https://x.org/s.pdf");
        put("Tickets/t1", "profile_id", "p2", "ticket_type", "EST", "created_on", new Date());
        put("Tickets/t2", "profile_id", ME, "ticket_type", "CON", "created_on", new Date());
        var list = start(ServiceRequestListActivity.class, withCondo(ServiceRequestListActivity.class, "c1").putExtra("type", 1));
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.requestListId)).getAdapter().getItemCount());
        View row = row(list.findViewById(R.id.requestListId), 0);
        // The row title is built from the ticket's month and year: month 3 and year 2023 give
        // Account statement 3 - 2023.
        assertEquals("Account statement 3 - 2023", text(row.findViewById(R.id.typeId)));
        // t0 has a file_url, so tapping it must start a viewer intent for that PDF.
        row.performClick();
        Intent pdf = nextStarted();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("https://x.org/s.pdf", pdf.getDataString());

        list.findViewById(R.id.addService).performClick();
        // Robolectric records an activity started for result but does not launch it, so the test
        // takes request code 412 and the intent, and starts the form itself.
        var form = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(412, form.requestCode);
        var d = start(RequestAccountDialog.class, form.intent);
        spin(d.findViewById(R.id.yearId), 1);
        // Month value 0 must be saved as month 1, and year value 1 as YEAR - 1.
        spin(d.findViewById(R.id.monthId), 0);
        save(d);
        assertTrue(d.isFinishing());
        // The seeded t0 has no origin field, so newTicket finds only the EST ticket the form
        // wrote.
        DocumentSnapshot t = newTicket("EST");
        assertEquals(1L, t.get("month"));
        assertEquals(YEAR - 1L, t.get("year"));
        // One concatenated string shows every field in a single failure. status must be absent or
        // null on the saved ticket.
        assertEquals("c1 Tower A 101 re1 " + ME + " null", t.get("condo_id") + " " + t.get("condo_name") + " "
                + t.get("real_estate_id") + " " + t.get("profile_id") + " " + t.get("status"));
    }

    @Test
    public void aFutureMonthOfThisYearIsRefused() {
        signedIn();
        var d = start(RequestAccountDialog.class, withCondo(RequestAccountDialog.class, "c1"));
        spin(d.findViewById(R.id.monthId), 11);
        save(d);
        // Calendar.MONTH counts from 0, so picker value 11 is December and future is true from
        // January to November. In March, for example, MONTH is 2, so future is true and the save
        // must be refused with no ticket written. In December the request is accepted and one
        // ticket is written.
        boolean future = Calendar.getInstance().get(Calendar.MONTH) < 11; // December is, but in December
        assertEquals(future, !d.isFinishing());
        assertEquals(future ? 0 : 1, db.collection("Tickets").get().getResult().size());
    }

    @Test
    public void solvencyRequestAsksThenWritesAConTicketListedUnsolved() {
        signedIn();
        // Type 3 is the solvency list; its add button asks for confirmation in a dialog before
        // anything is written.
        var list = start(ServiceRequestListActivity.class, withCondo(ServiceRequestListActivity.class, "c1").putExtra("type", 3));
        list.findViewById(R.id.addService).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming must write the CON ticket and show a Saved dialog, whose positive button is
        // pressed next to close it.
        assertEquals("Saved", text(dialog().findViewById(R.id.alertTitle)));
        assertEquals("c1", newTicket("CON").get("condo_id"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View row = row(list.findViewById(R.id.requestListId), 0);
        assertEquals("Solvency certificate", text(row.findViewById(R.id.typeId)));
        // The new ticket has no file_url, so tapping its row must only show the No Solved toast.
        row.performClick();
        assertEquals("No Solved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentProofNeedsImageAndTextThenUploadsAndWritesPagForTheHubsCondo() throws Exception {
        signedIn();
        secondCondo();
        var p = start(UploadPaymentProof.class, withCondo(UploadPaymentProof.class, "c2"));
        // Saving the empty form must put errors on both the image button and the description.
        save(p);
        assertNotNull(error(p.findViewById(R.id.button_id)));
        assertNotNull(error(p.findViewById(R.id.description_id)));
        fillProof(p);
        save(p);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        DocumentSnapshot t = newTicket("PAG");
        // A proof's condo_name is expected to be c2's number_id, B-202, not its description. year
        // is the YEAR - 1 that fillProof picked.
        assertEquals("c2 B-202 Transfer " + (YEAR - 1), t.get("condo_id") + " " + t.get("condo_name") + " " + t.get("description") + " " + t.get("year"));
        // The stored image URL is parsed as a URI whose path must name an existing local file
        // inside a payment_proof_images folder.
        File stored = new File(Uri.parse((String) t.get("image")).getPath());
        assertTrue(stored.isFile());
        assertEquals("payment_proof_images", stored.getParentFile().getName());
    }

    @Test
    public void aLostDownloadUrlShowsTheErrorAndClosesTheSpinner() throws Exception {
        signedIn();
        var p = start(UploadPaymentProof.class, withCondo(UploadPaymentProof.class, "c1"));
        fillProof(p);
        // The menu item is clicked without idling, so queued main-thread steps of the save have
        // not run yet when the files are removed below.
        shadowOf(p).clickMenuItem(R.id.action_save);
        // Uploaded, then gone before its URL is asked for.
        String dir = FirebaseStorage.getInstance().getReference().child("payment_proof_images").toString();
        // The folder is found from the storage reference's string form, read as a URI path.
        // Emptying it makes the later download-URL lookup fail, and dialog() then idles so that
        // the failure reaches the screen.
        for (File f : new File(Uri.parse(dir).getPath()).listFiles()) f.delete();
        assertEquals("Error", text(dialog().findViewById(R.id.alertTitle)));
        assertNoSpinner();
        assertFalse(p.isFinishing());
    }

    /** A cleared condo picker stops the save with a note on the picker, before anything is sent. */
    @Test
    public void aClearedCondoPickerStopsTheSave() throws Exception {
        signedIn();
        secondCondo();
        var d = start(RequestAccountDialog.class, withCondo(RequestAccountDialog.class, "c1"));
        var p = start(UploadPaymentProof.class, withCondo(UploadPaymentProof.class, "c1"));
        // The proof gets an image and a description, so only the missing condo can block its save.
        fillProof(p);
        for (Activity a : List.of(d, p)) {
            a.findViewById(R.id.condoId).performClick();
            // The picker dialog's neutral button clears the chosen condo in both forms; idling
            // lets the cleared state reach the view before the save.
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            save(a);
            assertNotNull(error(a.findViewById(R.id.condoId)));
            assertFalse(a.isFinishing());
        }
        assertNoSpinner();
        // No progress dialog may be left open, and the empty Tickets collection shows that neither
        // form wrote anything.
        assertEquals(0, db.collection("Tickets").get().getResult().size());
    }

    /** Editing a proof keeps its stored image, period and condo; a proof that never loaded is not saved. */
    @Test
    public void editingAProofKeepsWhatWasNotChanged() throws Exception {
        signedIn();
        secondCondo();
        // proofId names a ticket that was never seeded, so the form has nothing to edit.
        var lost = start(UploadPaymentProof.class, new Intent(app(), UploadPaymentProof.class).putExtra("proofId", "gone"));
        fillProof(lost);
        save(lost);
        // The save must show the edit_incident_error message, and it must neither close the form
        // nor create the missing document.
        assertEquals(lost.getString(R.string.edit_incident_error), text(dialog().findViewById(android.R.id.message)));
        assertNoSpinner();
        assertFalse(lost.isFinishing() || read("Tickets/gone").exists());

        // The seeded image points at NO_SERVER, and the test never picks a new image, so the save
        // must reuse that URL.
        put("Tickets/pp", "id", "pp", "ticket_type", "PAG", "description", "Old", "image", NO_SERVER + "proof.png", "year", YEAR - 2, "month", 3, "condo_id", "c2");
        var p = start(UploadPaymentProof.class, new Intent(app(), UploadPaymentProof.class).putExtra("proofId", "pp"));
        ((EditText) p.findViewById(R.id.description_id)).setText("New");
        save(p);
        assertTrue(p.isFinishing());
        DocumentSnapshot t = read("Tickets/pp");
        // Only the description changed; image, year YEAR - 2, month 3 and condo c2 must come back
        // exactly as seeded.
        assertEquals("New " + NO_SERVER + "proof.png " + (YEAR - 2) + " 3 c2", t.get("description") + " " + t.get("image") + " "
                + t.get("year") + " " + t.get("month") + " " + t.get("condo_id"));
    }

    @Test
    public void aClearedHubPickerOpensEveryScreenWithoutACondo() {
        signedIn();
        secondCondo();
        // One pending charge on c1 gives the payment screen something to list when it is opened
        // without a chosen condo.
        charge("x1", "c1", 1, 10.0, "$");
        var hub = start(ServicesActivity.class, null);
        hub.findViewById(R.id.condoId).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        for (int i = 0; i < 5; i++) {
            Activity a = start(HUB_ROWS.get(i), tapRow(hub, i));
            // Rows 0 and 2, the request lists, must hide their add button. The proof form must
            // preselect the Tower A 101 - Palm Residences entry, and the payment list must still
            // show two items for the single c1 charge.
            if (i == 0 || i == 2) assertEquals(View.GONE, a.findViewById(R.id.addService).getVisibility());
            if (i == 1) assertEquals("Tower A 101 - Palm Residences", text(a.findViewById(R.id.condoId)));
            if (i == 3) assertEquals(2, ((RecyclerView) a.findViewById(R.id.toPayList)).getAdapter().getItemCount());
        }
    }

    @Test
    public void waterReadingsFollowTheMonthArrowsAndOpenReadOnly() {
        signedIn();
        Calendar last = Calendar.getInstance();
        // Calendar.add rolls the year back in January, so the seed takes both month and year from
        // last. Month is stored 1-based: in January, last is December of the previous year and is
        // stored as month 12.
        last.add(Calendar.MONTH, -1);
        put("waterReadingControl/w1", "real_estate", "re1", "profileId", ME, "month", last.get(Calendar.MONTH) + 1,
                "year", last.get(Calendar.YEAR), "newRead", 135.5, "invoice_status", 0);
        var list = start(WaterControlListActivity.class, withCondo(WaterControlListActivity.class, "c1"));
        RecyclerView rv = list.findViewById(R.id.waterList);
        assertEquals(0, rv.getAdapter().getItemCount());
        list.findViewById(R.id.before).performClick();
        // After the back arrow, the labels must read last month's full name in the default locale,
        // then its year.
        assertEquals(last.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + last.get(Calendar.YEAR),
                text(list.findViewById(R.id.month)) + text(list.findViewById(R.id.year)));
        row(rv, 0).performClick();
        var open = shadowOf(list).getNextStartedActivityForResult();
        // A tapped reading opens for result with request code 201, and the test starts that screen
        // from the recorded intent.
        assertEquals(201, open.requestCode);
        var one = start(WaterControlActivity.class, open.intent);
        assertEquals("135.5", text(one.findViewById(R.id.newReadId)));
        assertFalse(one.findViewById(R.id.newReadId).isEnabled());
        // Both the reading field and the condo field must be disabled, so the opened reading
        // cannot be edited.
        assertFalse(one.findViewById(R.id.condoId).isEnabled());
    }

    @Test
    public void serviceDirectoryListsOneTypeAndDials() {
        signedIn();
        put("RealEstates/re1/Services/s1", "name", "Plumber Joe", "service_type", 2, "phone_number", "50255512345");
        // Only s1 has service_type 2, which matches the serviceTypeId extra, so s2 must be left
        // out.
        put("RealEstates/re1/Services/s2", "name", "Gardener", "service_type", 1);
        var dir = start(ServiceDetailActivity.class, new Intent(app(), ServiceDetailActivity.class)
                .putExtra("realEstateId", "re1").putExtra("serviceTypeId", 2));
        RecyclerView rv = dir.findViewById(R.id.listId);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Plumber Joe", text(row(rv, 0).findViewById(R.id.titleId)));
        row(rv, 0).findViewById(R.id.phoneId).performClick();
        // The dial intent must put tel:+ before the stored digits.
        assertEquals("tel:+50255512345", nextStarted().getDataString());
    }

    /** A picture not cached yet comes from the network, so the spinner stops; a recycled row drops it. */
    @Test
    public void uncachedPicturesStopTheSpinnerAndRecycledRowsDropThem() throws Exception {
        signedIn();
        // Joe's picture points at NO_SERVER, so its load fails and the row's progress bar must end
        // as GONE; Ann has no picture.
        put("RealEstates/re1/Services/s1", "name", "Joe", "service_type", 2, "picture", NO_SERVER + "service.png");
        put("RealEstates/re1/Services/s2", "name", "Ann", "service_type", 2);
        RecyclerView rv = start(ServiceDetailActivity.class, new Intent(app(), ServiceDetailActivity.class)
                .putExtra("realEstateId", "re1").putExtra("serviceTypeId", 2)).findViewById(R.id.listId);
        View item = row(rv, 0);
        awaitGone(item.findViewById(R.id.progressBar));
        // Rebinding row 0's holder to position 1 mimics RecyclerView reusing the row for Ann, who
        // has no picture, so the image view must be hidden.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(item), 1);
        assertEquals(View.GONE, item.findViewById(R.id.imageId).getVisibility());

        Calendar now = Calendar.getInstance();
        // Dated this month, so the reading is listed without touching the arrows; its image also
        // fails at NO_SERVER.
        put("waterReadingControl/w1", "real_estate", "re1", "profileId", ME, "month", now.get(Calendar.MONTH) + 1,
                "year", now.get(Calendar.YEAR), "image", NO_SERVER + "water.png");
        var water = start(WaterControlListActivity.class, withCondo(WaterControlListActivity.class, "c1"));
        awaitGone(row(water.findViewById(R.id.waterList), 0).findViewById(R.id.progressBar));
    }

    @Test
    public void pendingChargesGroupSelectTotalAndTakeAChosenCard() {
        signedIn();
        charge("x1", "c1", 1, 100.0, "$");
        charge("x2", "c1", 2, 20.5, null); // no currency: counted as "$"
        charge("x3", "c2", 1, 9.0, "$");
        // x3 belongs to c2 and x4 has status 1, so neither may be listed for c1; charges seeded by
        // charge() carry status -1.
        put("toPay/x4", "profile", ME, "condo", "c1", "type", 1, "amount", 7.0, "status", 1);
        card("k1", "4111111111111111", true);
        var pay = start(ToPayActivity.class, new Intent(app(), ToPayActivity.class).putExtra("realEstate", "re1").putExtra("condo", "c1"));
        RecyclerView rv = pay.findViewById(R.id.toPayList);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Maintenance fee", text(row(rv, 0).findViewById(R.id.to_pay_header_id)));
        row(rv, 0).performClick();
        row(rv, 1).performClick();
        // After rows 0 and 1 are tapped, the subtotal must be 100.00. Select all then totals both
        // c1 charges, 100 + 20.5 = 120.50, shown with two decimals after the $ symbol.
        assertEquals("$ 100.00", text(row(rv, 3).findViewById(R.id.sub_total_id)));
        row(rv, 3).findViewById(R.id.select_all).performClick();
        assertEquals("$ 120.50", text(row(rv, 3).findViewById(R.id.total_id)));

        row(rv, 3).findViewById(R.id.select_card_id).performClick();
        var pick = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(523, pick.requestCode);
        var cards = start(CreditCardListActivity.class, pick.intent);
        // Tapping a card in this picker must finish the picker with a result instead of opening
        // the card's detail.
        row(cards.findViewById(R.id.credit_card_recycler_id), 0).findViewById(R.id.rowId).performClick();
        assertTrue(cards.isFinishing());
        // Robolectric does not pass results between separately built activities, so the picker's
        // result code and intent are handed to pay by hand.
        shadowOf(pay).receiveResult(pick.intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        // The card cell must show what Global.Companion.ofuscar returns for the number, not the
        // raw digits.
        assertEquals(Global.Companion.ofuscar("4111111111111111"), text(row(rv, 3).findViewById(R.id.card_number_id)));
    }

    @Test
    public void addingAMainCardChecksEachFieldThenMovesTheMainFlag() {
        signedIn();
        card("k1", "4111111111111111", true);
        var list = start(CreditCardListActivity.class, new Intent(app(), CreditCardListActivity.class).putExtra("Selected", true));
        list.findViewById(R.id.addCreditCard).performClick();
        var add = shadowOf(list).getNextStartedActivityForResult();
        // The add form is told through the mainCard extra that k1 is the main card now.
        assertEquals("k1", add.intent.getStringExtra("mainCard"));
        var detail = start(CreditCardDetailActivity.class, add.intent);
        // Every field is wrong here: a number that differs from k1's in its last digit, month 13,
        // last year, an empty cvv and country position 0. Each field must carry an error, and no
        // card may be added.
        fillCard(detail, "4111111111111112", "13", YEAR - 1, "", 0);
        save(detail);
        for (int id : new int[]{R.id.cardNumber_id, R.id.month_date_card_id, R.id.year_date_card_id, R.id.cvv_id})
            assertNotNull(error(detail.findViewById(id)));
        // A Spinner has no error of its own, so the error is read from its selected item's view.
        assertNotNull(error(((Spinner) detail.findViewById(R.id.country_id)).getSelectedView()));
        assertEquals(1, db.collection("creditCard").get().getResult().size());

        // Valid values this time; country position 2 is expected to be saved as Chile.
        fillCard(detail, "5555555555554444", "12", YEAR + 15, "123", 2);
        detail.findViewById(R.id.main_method_positive).performClick();
        detail.findViewById(R.id.recurrent_pay_positive).performClick();
        save(detail);
        assertTrue(detail.isFinishing());
        // Adding a new main card must clear mainMethod on k1, which leaves the new card as the
        // first match of the query below.
        assertEquals(false, read("creditCard/k1").get("mainMethod"));
        var added = db.collection("creditCard").whereEqualTo("mainMethod", true).get().getResult().getDocuments().get(0);
        assertEquals("5555555555554444 " + ME + " true Chile " + added.getId(), added.get("cardNumber") + " "
                + added.get("owner") + " " + added.get("recurrentPay") + " " + added.get("country") + " " + added.get("id"));
        // The cvv must not be stored on the new card, although the seeded cards carry one.
        assertNull(added.get("cvv"));
    }

    @Test
    public void unmarkingTheMainCardHandsTheFlagToThePickedOne() {
        signedIn();
        card("k1", "4111111111111111", true);
        card("k2", "5555555555554444", false);
        var list = start(CreditCardListActivity.class, null);
        // Started with no extras, the list opens the tapped card's detail for result instead of
        // finishing the way the picker does.
        row(list.findViewById(R.id.credit_card_recycler_id), 0).findViewById(R.id.rowId).performClick();
        var detail = start(CreditCardDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertEquals("4111111111111111", text(detail.findViewById(R.id.cardNumber_id)));
        detail.findViewById(R.id.main_method_negative).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.selectNewMainCard).getVisibility());
        detail.findViewById(R.id.mainCard).performClick();
        // Item 0 of the new-main-card list is expected to be k2, the only other card.
        dialog().getListView().performItemClick(null, 0, 0);
        ((EditText) detail.findViewById(R.id.cvv_id)).setText("123");
        // The cvv is filled first, because an empty cvv is an error, as the add test shows.
        save(detail);
        assertTrue(detail.isFinishing());
        assertEquals(false, read("creditCard/k1").get("mainMethod"));
        assertEquals(true, read("creditCard/k2").get("mainMethod"));
    }

    @Test
    public void swipingMyCardLeftDeletesIt() {
        signedIn();
        card("k1", "4111111111111111", true);
        var list = start(CreditCardListActivity.class, new Intent(app(), CreditCardListActivity.class).putExtra("Selected", true));
        RecyclerView rv = list.findViewById(R.id.credit_card_recycler_id);
        View item = row(rv, 0);
        // y is the vertical centre of row 0, and x sits 5 px inside the row's right edge, where
        // the swipe starts.
        float y = item.getTop() + item.getHeight() / 2f, x = item.getRight() - 5;
        // A down event at x, then ten moves 60 px apart that end 600 px to the left, then an up
        // event at 660 px. Each touch advances the clock 10 ms, so the gesture has a speed.
        for (int i = 0; i <= 11; i++) touch(rv, i == 0 ? MotionEvent.ACTION_DOWN : i < 11 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x - i * 60, y);
        // Two seconds let the swipe settle before the tap at the starting point that must delete
        // k1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, MotionEvent.ACTION_UP, x, y);
        idle();
        assertFalse(read("creditCard/k1").exists());
    }

    @Test
    public void aRefusedCardSaveShowsTheErrorAndClosesTheSpinner() throws Exception {
        signedIn();
        var detail = start(CreditCardDetailActivity.class, new Intent(app(), CreditCardDetailActivity.class).putExtra("mainCard", ""));
        fillCard(detail, "4111111111111111", "01", YEAR + 1, "123", 1);
        // FirebaseFirestore keeps its documents in the private map field docs. The test swaps that
        // map by reflection for an empty RefusingCards and restores it in finally, so the rest of
        // the test sees the original map.
        var docs = FirebaseFirestore.class.getDeclaredField("docs");
        docs.setAccessible(true);
        Object kept = docs.get(db);
        docs.set(db, new RefusingCards());
        try {
            save(detail);
        } finally {
            docs.set(db, kept);
        }
        // The refused write must appear as an Error saving data dialog, with the progress dialog
        // closed and the form still open.
        assertEquals("Error saving data", text(dialog().findViewById(android.R.id.message)));
        assertNoSpinner();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void recurrentPaymentAsksForAValidEmail() {
        // Runs without signedIn; only the email check is exercised.
        var rec = start(CreditCardRecurrentActivity.class, null);
        EditText email = rec.findViewById(R.id.emailId);
        email.setText("ana.example.com");
        save(rec);
        // An address with no @ must be refused with Invalid email on the field.
        assertEquals("Invalid email", error(email));
        email.setText("ana@example.com");
        save(rec);
        assertNull(error(email));
        // A valid address clears the error and shows a dialog; pressing noNowId must then close
        // the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        rec.findViewById(R.id.noNowId).performClick();
        assertTrue(rec.isFinishing());
    }

    // ---- helpers ----

    /** The store as a server that refuses writes to creditCard. */
    private static class RefusingCards extends TreeMap<String, Map<String, Object>> {
        @Override
        public Map<String, Object> put(String path, Map<String, Object> data) {
            // Any path under creditCard/ throws a PERMISSION_DENIED FirebaseFirestoreException
            // from put; other paths are stored as usual.
            if (path.startsWith("creditCard/")) RefusingCards.<RuntimeException>sneaky(
                    new FirebaseFirestoreException("denied", FirebaseFirestoreException.Code.PERMISSION_DENIED));
            return super.put(path, data);
        }

        /**
         * Throws any Throwable without a throws clause at the caller. E is inferred as
         * RuntimeException at the call, and because generics are erased the cast does nothing at
         * run time, so the original exception propagates unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void sneaky(Throwable t) throws E {
            throw (E) t;
        }
    }

    /**
     * Adds condo c2 to ME's profile in the same real estate, re1, so the pickers offer two condos.
     */
    private void secondCondo() {
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "number_id", "B-202",
                "real_estate", "re1", "real_estate_name", "Palm Residences", "real_estate_thumbnail", "");
    }

    /**
     * setCondoId fills in the id from the document key. The cast selects the Serializable overload
     * of putExtra for the condo extra.
     */
    private Intent withCondo(Class<?> screen, String id) {
        Condo c = read("profiles/" + ME + "/Condos/" + id).toObject(Condo.class);
        c.setCondoId(id);
        return new Intent(app(), screen).putExtra("condo", (java.io.Serializable) c);
    }

    /**
     * Seeds a charge for ME with status -1, the status that the pending list shows. A null
     * currency is stored as null.
     */
    private void charge(String id, String condo, int type, double amount, String currency) {
        put("toPay/" + id, "profile", ME, "condo", condo, "type", type, "amount", amount, "currency_symbol", currency, "status", -1);
    }

    /**
     * Seeds a card owned by ME that expires next year, with a stored cvv and recurrentPay off;
     * main sets its mainMethod flag.
     */
    private void card(String id, String number, boolean main) {
        put("creditCard/" + id, "id", id, "owner", ME, "cardNumber", number, "monthCard", "01", "yearCard", YEAR + 1,
                "cvv", "123", "country", "Chile", "mainMethod", main, "recurrentPay", false);
    }

    /** The one ticket of this type the app wrote (origin "CA"), keyed by its own id. */
    private DocumentSnapshot newTicket(String type) {
        // Only tickets with origin CA count, so documents seeded with put, which never set origin,
        // are ignored.
        var docs = db.collection("Tickets").whereEqualTo("ticket_type", type).whereEqualTo("origin", "CA").get().getResult().getDocuments();
        assertEquals(1, docs.size());
        // The ticket's id field must repeat its document id.
        assertEquals(type + " " + docs.get(0).getId(), docs.get(0).get("ticket_type") + " " + docs.get(0).get("id"));
        return docs.get(0);
    }

    /** A gallery image through the chooser and the cropper, a description, and last year. */
    private static void fillProof(UploadPaymentProof p) throws Exception {
        File png = new File(p.getCacheDir(), "receipt.png");
        // A real 900 x 600 PNG is written, so the cropper has an image to decode.
        ImageIO.write(new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        var gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.gallery";
        gallery.activityInfo.name = "com.gallery.Pick";
        // Registering a gallery activity makes Robolectric's package manager resolve an image
        // ACTION_GET_CONTENT intent.
        shadowOf(p.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        p.findViewById(R.id.button_id).performClick();
        // The gallery's result returns the PNG's file URI, and the form then starts the cropper
        // for result.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
        // The test runs CropImageActivity itself on that intent and forwards the result it set
        // back to the form.
        var cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).setup().get());
        shadowOf(p).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        ((EditText) p.findViewById(R.id.description_id)).setText("Transfer");
        spin(p.findViewById(R.id.yearId), 1);
    }

    private static void fillCard(Activity a, String number, String month, int year, String cvv, int country) {
        ((EditText) a.findViewById(R.id.cardNumber_id)).setText(number);
        ((EditText) a.findViewById(R.id.month_date_card_id)).setText(month);
        ((EditText) a.findViewById(R.id.year_date_card_id)).setText(String.valueOf(year));
        ((EditText) a.findViewById(R.id.cvv_id)).setText(cvv);
        ((Spinner) a.findViewById(R.id.country_id)).setSelection(country);
        // Spinner selection callbacks are posted, so idling delivers the country choice before the
        // caller saves.
        idle();
    }

    /** Picasso loads on its own threads and retries on the clock, so the spinner is awaited (up to 5 s). */
    private static void awaitGone(View bar) throws InterruptedException {
        // Each of up to 100 passes sleeps 20 ms of real time for the loader threads, then runs the
        // main looper 50 ms ahead, so posted callbacks and timed retries fire. The final assertion
        // fails if the bar still shows.
        for (int i = 0; i < 100 && bar.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, bar.getVisibility());
    }

    private static void assertNoSpinner() {
        // Passes only if no dialog shown so far is a ProgressDialog that is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    private static Intent tapRow(ServicesActivity hub, int i) {
        // Idling first lets the hub fill its option list. getView builds the row that the click
        // handler receives, and the method returns the intent that the tap started.
        idle();
        ListView rows = hub.findViewById(R.id.listview_options_id);
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        return nextStarted();
    }

    private static void save(Activity a) {
        // Idling after the click runs the screen's queued save work before any assertion.
        shadowOf(a).clickMenuItem(R.id.action_save);
        idle();
    }

    /** Turns a number picker as a finger does: the value changes and its listener hears it. */
    private static void spin(NumberPicker p, int value) {
        int old = p.getValue();
        p.setValue(value);
        // NumberPicker.setValue does not notify the change listener, so the test calls the
        // listener with the old and new values.
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the 10 ms idle after each event moves the
        // clock on between touches.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible, and the idle runs
        // what those steps posted.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return a;
    }

    /** Paging diffs a refreshed list on its own thread, so the row is awaited (up to 2 s). */
    private static View row(RecyclerView rv, int pos) {
        for (int i = 0; ; i++) {
            idle();
            int exactly = View.MeasureSpec.EXACTLY;
            // Measuring and laying out at a fixed 1080 x 4000 px gives the RecyclerView its
            // holders without a window.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(4000, exactly));
            rv.layout(0, 0, 1080, 4000);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
            // Retries every 10 ms for up to 200 passes, idling each time so that list updates
            // posted to the main thread are applied.
            if (h != null || i == 200) return h.itemView;
            java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
        }
    }

    private static AlertDialog dialog() {
        idle();
        // Idling first shows any dialog posted by the last action; the most recent dialog is
        // returned as an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String error(View v) {
        CharSequence e = ((TextView) v).getError();
        // Returns null when the field has no error, so assertNull can confirm that an error was
        // cleared.
        return e == null ? null : e.toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
