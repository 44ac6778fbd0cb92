// Stand-in for the user-consent service's consent state, kept in the app's SharedPreferences.
package userconsent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import java.util.function.Consumer;

public final class ConsentState {

    private static final String STATUS = "userconsent_status";
    private final SharedPreferences prefs;

    ConsentState(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getStatus() {
        return prefs.getInt(STATUS, 0);
    }

    public boolean isFormAvailable() {
        return getStatus() != 0;
    }

    public void reset() {
        prefs.edit().putInt(STATUS, 0).apply();
    }

    void answer(String bit) {
        prefs.edit()
                .putString("IABTCF_PurposeConsents", bit.repeat(10))
                .putString("IABTCF_PurposeLegitimateInterests", bit.repeat(10))
                .putString("IABTCF_VendorConsents", bit.repeat(755))
                .putString("IABTCF_VendorLegitimateInterests", bit.repeat(755))
                .putInt(STATUS, 3)
                .apply();
    }

    public void requestUpdate(Activity activity, RequestParams params, Runnable onUpdated, Consumer<ConsentError> onFailed) {
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            onFailed.accept(new ConsentError("no connected network: the consent service can't be reached"));
            return;
        }
        if (getStatus() != 3) {
            prefs.edit().putInt(STATUS, 2).apply();
        }
        onUpdated.run();
    }
}
