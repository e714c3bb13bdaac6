/*
 * Exercises the first-run welcome, login, sign-up, password reset and change, the settings
 * screens, keeping state over a process restart and the information screens. Each test builds an
 * activity with Robolectric, types into its fields, clicks its views and reads toasts, dialogs,
 * field errors, stored preferences and started intents. The helpers at the end wrap those steps:
 * fill sets EditText texts from alternating id and text pairs, click performs a click and then
 * idles the main looper so Task callbacks and dialogs have run, alert and button read and press
 * the newest dialog, and row clicks a list row on a settings-style screen and returns the intent
 * started for result. prefs opens the preferences file directly so stored choices are checked
 * without a screen.
 */
package imox.condo.app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Locale;

import imox.condo.app.*;
import imox.condo.app.global.GB;
import imox.condo.app.global.Global;
import imox.condo.app.login.*;
import imox.condo.app.other.*;

/** J2-J16: first run, sign-in, account, settings and the information screens; S-1..S-3. */
public class AccountTest extends AppTest {
    /**
     * Pages 1 to 3 each move on with Next; page 4 asks for the notification permission.
     */
    @Test // J2
    public void welcomePagesThenTermsMustBeAcceptedToFinish() {
        WelcomeActivity a = start(WelcomeActivity.class, null);
        ViewPager pager = a.findViewById(R.id.container);
        for (int i = 1; i <= 3; i++) click(page(a, i), R.id.next_id);
        View p4 = page(a, 4);
        assertEquals("Notifications", txt(p4, R.id.welcome_title));
        click(p4, R.id.notification_id);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Answers request 2 with -1, PackageManager.PERMISSION_DENIED: the pager stays on item 4
        // and a toast reports notifications off.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Notifications disabled", ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertEquals(3, pager.getCurrentItem());
        // Once the permission is granted, a second click reports notifications on without asking
        // again.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(p4, R.id.notification_id);
        assertEquals("Notifications enabled", ShadowToast.getTextOfLatestToast());

        View terms = page(a, 0);
        assertTrue(txt(terms, R.id.term_id).startsWith("TERMS AND CONDITIONS OF USE\n1. "));
        click(terms, R.id.next_id);
        // Next on the terms page with the box unticked only shows this alert; ticked, it finishes
        // the welcome and stores version code 101.
        assertEquals("You must accept the terms and conditions", alert());
        ((CheckBox) terms.findViewById(R.id.checkbox_id)).setChecked(true);
        assertFalse(a.isFinishing());
        click(terms, R.id.next_id);
        assertTrue(a.isFinishing());
        assertEquals(101, prefs().getInt("app_condo_version_code", 0));
    }

    @Test // J3
    public void verifiedLoginClosesTheScreen() {
        // The email is typed with outer spaces and the login still succeeds as the seeded verified
        // user.
        assertTrue(login(" ana@example.com ", "condo123").isFinishing());
        assertEquals("uid-ana", FirebaseAuth.getInstance().getUid());
    }

