// Stand-in for the user-consent service's consent form.
package userconsent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.function.Consumer;

public final class ConsentDialog {

    public void show(Activity activity, Consumer<ConsentError> onDismissed) {
        DialogInterface.OnClickListener answer = (dialog, which) -> {
            ConsentProvider.getState(activity).answer(which == DialogInterface.BUTTON_POSITIVE ? "1" : "0");
            onDismissed.accept(null);
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your data and ads")
                .setMessage("Do you consent to the use of your data to show you ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", answer)
                .setNegativeButton("Do not consent", answer)
                .show();
    }
}
