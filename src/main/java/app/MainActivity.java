/*
 * Requests consent information when created and, on each result without consent, asks
 * ConsentManager to retry with this activity as listener; errors are ignored.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import app.consent.ConsentManager;

public class MainActivity extends Activity implements ConsentManager.ConsentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConsentManager.requestConsentInfo(this, this);
    }

    @Override
    public void onResult(boolean hasConsent) {
        if (!hasConsent) {
            ConsentManager.retryConsentRequest(this, this);
        }
    }

    @Override
    public void onError() {
    }
}
