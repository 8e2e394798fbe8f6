package epic.mychart.android.library.customactivities;

import android.content.Intent;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * An activity that displays a customized version of a web browser.
 */
public class CustomWebViewActivity extends JavaScriptWebViewActivity
{
    // A static variable listing a url.
    public static String currentUrl = "";

    // A variable that's true when this custom web view is loading MyChart content.
    private boolean isMyChartWebsite;

    /**
     * Override of isNotErrorPage() to avoid false errors when viewing content from a non-MyChart website.
     */
    @Override
    protected boolean isNotErrorPage(String url)
    {
        // If a MyChart website is being viewed, return whatever JavaScriptWebViewActivity's version of isNotErrorPage() returns.
        if (isMyChartWebsite)
        {
            // Error page detection applies only to MyChart content.
            return super.isNotErrorPage(url);
        }

        // Otherwise, return true always to avoid false errors on non-MyChart websites.
        return true;
    }

    /**
     * Sets the title read from the intent.
     */
    @Override
    protected void loadContent()
    {
        //Set the title
        setTitle(title);
    }

    /**
     * Reads the title, URL and allowed hosts from the intent and loads the page.
     */
    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);
        this.button = 1;

        this.title = intent.getStringExtra("epic.mychart.android.library.customactivities" +
                ".JavaScriptWebViewActivity#title");
        this.loadingContainer = findViewById(R.id.Loading_Container);

        // currentUrl is static, so it holds what the most recently set up instance read; an
        // older instance that is still open sees the newer value. A missing boolean extra counts
        // as a non-MyChart site.
        currentUrl = intent.getStringExtra("CustomWebViewActivity#URL");
        isMyChartWebsite = intent.getBooleanExtra("CustomWebViewActivity#IsMyCWebsite", false);
        ArrayList<String> allowedHosts = intent.getStringArrayListExtra(
                "CustomWebViewActivity#AllowedHosts");

        // allowedHosts is null when the extra is absent and is passed on as is.
        this.loadSessionUrl(currentUrl, allowedHosts, false, "", null);

    }
}
