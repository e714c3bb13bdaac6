/*
 * Checks the community contact screen. A community record is seeded and ContactActivity must show
 * its name, phones, schedule and address. The email and website links must start intents, and the
 * Waze link and payment details must be copied to the clipboard with a toast. The test then adds a
 * second condo whose community has empty payment info, picks it in the condo dialog, and checks
 * that nothing is shown or copied. Last, a failing query must surface as an alert.
 */
package imox.condo.app.news;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import imox.condo.app.AppTest;
import imox.condo.app.R;
import imox.condo.app.contact.ContactActivity;

/** The administration's contact details (J27). */
public class ContactTest extends AppTest {

    /**
     * Returns the shown text of the TextView with this id; a view of another type fails the cast.
     */
    private static String text(ContactActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String clip(ContactActivity a) {
        // Reads the text of item 0 of the primary clip, which is what the screen's last copy click
        // put there.
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void detailsShownMailAndWebOpenLinksCopied() {
        signedIn();
        // Seeds re1, the community the screen shows for the signed-in profile; every value is
        // distinct, so each assertion below ties to exactly one field.
        put("RealEstates/re1", "name", "Palm Residences", "phone_number", "5550100", "security_phone", "5550199", "email", "admin@palm.test",
                "website", "https://palm.test", "service_schedule", "Mon-Fri 8-17", "address", "1 Palm Ave",
                "payment_info", "Bank 123-456", "waze_url", "https://waze.test/palm");
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class, new Intent()).setup().get();
        // Settles the screen's asynchronous load before any view is read.
        idle();
        assertEquals("Palm Residences", text(a, R.id.condoNameId));
        assertEquals("5550100", text(a, R.id.phoneId));
        assertEquals("5550199", text(a, R.id.phoneSecurityId));
        assertEquals("Mon-Fri 8-17", text(a, R.id.serviceId));
        assertEquals("1 Palm Ave", text(a, R.id.addressId));

        a.findViewById(R.id.emailId).performClick();
        // Email goes through a chooser, so the SENDTO mailto intent is unwrapped from EXTRA_INTENT
        // before checking scheme and address.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("admin@palm.test", mail.getData().getSchemeSpecificPart());
        a.findViewById(R.id.websiteId).performClick();
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://palm.test", web.getDataString());

        // Waze link and payment info start nothing but are copied; each click replaces the clip,
        // so each is read right after its own click.
        a.findViewById(R.id.wazeUrlId).performClick();
        assertEquals("https://waze.test/palm", clip(a));
        a.findViewById(R.id.paymentInfoId).performClick();
        assertEquals("Bank 123-456", clip(a));
        // The toast is checked once, after the last copy, through the latest toast's text.
        assertEquals(a.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());

        // A condo whose community gives no payment details shows none, and copies none.
        put("profiles/" + ME + "/Condos/c2", "description", "Tower B 202", "real_estate", "re2", "real_estate_name", "Oak Court");
        put("RealEstates/re2", "name", "Oak Court", "payment_info", "");
        a = Robolectric.buildActivity(ContactActivity.class, new Intent()).setup().get();
        idle();
        // Opens the condo picker; position and id 1 pick the second condo, c2, whose community is
        // re2.
        a.findViewById(R.id.condoId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Oak Court", text(a, R.id.condoNameId));
        assertEquals("", text(a, R.id.paymentInfoId));
        a.findViewById(R.id.paymentInfoId).performClick();
        a.findViewById(R.id.wazeUrlId).performClick(); // nor a Waze link
        // Read after both clicks, the clip must be empty text, so neither the payment click nor
        // the Waze click copied a value for re2.
        assertEquals("", clip(a));

        // With FailingQuery.failing set, the new screen's load fails and its alert message must
        // read "denied".
        FailingQuery.failing = true;
        Robolectric.buildActivity(ContactActivity.class, new Intent()).setup();
        idle();
        assertEquals("denied", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