    @Test // J3
    public void unverifiedOrFailedLoginStaysWithItsMessage() {
        // An empty password opens no dialog and leaves the login button visible.
        LoginFirebaseActivity a = login("ana@example.com", "");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginBtn).getVisibility());
        login("ana@example.com", "nope99");
        assertEquals("Wrong password", alert());

        // An unverified account gets an alert whose positive button sends the verification email,
        // and the screen stays open.
        a = login("new@example.com", "condo123");
        assertTrue(alert().startsWith("Your email has not been verified yet."));
        button();
        assertEquals("Verification email sent", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Sign-up keeps a password's outer spaces, so the login sends it as typed.
        String mail = "sp" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, " secret1 ");
        login(mail, " secret1 ");
        assertTrue(alert().startsWith("Your email has not been verified yet."));
    }

    @Test // J4
    public void resetPasswordNeedsAnEmailAndClosesOnceSent() {
        // Empty email gives a Required field error; an unknown one shows the auth error while the
        // dialog stays; a known one closes the dialog.
        click(start(LoginFirebaseActivity.class, null), R.id.forgot_password_id);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = d.findViewById(R.id.loginEmailField);
        button();
        assertEquals("Required", email.getError().toString());
        email.setText("nobody@example.com");
        button();
        assertEquals("There is no user record corresponding to this identifier.", alert());
        assertTrue(d.isShowing());
        email.setText("ana@example.com");
        // d is still the reset dialog here, because the earlier alert is the newest dialog and
        // button() would press that alert instead.
        click(d.getButton(AlertDialog.BUTTON_POSITIVE), 0);
        assertFalse(d.isShowing());
    }

    @Test // J5
    public void signUpCreatesAnUnverifiedAccountAndLeaves() {
        EmailPasswordActivity a = start(EmailPasswordActivity.class, null);
        assertEquals("Signed out", txt(a, R.id.status));
        // The confirmation differs only in case, and the screen still rejects it, so the email
        // comparison is case-sensitive.
        String mail = "new" + System.nanoTime() + "@example.com";
        fill(a, R.id.field_email, mail, R.id.confirm_field_email, mail.toUpperCase(),
                R.id.field_password, "secret1", R.id.field_password_verify, "secret1");
        click(a, R.id.email_create_account_button);
        assertEquals("The emails do not match", error(a, R.id.confirm_field_email));
        fill(a, R.id.confirm_field_email, mail);
        click(a, R.id.email_create_account_button);
        assertEquals("Verification email sent " + mail, ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(mail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
        // Sign-up leaves the new user signed in, unverified, and sets the app's profile id to the
        // user's uid.
        assertEquals(FirebaseAuth.getInstance().getUid(), Global.Companion.getProfileId());

        a = start(EmailPasswordActivity.class, null);
        fill(a, R.id.field_email, mail, R.id.confirm_field_email, mail,
                R.id.field_password, "secret1", R.id.field_password_verify, "secret1");
        click(a, R.id.email_create_account_button);
        // Signing up the same address again gives this alert and keeps the screen open.
        assertEquals("This email is already in use", alert());
        assertFalse(a.isFinishing());
    }

    @Test // J6
    public void changePasswordChecksItsFieldsThenReauthenticates() {
        String mail = "pw" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, "oldpass1");
        AccountConfActivity a = start(AccountConfActivity.class, null);
        // Local checks in order: current password required, new one different from it,
        // confirmation equal to the new one; none of them opens a dialog.
        change(a, "", "x", "x");
        assertEquals("Required", error(a, R.id.current_password));
        change(a, "oldpass1", "oldpass1", "oldpass1");
        assertEquals("The new password must be different from the current one", error(a, R.id.field_password));
        change(a, "oldpass1", "newpass1", "newpass2");
        assertEquals("The passwords do not match", error(a, R.id.field_password_verify));
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong current password and a too-short new one both fail at auth with alerts, and the
        // screen stays after the positive button.
        change(a, "wrong11", "newpass1", "newpass1");
        assertEquals("The password is invalid or the user does not have a password.", alert());
        change(a, "oldpass1", "new", "new");
        assertTrue(alert().startsWith("The given password is invalid."));
        button();
        assertFalse(a.isFinishing());

        // Only a full success shows this alert, whose button closes the screen; the new password
        // then signs in.
        change(a, "oldpass1", "newpass1", "newpass1");
        assertEquals("Your password was changed", alert());
        button();
        assertTrue(a.isFinishing());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(mail, "newpass1").isSuccessful());
    }

    @Test // J7, J8
    public void fontSizeChosenFromSettingsStylesEveryScreen() {
        // Row 0 of Settings is the font screen, started for result with request code 1.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("Font size", rowTitle(settings.get(), 0).getText().toString());
        IntentForResult font = row(settings.get(), 0);
        assertEquals(FontActivity.class.getName(), font.intent.getComponent().getClassName());
        assertEquals(1, font.requestCode);

        ActivityController<FontActivity> c = Robolectric.buildActivity(FontActivity.class, font.intent).setup();
        FontActivity first = c.get();
        assertTrue(on(first, R.id.small_font_id));
        // Choosing large stores the large theme and recreates the font screen, whose new instance
        // shows large checked.
        click(first, R.id.large_font_id);
        assertEquals(R.style.AppTheme_Large, prefs().getInt("default_theme", 0));
        assertNotSame(first, c.get());
        assertTrue(on(c.get(), R.id.large_font_id));

        SettingsActivity before = settings.get();
        // Even a cancelled result makes Settings recreate, and its row title is then 19 sp: pixel
        // size divided by the scaled density.
        shadowOf(before).receiveResult(font.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNotSame(before, settings.get());
        TextView title = rowTitle(settings.get(), 0);
        assertEquals(19f, title.getTextSize() / title.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test // J7, J9
    public void pushNotificationsSwitchIsStored() {
        // Row 1 of Settings opens the notifications screen; its switch starts on, and one click
        // stores false.
        NotificationsActivity n = start(NotificationsActivity.class, row(start(SettingsActivity.class, null), 1).intent);
        assertTrue(on(n, R.id.turnoff_id));
        click(n, R.id.turnoff_id);
        assertFalse(prefs().getBoolean("receive_push_notifications", true));
    }

    @Test // J2, J10
    public void languageChosenFromTheWelcomeIsStoredAndShown() {
        // A new welcome shows English; its edit button opens the language screen for result with
        // code 1.
        ActivityController<WelcomeActivity> w = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("English", txt(w.get(), R.id.language_name));
        click(w.get(), R.id.edit_id);
        IntentForResult lang = shadowOf(w.get()).getNextStartedActivityForResult();
        assertEquals(1, lang.requestCode);
        ChangeLanguageActivity c = start(ChangeLanguageActivity.class, lang.intent);
        assertTrue(on(c, R.id.english_id));
        // Picking Spanish stores "es" and sets the app's locale; after the result the welcome
        // shows the Spanish name and the Spanish title on page 1.
        click(c, R.id.spanish_id);
        assertEquals("es", prefs().getString("default_language", null));
        assertEquals("es", GB.getIns().defLocale.getLanguage());

        shadowOf(w.get()).receiveResult(lang.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Español", txt(w.get(), R.id.language_name));
        assertEquals("Bienvenido", txt(page(w.get(), 1), R.id.welcome_title));
    }

    /**
     * A settings screen is paused and stopped while the app counts as in the background; the
     * globals are then cleared as a process restart would, and the next screen must bring back the
     * profile and Spanish.
     */
    @Test // S-1, S-2, S-3
    public void goingToTheBackgroundKeepsProfileAndLanguageOverAProcessRestart() {
        signedIn();
        GB.getIns().defLocale = new Locale("es");
        while (!CondoApp.isApplicationOnBackground()) CondoApp.activityStopped();
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();

        Global.Companion.setProfileId(null);
        GB.getIns().userProfile = null;
        GB.getIns().defLocale = null;
        SettingsActivity s = start(SettingsActivity.class, null);
        assertEquals("Ana", GB.getIns().userProfile.getName());
        assertTrue(on(start(ChangeLanguageActivity.class, row(s, 2).intent), R.id.spanish_id));
    }

    @Test // J11
    public void aboutShowsTheVersionAndLogsTheBookings() {
        // Events are seeded under this fixed real estate document; e1's owner has a profile and
        // e2's owner does not.
        String re = "RealEstates/98f64917-3ac3-4738-989b-7518199d849d/CommonSpaces/cs1";
        put(re, "name", "Pool");
        put(re + "/Events/e1", "owner", ME, "title", "Party", "real_estate_name", "Palm", "start_date", new Date(0));
        put(re + "/Events/e2", "owner", "gone", "title", "Swim", "real_estate_name", "Palm", "start_date", new Date(0));
        put("profiles/" + ME, "name", "Ana", "email", "ana@example.com");
        AboutActivity a = start(AboutActivity.class, null);
        assertEquals("CondoApp version 2.3.4", txt(a, R.id.version_id));
        click(a, R.id.generateId);
        // Generating logs one row per event under the tag, fields separated by semicolons: real
        // estate, space, the owner's name and email, then the event title last.
        String row = ShadowLog.getLogsForTag("Reserva:").get(0).msg;
        assertTrue(row, row.startsWith("Palm;Pool;Ana;ana@example.com;") && row.endsWith(";Party"));
        // The row for an owner with no profile is still logged.
        assertTrue(ShadowLog.getLogsForTag("Reserva:").get(1).msg.endsWith(";Swim")); // an owner without a profile
    }

    @Test // J12, J13
    public void helpAndPrivacyPolicyOpenTheirPages() {
        // Help and the privacy policy load fixed pages; row 1 of the policy opens the web screen
        // with its own URL and toolbar title.
        WebView help = start(HelpActivity.class, null).findViewById(R.id.webview_id);
        assertEquals("https://www.helpdesk.example/help/", shadowOf(help).getLastLoadedUrl());

        PrivacyPolicyActivity p = start(PrivacyPolicyActivity.class, null);
        assertEquals("User responsibility", rowTitle(p, 0).getText().toString());
        ActivityController<WebViewActivity> w = Robolectric.buildActivity(WebViewActivity.class, row(p, 1).intent).setup();
        WebView web = w.get().findViewById(R.id.webview_id);
        assertEquals("https://www.legalsite.example/info-legal/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Data policy", w.get().getSupportActionBar().getTitle().toString());

        // A new intent replaces both the loaded URL and the title.
        w.newIntent(new Intent().putExtra("url", "https://news.example/p.jpg").putExtra("title", "Picture"));
        assertEquals("https://news.example/p.jpg", shadowOf(web).getLastLoadedUrl());
        assertEquals("Picture", w.get().getSupportActionBar().getTitle().toString());
    }

    @Test // J14, J15, J16
    public void termsDialogAndPdfScreensShowTheirExtras() {
        // The locale is set so the terms text comes up in English.
        GB.getIns().defLocale = Locale.ENGLISH;
        ViewTermsActivity t = start(ViewTermsActivity.class, new Intent().putExtra("term_id", 2));
        assertTrue(txt(t, R.id.term_id).startsWith("TERMS AND CONDITIONS OF USE\n1. "));
        click(t, R.id.back_id);
        assertTrue(t.isFinishing());

        DialogActivity d = start(DialogActivity.class, new Intent().putExtra("message", "Disk full"));
        assertEquals("Disk full", txt(d, R.id.message_id));
        click(d, R.id.close_id);
        assertTrue(d.isFinishing());

        // openPDF starts the viewer screen, which shows the URL and in turn starts an ACTION_VIEW
        // intent typed application/pdf.
        Global.openPDF(d, "https://docs.example/rules.pdf");
        PdpViewerActivity v = start(PdpViewerActivity.class, shadowOf(d).getNextStartedActivity());
        assertEquals("https://docs.example/rules.pdf", txt(v, R.id.file_name_id));
        Intent viewer = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // Runs the activity through resume; a null intent gives the default launch intent.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Opens a new login screen each call, so earlier dialogs stay in ShadowDialog's history.
     */
    private static LoginFirebaseActivity login(String email, String password) {
        LoginFirebaseActivity a = start(LoginFirebaseActivity.class, null);
        fill(a, R.id.loginEmailField, email, R.id.loginPassField, password);
        click(a, R.id.loginBtn);
        return a;
    }

    private static void change(Activity a, String current, String pw, String confirm) {
        fill(a, R.id.current_password, current, R.id.field_password, pw, R.id.field_password_verify, confirm);
        click(a, R.id.update_password_button);
    }

    /**
     * Even indexes hold Integer view ids and odd ones String texts; an odd-length list throws on
     * the missing text.
     */
    private static void fill(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null", so a failed assertion shows that text.
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    private static boolean on(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static void click(Activity a, int id) {
        // Searches the whole window so views outside the content layout are found too.
        click(a.getWindow().getDecorView(), id);
    }

    /** Clicks the view with that id inside root (0: root itself), then runs what it queued. */
    private static void click(View root, int id) {
        (id == 0 ? root : root.findViewById(id)).performClick();
        // Idling here lets store Tasks, auth calls and dialogs finish before the caller reads
        // anything.
        idle();
    }

    /** The positive button of the latest dialog. */
    private static void button() {
        // Throws if the newest dialog is not an AlertDialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE), 0);
    }

    private static String alert() {
        // android.R.id.message holds the body text of a standard alert.
        return txt(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static String txt(Activity a, int id) {
        return txt(a.getWindow().getDecorView(), id);
    }

    private static String txt(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file the tests read version code, theme, push switch
        // and language from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("InsiderPrefsFile", 0);
    }

    /** Welcome page 1-4, or the terms page for 0. */
    private static View page(WelcomeActivity a, int position) {
        // Searches the fragments the pager has already created; a page not yet made throws the
        // AssertionError below.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (position == 0 ? f instanceof WelcomeActivity.TermsFragment
                    : f instanceof WelcomeActivity.WelcomeFragmentBase && ((WelcomeActivity.WelcomeFragmentBase) f).position == position)
                return f.getView();
        throw new AssertionError("no page " + position);
    }

    private static IntentForResult row(Activity a, int pos) {
        // Clicks the row through the ListView's shadow and returns the next for-result start, null
        // if the row started nothing.
        shadowOf((ListView) a.findViewById(R.id.listview_options_id)).performItemClick(pos);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static TextView rowTitle(Activity a, int pos) {
        ListView rows = a.findViewById(R.id.listview_options_id);
        // Builds a new row view from the adapter rather than reading the one on screen, so its
        // text and theme-based size come from the current activity.
        return rows.getAdapter().getView(pos, null, rows).findViewById(R.id.title_id);
    }
}
