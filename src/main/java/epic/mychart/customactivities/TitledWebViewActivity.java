package epic.mychart.customactivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.utilities.WPWeb;

import java.util.ArrayList;

/**
 * The base web view class that supports controlling the title bar and loading a web view
 *
 */
public class TitledWebViewActivity extends TitledMyChartActivity {
  private static final String EXTRAS_URL = "titled web url";
  private static final String EXTRAS_ALLOWEDHOSTS = "titled web allowed hosts";

  private String baseUrl;
  private WebView webview;
  private boolean didLoadOnce = false;
  private String outUrl;
  /**
   * Starts with capacity 1 and grows to fit the hosts passed in the intent.
   */
  private final ArrayList<String> allowedHosts = new ArrayList<>(1);

  /**
   * allowedHosts may be null. setupBasicLayout treats null and empty the same way: no extra hosts
   * are added.
   */
  public static Intent makeIntent(Context context, String baseUrl, ArrayList<String> allowedHosts) {
    Intent intent = new Intent(context, TitledWebViewActivity.class);
    intent.putExtra(EXTRAS_URL, baseUrl);
    intent.putExtra(EXTRAS_ALLOWEDHOSTS, allowedHosts);
    return intent;
  }

  @Override
  protected int layoutID() {
    return R.layout.myc_webview;
  }

  @Override
  protected void doLoad() {
    //There's nothing to load so don't do anything until the data displays ... we define that as ready
  }

  @Override
  protected void packInstanceState(Bundle savedInstanceState) {
    //Don't do anything; there's no important instance state
  }

  @Override
  protected void unpackInstanceState(Bundle savedInstanceState) {
    //Don't do anything; there's no important instance state
  }

  @Override
  protected Object packNonConfigurationInstance() {
    //Don't do anything; there's no important instance state
    return null;
  }

  @Override
  protected boolean unpackNonConfigurationInstance(Object nonConfigInst) {
    //There's no important instance state
    return false;
  }

  @Override
  protected void setupBasicLayout() {
    //Read the URL and the allowed hosts from the intent
    Intent i = getIntent();
    baseUrl = i.getStringExtra(EXTRAS_URL);

    ArrayList<String> paramHosts = i.getStringArrayListExtra(EXTRAS_ALLOWEDHOSTS);
    if ((paramHosts != null) && !paramHosts.isEmpty()) {
      allowedHosts.ensureCapacity(paramHosts.size());
      for (String host : paramHosts) {
        allowedHosts.add(host);
      }
    }
    // When the base URL goes outside, no WebView is set up and webview stays null. Only the
    // browser prompt is shown.
    if (WPWeb.applicationShouldHandleUrlWithAllowedHosts(baseUrl, allowedHosts)) {
      outUrl = baseUrl;
      // Kept for yesClicked, which opens this URL in the browser.
      displayYesNoAlert(R.string.web_gotobrowser, -1, R.string.web_yes, R.string.web_no, baseUrl);
    }
    else {
      //Create WebView, enable JavaScript
      webview = ((WebView) findViewById(R.id.WebView_WebView));
      WebSettings webSettings = webview.getSettings();
      webSettings.setJavaScriptEnabled(true);

      //Allow zoom controls
      webSettings.setBuiltInZoomControls(true);

      //Listen for special window requests
      webview.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
          super.onCloseWindow(window);

          //The web page just now asked to close its own window, so we'll close the "window" here
          finish();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
          super.onReceivedTitle(view, title);

          //Change the title in the title bar to reflect the web page's title
          ((TextView)findViewById(R.id.TitleBar_Title)).setText(title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
          super.onReceivedIcon(view, icon);

          //Change the icon in the title bar to reflect the web page's favicon
          ((ImageView)findViewById(R.id.TitleBar_PatientImage)).setImageBitmap(icon);
        }
      });

      //Load initial web page; for URLs outside the allowed hosts, ask whether to open them
      //in the browser instead.
      webview.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          boolean returnVal = false;
          // Returning true stops the WebView from loading the URL. Returning false lets it load in
          // place.
          if (WPWeb.applicationShouldHandleUrlWithAllowedHosts(url, allowedHosts)) {
            outUrl = url;
            displayYesNoAlert(R.string.web_gotobrowser, -1, R.string.web_yes, R.string.web_no, url);
            returnVal = true;
          }
          else {
            didLoadOnce = true;
          }

          //Return true if URL was handled externally--the WebView doesn't need to handle it
          return returnVal;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // Once any page has shown, declining a later external link keeps the activity open.
          didLoadOnce = true;
        }
      });

      webview.loadUrl(baseUrl);
    }
  }

  @Override
  protected void displayData() {
    //The data is always ready--there is no data
  }

  @Override
  protected boolean isDataDisplayed() {
    //We don't do anything like load images here--we only load the web view, and that's it-- so
    //as soon as the web view shows, the data has been completely displayed
    return true;
  }

  @Override
  protected boolean isDataReady() {
    //The Web URL is always available, before we even create the WebView.
    return true;
  }

  @Override
  public void onBackPressed() {
    //If we can go back in the WebView history, that's reasonable when the back button is pressed,
    //because it's a "web back" as opposed to leaving the whole activity.
    if (webview.canGoBack()) {
      webview.goBack();
    }
    //Otherwise, just go back within the activity
    else {
      super.onBackPressed();
    }
  }

  @Override
  public void yesClicked() {
    WPWeb.launchBrowser(this, outUrl);
    // Cleared so a stale URL cannot be reused by a later prompt.
    outUrl = "";

    // if nothing was loaded in the myc - finish
    if (!didLoadOnce) {
      this.finish();
    }
  }

  @Override
  public void noClicked() {
    // don't go to web outUrl, and close myc if nothing has loaded.
    outUrl = "";

    // if nothing was loaded in the myc - finish
    if (!didLoadOnce) {
      this.finish();
    }
  }

  @Override
  protected void nothingClicked()
  {
    outUrl = "";

    // if nothing was loaded in the myc - finish
    if (!didLoadOnce) {
      this.finish();
    }
  }
}
