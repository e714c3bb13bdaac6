/*
 * Builds Main2Activity with Robolectric and, after each step, runs the main looper until idle so
 * posted work happens. If Main2Activity started WelcomeActivity for a result, that activity is
 * built from the same intent, moved to page index 4, and its terms checkbox is ticked and
 * confirmed. The result is then fed back to Main2Activity as canceled, and the next started
 * activity is read. A login request is handled the same way: the credentials are typed and the
 * button clicked. show prints each screen's visible texts with password fields masked.
 */
package imox.condo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import imox.condo.app.login.LoginFirebaseActivity;
import imox.condo.app.other.WelcomeActivity;

/**
 * The README's start command (not part of the test run): starts the app from its launcher under
 * Robolectric on the starting data, goes through the first-run welcome and the login as a user
 * would (with -Dcondo.email / -Dcondo.password, by default the seeded account), then prints the
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // A fixed ANDROID_ID is stored before any activity is built, so code that reads the device
        // id at start sees a value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Registering Picasso's provider under this authority lets Picasso get the context its
        // provider normally captures at startup.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "imox.condo.app.com.squareup.picasso");
        // setup drives the activity through create, start, resume and visible.
        ActivityController<Main2Activity> main = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();

        // A null intent means Main2Activity started nothing for a result, and both branches are
        // skipped.
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next.intent).setup().get();
            show("First run", welcome);
            ((androidx.viewpager.widget.ViewPager) welcome.findViewById(R.id.container)).setCurrentItem(4);
            idle();
            for (Fragment f : welcome.getSupportFragmentManager().getFragments()) {
                if (f instanceof WelcomeActivity.TermsFragment) {
                    ((CheckBox) f.getView().findViewById(R.id.checkbox_id)).setChecked(true);
                    f.getView().findViewById(R.id.next_id).performClick();
                }
            }
            // A canceled result with no data is delivered whatever the welcome screen set; what
            // starts next depends on how Main2Activity handles it.
            shadowOf(main.get()).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            idle();
            next = shadowOf(main.get()).getNextStartedActivityForResult();
        }
        if (next != null && next.intent.getComponent().getClassName().equals(LoginFirebaseActivity.class.getName())) {
            LoginFirebaseActivity login = Robolectric.buildActivity(LoginFirebaseActivity.class, next.intent).setup().get();
            ((EditText) login.findViewById(R.id.loginEmailField)).setText(System.getProperty("condo.email", "ana@example.com"));
            ((EditText) login.findViewById(R.id.loginPassField)).setText(System.getProperty("condo.password", "condo123"));
            show("Log in", login);
            login.findViewById(R.id.loginBtn).performClick();
            idle();
            // As with the welcome screen, Main2Activity gets a canceled result after the login
            // click has been processed.
            shadowOf(main.get()).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            idle();
        }
        show("Reached", main.get());
        ((androidx.drawerlayout.widget.DrawerLayout) main.get().findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        idle();
        show("Its drawer", main.get());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen: its class and the texts a user sees on it. */
    private static void show(String step, Activity activity) {
        StringBuilder sb = new StringBuilder("== " + step + ": " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        System.out.print(sb);
    }

    private static void texts(View v, StringBuilder sb) {
        // isShown skips hidden views and views under hidden parents, so only what a user could see
        // is printed.
        if (!v.isShown()) return;
        // Empty texts are skipped, and password fields print eight asterisks instead of their
        // text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append("   ").append(((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
                    ? "********" : ((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
