/*
 * Runs the main screen under Robolectric on a seeded local store and checks where it sends a
 * signed-out or unverified user, what it loads for a verified one, how its listeners behave across
 * pause and recreate, where the grid and drawer lead, reservations, the emergency alert and
 * logging out. Every test builds the screen through start(), which keeps the controller, because a
 * recreate swaps the instance and later checks must reach the live one through controller.get().
 * signedInCold seeds the store and signs in, then clears the app's globals so the screen has to
 * load the profile itself.
 */
package imox.condo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import imox.condo.app.entity.Condo;
import imox.condo.app.global.GB;
import imox.condo.app.global.Global;
import imox.condo.app.incident.IncidentsActivity;
import imox.condo.app.login.LoginFirebaseActivity;
import imox.condo.app.message.MessageActivity;
import imox.condo.app.other.SettingsActivity;
import imox.condo.app.other.WelcomeActivity;
import imox.condo.app.reservations.ReservationListActivity;
import imox.condo.app.reservations.ReservationsActivity;

/** The start (J1), the emergency alert (J17), logging out (J18) and the main menu and drawer (J19). */
public class StartTest extends AppTest {
    /**
     * Holds the last screen built by start(); after a recreate controller.get() returns the new
     * instance while a saved reference still points at the destroyed one.
     */
    private ActivityController<Main2Activity> controller;

    @Before
    public void device() {
        // The fixed ANDROID_ID is the key the token is read back under, as in
        // profiles/p1/token_list/dev1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    }

    /**
     * Builds the screen through resume, then idles so its store reads and Task listeners have
     * finished before a test looks at it.
     */
    private Main2Activity start() {
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        return controller.get();
    }

    /** Me signed in, with nothing of me loaded in the app yet, as after a cold start. */
    private void signedInCold() {
        // Seeds the profile, condo c1 and real estate re1 and signs in, which also fills the
        // globals.
        signedIn();
        // The profile id and profile are cleared so the screen must find them from the signed-in
        // user.
        Global.Companion.setProfileId(null);
        GB.getIns().userProfile = null;
    }

    /**
     * Text of the newest dialog of any kind, used to read the error a failed query shows.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Each call takes one pending for-result start off the activity's queue; with none pending the
     * shadow returns null and reading .intent throws.
     */
    private static String nextForResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    /**
     * Nobody is signed in, so the first start opens the welcome for result.
     */
    @Test
    public void signedOutTheWelcomeRunsOnceThenTheLogin() {
        Main2Activity main = start();
        assertEquals(WelcomeActivity.class.getName(), nextForResult(main));

        // Stores 101 under the version-code key before answering, as the welcome itself does when
        // its terms are accepted, so the next step is the login.
        main.getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Main2Activity.PREF_VERSION_CODE_KEY, 101).commit();
        shadowOf(main).receiveResult(new Intent(main, WelcomeActivity.class), Activity.RESULT_OK, null);
        idle();
        assertEquals(LoginFirebaseActivity.class.getName(), nextForResult(main));

        // The login closed without signing in: the recreated screen asks for it again.
        shadowOf(main).receiveResult(new Intent(main, LoginFirebaseActivity.class), Activity.RESULT_CANCELED, null);
        idle();
        // The cancelled login recreates the screen, so the new instance from the controller is
        // asked, not main.
        assertEquals(LoginFirebaseActivity.class.getName(), nextForResult(controller.get()));
    }

