/*
 * Opens a request form for other organizations in a full-screen WebView with JavaScript enabled.
 */
package epic.mychart.prelogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import epic.mychart.utilities.WPLocale;

import java.util.Locale;

// Launches a website that allows the user to request other organization(s).
@SuppressLint("SetJavaScriptEnabled")
public class TellUsActivity extends Activity {

    private static final String TELL_US_HOST = "https://requests.example/app/web/";
    private static final String TELL_US_ENDPOINT = "/ProviderRequest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
        // The URL is the host, then the default locale's language string, then the request path,
        // so the form follows the device language.
        wv.loadUrl(TELL_US_HOST + WPLocale.getLanguageString(Locale.getDefault()) + TELL_US_ENDPOINT);

        setContentView(wv);
    }
}
