/*
 * Runs a consent check for an activity: it asks ConsentProvider for updated consent state, loads
 * and shows the provider's form when one is available, then reads the stored IAB TCF strings to
 * decide whether ads may be shown. It saves that choice and reports it through the listener. The
 * listener and the declined flag are static fields shared across callbacks, and the listener is
 * set by requestConsentInfo, which starts every path. After a refusal in retry mode, an in-app
 * dialog either restarts the request or exits the app.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import userconsent.ConsentDialog;
import userconsent.ConsentError;
import userconsent.ConsentProvider;
import userconsent.ConsentSettings;
import userconsent.ConsentState;
import userconsent.RequestParams;

public abstract class ConsentManager {

    private static ConsentSettings consentSettings;
    private static ConsentListener listener;
    /**
     * Set by retryConsentRequest and never cleared here; once true, a refusal shows the in-app
     * dialog again instead of reporting false, and declining that dialog exits the app.
     */
    private static boolean declined;


    public interface ConsentListener {
        void onResult(boolean hasConsent);
        void onError();
    }

    /**
     * Reads the TCF strings from default preferences; a missing key gives an empty string, which
     * fails every bit check and so yields no consent. Requires purpose 1 consent plus the vendor
     * consent bit at position 755, and for purposes 2, 7, 9 and 10 either legitimate interest or
     * consent, each paired with the matching vendor bit.
     */
    private static boolean hasConsent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String consentPurposes = prefs.getString("IABTCF_PurposeConsents", "");
        String consentVendors = prefs.getString("IABTCF_VendorConsents", "");
        String legIntVendors = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String legIntPurposes = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        boolean vendorConsent = isConsentBitSet(consentVendors, 755);
        boolean legIntVendor = isConsentBitSet(legIntVendors, 755);

        List<Integer> purposesList = new ArrayList<>();
        purposesList.add(1);
        List<Integer> legIntList = new ArrayList<>();
        legIntList.add(2);
        legIntList.add(7);
        legIntList.add(9);
        legIntList.add(10);

        return allPurposesConsented(purposesList, consentPurposes, vendorConsent) &&
                allLegitimateOrConsented(legIntList, consentPurposes, legIntPurposes, vendorConsent, legIntVendor);
    }

    /**
     * Positions are 1-based: for value "10", bit 1 reads charAt(0) and is true, bit 2 is false,
     * and bit 3 is false because the string is too short.
     */
    private static boolean isConsentBitSet(String value, int bit) {
        if (value == null) return false;
        return value.length() >= bit && value.charAt(bit - 1) == '1';
    }

    /**
     * Every listed purpose must be set; the vendor flag is checked only after the loop, so an
     * empty list returns the vendor flag alone.
     */
    private static boolean allPurposesConsented(List<Integer> list, String purposes, boolean vendor) {
        for (int id : list) {
            if (!isConsentBitSet(purposes, id)) return false;
        }
        return vendor;
    }

    private static boolean allLegitimateOrConsented(List<Integer> list, String purposes, String legInt, boolean vendor, boolean legIntVendor) {
        for (int id : list) {
            boolean allow;
            // Legitimate interest counts only when both the purpose and vendor legitimate-interest
            // bits are set; otherwise it falls back to purpose consent plus vendor consent. For
            // example, purpose 7 with its legitimate-interest bit set but the vendor
            // legitimate-interest bit clear still passes if its consent bit and vendor consent are
            // set.
            if (isConsentBitSet(legInt, id) && legIntVendor) allow = true;
            else allow = isConsentBitSet(purposes, id) && vendor;
            if (!allow) return false;
        }
        return true;
    }

    // Called once the consent form has been closed; status 3 means the user has answered.
    private static void onFormDismissed(ConsentState ci, Activity activity, ConsentError error) {
        // Any other status does nothing, so the listener is not called.
        if (ci.getStatus() == 3) {
            if (hasConsent(activity)) {
                saveAdsPreference(activity, true);
                if (listener != null) {
                    listener.onResult(true);
                }
            } else {
                saveAdsPreference(activity, false);
                // A null listener also lands in the else branch and shows the in-app dialog, even
                // before any retry.
                if (listener != null && !declined) {
                    listener.onResult(false);
                } else {
                    showConsentDialog(activity);
                }
            }
        }
    }

    // Status 2 means the form must be shown, 3 means the user has already answered.
    private static void checkConsentStatus(ConsentState ci, Activity activity, ConsentDialog form) {
        if (ci.getStatus() == 2) {
            form.show(activity, e -> onFormDismissed(ci, activity, e));
        } else if (ci.getStatus() == 3) {
            if (hasConsent(activity)) {
                listener.onResult(true);
            } else if (declined) {
                showConsentDialog(activity);
            } else {
                listener.onResult(false);
            }
        } else if (ci.getStatus() == 1 || ci.getStatus() == 0) {
            // Statuses 0 and 1 are reported as consent granted; any other value leaves the
            // listener uncalled.
            listener.onResult(true);
        }
    }

    private static void onFormLoadError(ConsentError e) {
        if (listener != null) {
            listener.onError();
        }
    }

    private static void exitApp(Activity activity) {
        // finish closes the activity, then System.exit(0) ends the whole process, so nothing after
        // this runs.
        activity.finish();
        System.exit(0);
    }

    private static void onAcceptClicked(Activity activity, DialogInterface dialog, int which) {
        grantConsent(activity);
        // In retry mode, accepting restarts the flow through retryConsentRequest, which keeps
        // declined set; otherwise it starts a normal request.
        if (declined) {
            retryConsentRequest(activity, listener);
        } else {
            requestConsentInfo(activity, listener);
        }
        dialog.dismiss();
    }

    private static void onDeclineClicked(Activity activity, DialogInterface dialog, int which) {
        saveAdsPreference(activity, false);
        if (declined) {
            // Declining in retry mode saves false and ends the app one second later on this
            // thread's looper instead of reporting to the listener.
            new Handler().postDelayed(() -> exitApp(activity), 1000L);
        } else {
            listener.onResult(false);
        }
        dialog.dismiss();
    }

    private static void showFormIfRequired(ConsentState ci, Activity activity) {
        // Without a form there is nothing to ask, so the result is reported as consent granted.
        if (ci.isFormAvailable()) {
            loadConsentForm(activity, ci);
        } else {
            listener.onResult(true);
        }
    }

    private static void onConsentInfoUpdateError(ConsentError e) {
        if (listener != null) {
            listener.onError();
        }
    }

    private static void loadConsentForm(Activity activity, ConsentState ci) {
        ConsentProvider.loadDialog(
                activity,
                form -> checkConsentStatus(ci, activity, form),
                ConsentManager::onFormLoadError
        );
    }

    private static void showConsentDialog(Activity activity) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setIcon(ConsentIcons.iconId);
        builder.setTitle(ConsentStrings.titleId);
        builder.setMessage(ConsentStrings.messageId);
        // Back press and outside touches cannot close the dialog, so the user must pick accept or
        // decline.
        builder.setCancelable(false);
        builder.setPositiveButton(ConsentStrings.positiveButtonId, (dialog, which) -> onAcceptClicked(activity, dialog, which));
        builder.setNegativeButton(ConsentStrings.negativeButtonId, (dialog, which) -> onDeclineClicked(activity, dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void grantConsent(Activity activity) {
        ConsentState ci = ConsentProvider.getState(activity);
        // The provider state is reset before ads are marked enabled; onAcceptClicked follows this
        // with a new consent request.
        ci.reset();
        saveAdsPreference(activity, true);
    }


    public static void saveAdsPreference(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_selected_show_ads", enabled);
        // apply writes asynchronously; every path here stores its outcome under this same key.
        editor.apply();
    }

    public static void requestConsentInfo(Activity activity, ConsentListener consentListener) {
        // Kept in a static field because every later callback reads it; a new call replaces the
        // previous listener.
        listener = consentListener;
        RequestParams params = new RequestParams.Builder()
                .setRestricted(false)
                .setSettings(consentSettings)
                .build();
        ConsentState ci = ConsentProvider.getState(activity);
        // On success the form step runs; on failure the listener gets onError.
        ci.requestUpdate(
                activity,
                params,
                () -> showFormIfRequired(ci, activity),
                ConsentManager::onConsentInfoUpdateError
        );
    }

    public static void retryConsentRequest(Activity activity, ConsentListener listener) {
        // Turns on retry mode before the normal request, and it stays on for later calls.
        declined = true;
        requestConsentInfo(activity, listener);
    }
}
