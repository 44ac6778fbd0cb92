/*
 * Drives MainActivity under Robolectric and checks the consent flow through what it leaves behind:
 * the dialogs shown and clicked, and the ads choice and consent strings in default shared
 * preferences. Cases cover consent at first start, refusal followed by acceptance or exit in the
 * app's own dialog, the rules that turn stored strings into a result, and an offline start. The
 * test class is itself the listener, so its fields record the last callback.
 */
package app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.consent.ConsentManager;
import app.consent.ConsentStrings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements ConsentManager.ConsentListener {

    /**
     * AlertDialog puts its positive and negative buttons in these platform ids, so the same ids
     * reach both the consent form and the app's own dialog.
     */
    private static final int POSITIVE = android.R.id.button1;
    private static final int NEGATIVE = android.R.id.button2;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
    /**
     * Null means no onResult since hasConsent last cleared it.
     */
    private Boolean result;
    private boolean error;

    @Override
    public void onResult(boolean hasConsent) {
        result = hasConsent;
    }

    @Override
    public void onError() {
        error = true;
    }

    @Before
    public void newProcess() throws Exception {
        // The field is static, since it is set with a null target; resetting it keeps a refusal in
        // one test from carrying into the next, as in a new process.
        Field declined = ConsentManager.class.getDeclaredField("declined");
        declined.setAccessible(true);
        declined.setBoolean(null, false);
    }

    private static Activity start() {
        // setup() runs create, start and resume, so the request made in onCreate has happened when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        // Runs the main-looper work the click posts, such as callbacks and the next dialog, before
        // the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private boolean adsShown() {
        return prefs.getBoolean("user_selected_show_ads", false);
    }

    @Test
    public void consentAtFirstStart() {
        start();
        click(POSITIVE);
        assertTrue(adsShown());
        // A second start after consenting must leave no dialog showing.
        start();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusalThenAcceptInTheOwnDialog() {
        Activity activity = start();
        click(NEGATIVE);
        assertFalse(adsShown());
        Dialog own = ShadowDialog.getLatestDialog();
        // Each pair is a view of the app's own dialog and the string resource it must show.
        for (int[] view : new int[][] {{androidx.appcompat.R.id.alertTitle, ConsentStrings.titleId}, {android.R.id.message, ConsentStrings.messageId},
                {POSITIVE, ConsentStrings.positiveButtonId}, {NEGATIVE, ConsentStrings.negativeButtonId}}) {
            assertEquals(activity.getText(view[1]), ((TextView) own.findViewById(view[0])).getText());
        }
        // Accepting there sets the ads choice and must leave one more dialog showing, whose
        // positive answer ends the flow.
        click(POSITIVE);
        assertTrue(adsShown());
        click(POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitInTheOwnDialog() {
        Activity activity = start();
        click(NEGATIVE);
        click(NEGATIVE);
        assertFalse(adsShown());
        assertFalse(activity.isFinishing());
        // Other permission checks pass so the finally block can remove this manager; only exit
        // becomes an exception carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // A second of posted main-looper work must reach an exit with status 0, and the
            // exception stops it there.
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
    }

    private boolean hasConsent(Activity activity, String purposes, String legIntPurposes, String vendors, String legIntVendors) {
        // commit() writes synchronously, so the request that follows reads these four strings.
        prefs.edit().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_PurposeLegitimateInterests", legIntPurposes)
                .putString("IABTCF_VendorConsents", vendors).putString("IABTCF_VendorLegitimateInterests", legIntVendors).commit();
        result = null;
        ConsentManager.requestConsentInfo(activity, this);
        // Unboxing throws NullPointerException if requestConsentInfo did not call onResult before
        // returning.
        return result;
    }

    @Test
    public void hasConsentRules() {
        Activity activity = start();
        click(POSITIVE);
        // One character per purpose 1 to 10 in the purpose strings, and 755 in each vendor string.
        String all = "1".repeat(755);
        String none = "0".repeat(755);
        assertTrue(hasConsent(activity, "1111111111", "0000000000", all, none));
        // Purpose 1 by consent and purposes 2, 7, 9 and 10 by legitimate interest pass when vendor
        // legitimate interest is set.
        assertTrue(hasConsent(activity, "1000000000", "0100001011", all, all));
        // Missing purpose 1 consent fails even with every legitimate interest set.
        assertFalse(hasConsent(activity, "0111111111", "1111111111", all, all));
        assertFalse(hasConsent(activity, "1000000000", "0100001011", all, none));
        // Dropping purpose 9's legitimate interest, the ninth character, fails.
        assertFalse(hasConsent(activity, "1000000000", "0100001001", all, all));
        assertFalse(hasConsent(activity, "1111111111", "1111111111", none, all));
        // A vendor string one character short, lacking position 755, fails though every present
        // character is 1.
        assertFalse(hasConsent(activity, "1111111111", "1111111111", "1".repeat(754), all));
    }

    @Test
    public void offlineStart() {
        shadowOf(getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // start() made its own request with MainActivity as listener, whose onError does nothing;
        // this second request reports to the test.
        ConsentManager.requestConsentInfo(start(), this);
        // Without a network the request must end in onError, show no dialog and write no ads
        // choice at all.
        assertTrue(error);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs.contains("user_selected_show_ads"));
    }
}
