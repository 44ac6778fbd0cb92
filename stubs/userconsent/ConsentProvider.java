// Stand-in for the user-consent service's entry point.
package userconsent;

import android.app.Activity;
import android.content.Context;

import java.util.function.Consumer;

public final class ConsentProvider {

    public static ConsentState getState(Context context) {
        return new ConsentState(context);
    }

    public static void loadDialog(Activity activity, Consumer<ConsentDialog> onLoaded, Consumer<ConsentError> onFailed) {
        onLoaded.accept(new ConsentDialog());
    }
}
