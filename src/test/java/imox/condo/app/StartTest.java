package imox.condo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import imox.condo.app.other.WelcomeActivity;

public class StartTest extends AppTest {
    @Test
    public void signedOutFirstRunOpensTheWelcome() {
        ActivityController<Main2Activity> c = Robolectric.buildActivity(Main2Activity.class).setup();
        idle();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