    /**
     * With the stored version code the welcome is skipped; this account signs in but is
     * unverified, so the screen opens the login instead.
     */
    @Test
    public void anUnverifiedUserIsSentBackToTheLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Main2Activity.PREF_VERSION_CODE_KEY, 101).commit();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("new@example.com", "condo123");
        idle();
        assertEquals(LoginFirebaseActivity.class.getName(), nextForResult(start()));
    }

    @Test
    public void aVerifiedUserGetsTheProfileBadgeTokenLanguageAndLogo() throws Exception {
        signedInCold();
        // The profile document need not store its own id (S-a1).
        doc("profiles/" + ME).update("profileId", null);
        // Two messages of type 2: m1 has status P and m2 status R; the badge below shows 1, so
        // only m1 counts.
        put("profiles/" + ME + "/messages/m1", "status", "P", "type", 2);
        put("profiles/" + ME + "/messages/m2", "status", "R", "type", 2);
        // The stored version equals the one the about screen shows, so no update dialog appears
        // (asserted below).
        put("version/4PsBAWDKHX7pEp9B8LqJ", "CondoAppAndroid", "2.3.4");
        // Writes a real 4x4 PNG into the cache and stores its file: Uri as the real estate's
        // picture; the base class's ImageView shadow decodes it by path.
        java.io.File logo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(logo)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        doc("RealEstates/re1").update("admin_picture", android.net.Uri.fromFile(logo).toString());

        Main2Activity main = start();

        assertEquals(ME, Global.Companion.getProfileId());
        assertEquals(ME, GB.getIns().userProfile.getProfileId());
        assertEquals("Ana", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.nameId)).getText().toString());
        TextView badge = main.findViewById(R.id.total_notificationsId);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // The token document exists under dev1 only if the screen wrote it during start-up.
        assertNotNull(read("profiles/" + ME + "/token_list/dev1").get("deviceToken"));
        assertNotNull(read("profiles/" + ME).get("language"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        android.widget.ImageView logoView = main.findViewById(R.id.LogoCompany);
        // Picasso decodes on its own threads and batches its results on the clock.
        for (int i = 0; i < 100 && logoView.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertNotNull(logoView.getDrawable());
    }

    /**
     * A stored version that differs from the running one makes the screen show an update dialog.
     */
    @Test
    public void anotherStoredVersionAsksToUpdate() {
        put("version/4PsBAWDKHX7pEp9B8LqJ", "CondoAppAndroid", "2.4.0");
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Unwraps the dialog's context until it reaches an Activity to find which screen owns it.
        assertTrue(dialog.isShowing());
        // It belongs to the screen left by the language's recreate, not to the one destroyed.
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        assertSame(controller.get(), owner);
        // Exactly one dialog was shown in the whole run, so the screen destroyed by the recreate
        // did not show its own.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    /**
     * Pause, resume and pause again: a second listener added on resume, or one not removed on
     * pause, would make the message written afterwards show the badge; GONE proves none is live.
     */
    @Test
    public void theBadgeHasOneListenerThatStopsWhenPaused() {
        signedInCold();
        Main2Activity main = start();
        controller.pause().resume().pause();
        put("profiles/" + ME + "/messages/m1", "status", "P", "type", 2);
        idle();
        assertEquals(View.GONE, main.<TextView>findViewById(R.id.total_notificationsId).getVisibility());
    }

    /**
     * Logs out from the drawer, signs back in and answers the login with OK, which recreates the
     * screen; the old instance must then ignore later profile, message and sign-out changes.
     */
    @Test
    public void aScreenLeftByTheLoginsRecreateStopsListening() {
        signedInCold();
        RuntimeEnvironment.getApplication().getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Main2Activity.PREF_VERSION_CODE_KEY, 101).commit();
        Main2Activity main = start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.exit_id, 0);
        idle();
        assertEquals(LoginFirebaseActivity.class.getName(), nextForResult(main));
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", "condo123");
        idle();
        shadowOf(main).receiveResult(new Intent(main, LoginFirebaseActivity.class), Activity.RESULT_OK, null);
        idle();
        assertTrue(main.isDestroyed());
        // The name change, the new P message and the sign-out all happen after main was destroyed.
        doc("profiles/" + ME).update("name", "Eva");
        put("profiles/" + ME + "/messages/m1", "status", "P", "type", 2);
        FirebaseAuth.getInstance().signOut();
        idle();
        assertEquals("Ana", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.nameId)).getText().toString());
        assertEquals(View.GONE, main.<TextView>findViewById(R.id.total_notificationsId).getVisibility());
        // Only the live screen answers the sign-out.
        assertEquals(LoginFirebaseActivity.class.getName(), nextForResult(controller.get()));
        // The destroyed screen started nothing for the sign-out, while the live one opened the
        // login again.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * The two id arrays and the two class-name arrays pair by index; each click starts its screen
     * with a plain start, read through nextStarted.
     */
    @Test
    public void theGridAndTheDrawerOpenTheirScreens() {
        signedInCold();
        Main2Activity main = start();
        int[] grid = {R.id.menuIncidentesId, R.id.menuNewsId, R.id.menuContactsId, R.id.menuSecurityId,
                R.id.menuPoliticsId, R.id.menuAccountsId, R.id.menuServicesId, R.id.menuNotificationsId};
        String[] screens = {"incident.IncidentsActivity", "news.NewsActivity", "contact.ContactActivity",
                "security.SecurityActivity", "politics.PoliticsActivity", "accounts.AccountsActivity",
                "services.ServicesActivity", "message.MessageActivity"};
        for (int i = 0; i < grid.length; i++) {
            main.findViewById(grid[i]).performClick();
            assertEquals("imox.condo.app." + screens[i], nextStarted().getComponent().getClassName());
        }
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] drawer = {R.id.contacts_id, R.id.notifications_id, R.id.about_id, R.id.security_id, R.id.application_settings_id};
        String[] opened = {"contact.ContactActivity", "message.MessageActivity", "other.AboutActivity",
                "security.SecurityActivity", "other.AccountConfActivity"};
        for (int i = 0; i < drawer.length; i++) {
            nav.getMenu().performIdentifierAction(drawer[i], 0);
            assertEquals("imox.condo.app." + opened[i], nextStarted().getComponent().getClassName());
        }
        // Help starts an ACTION_VIEW intent rather than a screen of the app.
        nav.getMenu().performIdentifierAction(R.id.help_id, 0);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        nav.getMenu().performIdentifierAction(R.id.settings_id, 0);
        // Settings alone is opened for result, with request code 999.
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(999, settings.requestCode);
    }

    /**
     * One enabled space of type 3 leads straight to the space list for all types (-1); after
     * sixteen more spaces of types 101..116, seventeen types in all, the screen opens the type
     * chooser instead.
     */
    @Test
    public void reservationsOpenTheSpacesOrTheTypeChooserByTheNumberOfTypes() {
        signedInCold();
        put("RealEstates/re1/CommonSpaces/pool", "name", "Pool", "type", 3, "enabled", true);
        Main2Activity main = start();
        // The first click meets a refused query: its message becomes the dialog text and nothing
        // is started.
        FailingQuery.failing = true;
        main.findViewById(R.id.menuReservationsId).performClick();
        idle();
        assertEquals("denied", dialogMessage());
        assertNull(nextStarted());
        FailingQuery.failing = false;
        main.findViewById(R.id.menuReservationsId).performClick();
        idle();
        Intent list = nextStarted();
        assertEquals(ReservationListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("re1", list.getStringExtra("realEstateId"));
        assertEquals(-1, list.getIntExtra("reservationTypeId", 0));
        // The extras carry re1, the -1 type and the seeded condo c1.
        assertEquals("c1", ((Condo) list.getSerializableExtra("condo")).getCondoId());

        for (int t = 1; t <= 16; t++) put("RealEstates/re1/CommonSpaces/s" + t, "name", "S" + t, "type", 100 + t);
        // A second screen is built directly, leaving controller on the first, so it reads the
        // spaces again now that there are seventeen types.
        Main2Activity again = Robolectric.buildActivity(Main2Activity.class).setup().get();
        idle();
        again.findViewById(R.id.menuReservationsId).performClick();
        idle();
        assertEquals(ReservationsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * One click, then seven seconds of looper clock to run past the countdown, must write exactly
     * one Emergency document built from condo c1 and real estate re1.
     */
    @Test
    public void theEmergencyAlertIsSentForMyCondoAfterTheCountdown() {
        signedInCold();
        Main2Activity main = start();
        main.findViewById(R.id.emergency_id).performClick();
        idle();
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);

        List<com.google.firebase.firestore.DocumentSnapshot> sent = db.collection("Emergency").get().getResult().getDocuments();
        assertEquals(1, sent.size());
        com.google.firebase.firestore.DocumentSnapshot e = sent.get(0);
        assertEquals("c1", e.get("condoId"));
        assertEquals("A-101", e.get("condoName"));
        assertEquals("Palm Residences", e.get("realEstateName"));
        assertEquals(ME, e.get("profileId"));
        // Firestore returns whole numbers as Long, so status is compared with 1L.
        assertEquals(1L, e.get("status"));
        assertNull(e.get("id"));
    }

    /**
     * A refused condo read shows its message once the countdown time has passed; after reads work
     * again, pressing the dialog's negative button before the countdown ends writes nothing.
     */
    @Test
    public void aFailedCondoReadShowsItsErrorAndALaterCancelSendsNothing() {
        signedInCold();
        Main2Activity main = start();
        FailingQuery.failing = true;
        main.findViewById(R.id.emergency_id).performClick();
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("denied", dialogMessage());

        FailingQuery.failing = false;
        main.findViewById(R.id.emergency_id).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(db.collection("Emergency").get().getResult().isEmpty());
    }

    /**
     * The stored version code skips the welcome, so after the exit the only pending start is the
     * login.
     */
    @Test
    public void loggingOutDeletesTheDeviceTokenAndSignsOut() {
        signedInCold();
        RuntimeEnvironment.getApplication().getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Main2Activity.PREF_VERSION_CODE_KEY, 101).commit();
        Main2Activity main = start();
        // The token must exist after start-up, so its absence after the exit shows that logging
        // out deleted it.
        assertTrue(read("profiles/" + ME + "/token_list/dev1").exists());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.exit_id, 0);
        idle();
        assertFalse(read("profiles/" + ME + "/token_list/dev1").exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginFirebaseActivity.class.getName(), nextForResult(main));
    }
}
