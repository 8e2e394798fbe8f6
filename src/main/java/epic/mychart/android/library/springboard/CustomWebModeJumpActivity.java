/*
 * Shows a custom feature's web mode in a web view screen. createIntent packs the title and web
 * mode into extras, and readIntentExtras unpacks them, sets the close button and starts the web
 * session for that mode.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * Shows a custom feature's MyChart web mode: the mode's page is opened through a web session, with a close
 * button and the feature's title.
 */
public class CustomWebModeJumpActivity extends JavaScriptWebViewActivity
{
    private static final String EXTRA_TITLE = "CustomWebModeJumpActivity#title";
    private static final String EXTRA_WEB_MODE = "CustomWebModeJumpActivity#webMode";

    public static Intent createIntent(Context context, String title, String webMode)
    {
        Intent intent = new Intent(context, CustomWebModeJumpActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_WEB_MODE, webMode);
        return intent;
    }

    @Override
    protected void loadContent()
    {
        // title is filled only from the intent extra in readIntentExtras, so it is null here if
        // that extra was not set.
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);
        this.button = 1;
        title = intent.getStringExtra(EXTRA_TITLE);
        loadingContainer = findViewById(R.id.Loading_Container);

        // The web mode extra is handed on unchanged, including null when the intent lacks it.
        loadWebSession(intent.getStringExtra(EXTRA_WEB_MODE), null, true);
    }
}
