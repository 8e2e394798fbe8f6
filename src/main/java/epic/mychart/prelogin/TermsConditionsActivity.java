package epic.mychart.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import epic.mychart.android.R;
import epic.mychart.customactivities.PreLoginMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.general.WPLog;
import epic.mychart.springboard.MainActivity;
import epic.mychart.utilities.DeviceTimer;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * Handles the activity for displaying the terms and conditions.
 */
public class TermsConditionsActivity extends PreLoginMyChartActivity {
    TermsConditions termsConditions;
    private boolean isDataLoaded;
    private boolean isNonConfigStateRestored;
    private int resource;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termsconditions);
        // Loading runs only on a fresh start; when the activity is rebuilt from saved state, the
        // terms come back through unpackNonConfigurationInstance instead.
        if (!this.isFinishing() && !WPUtil.isSavedInstance(savedInstanceState, this)) {
            // The extra is a string resource id, or -1. It picks the alert shown over the page
            // and, in doLoad, which document is fetched.
            resource = this.getIntent().getExtras().getInt("extras_termsconditionsresource");
            doLoad();
            if(resource != -1) {
                displayOkAlert(resource);
            }
        }
    }

    /**
     * Download the terms and conditions view.
     */
    @Override
    protected void doLoad() {
        WPAsyncTask<TermsConditions> task = new WPAsyncTask<TermsConditions>(this, new WPAsyncListener<TermsConditions>() {
            @Override
            public void onTaskCompleted(final TermsConditions data) {
                // A null result or blank terms shows an error and closes the screen. isDataLoaded
                // is still set below, so isDataReady reports true either way.
                if (data == null || WPString.isNullOrEmpty(data.getTerms())) {
                    displayOkAlertThenFinish(R.string.termsconditions_couldnotload);
                } else {
                    termsConditions = data;
                    String terms = formatTerms(termsConditions.getTerms());
                    termsConditions.setTerms(terms);
                    displayData();
                }
                isDataLoaded = true;
            }

            @Override
            public void onTaskFailed(WPCallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        });
        // Parameters are sent only when several locales are allowed, and then with the 2011
        // namespace and the current language; otherwise params stays null.
        String[] params = null;
        if (WPLocale.getMultipleLocalesAllowed()) {
            task.setNamespace(WPAsyncTask.Namespace.MyChart_2011_Service);
            params = new String[]{WPLocale.getLanguageString()};
        }
        // Only the proxy disclaimer alert resource fetches the disclaimer; any other value,
        // including -1, fetches the terms.
        task.getObject(resource == R.string.login_proxydisclaimeralert ? "proxyDisclaimer" : "termsConditions", params, TermsConditions.class, "string", false);
    }

    /**
     * No instance state is saved for the terms and conditions.
     */
    @Override
    protected void packInstanceState(final Bundle b) {

    }

    @Override
    protected void unpackInstanceState(final Bundle b) {

    }

    /**
     * Remember the terms and conditions that have been downloaded.
     */
    @Override
    protected Object packNonConfigurationInstance() {
        // The stored object already holds the formatted terms, with proxy names inserted and % not
        // yet escaped, so a restore calls displayData without formatting again.
        return termsConditions;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(final Object data) {
        // A null object leaves isNonConfigStateRestored false, so false is returned.
        if (data != null) {
            termsConditions = (TermsConditions) data;
            if (termsConditions != null) {
                isNonConfigStateRestored = true;
            }
        }
        return isNonConfigStateRestored;
    }

    /**
     * Set up the basic layout for the accept and decline.
     */
    @Override
    protected void setupBasicLayout() {
        // Find View
        final Button accept = (Button) this.findViewById(R.id.TermsConditions_Accept);
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                WPAsyncTask<String> task = new WPAsyncTask<String>(TermsConditionsActivity.this, new WPAsyncListener<String>() {
                    @Override
                    public void onTaskCompleted(final String data) {
                        // Acceptance counts as successful when the response contains "true"
                        // anywhere.
                        if (data.contains("true")) {
                            // Order: mark done, start MainActivity, close this screen, then stamp
                            // the device time.
                            markAsDone();
                            //Move to the main activity
                            Intent next = new Intent(TermsConditionsActivity.this, MainActivity.class);
                            TermsConditionsActivity.this.startActivity(next);
                            TermsConditionsActivity.this.finish();
                            DeviceTimer.setDeviceTimestamp();
                        } else {
                            displayOkAlertThenFinish(R.string.termsconditions_couldnotaccept);
                        }
                    }

                    @Override
                    public void onTaskFailed(final WPCallInformation callInfo) {
                        handleFailedTask(callInfo, false);
                    }
                });
                task.get("acceptTermsConditions", false);
            }
        });
        final Button decline = (Button) this.findViewById(R.id.TermsConditions_Decline);
        decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Declining only records an audit entry and closes the screen; nothing is sent to
                // the server.
                WPUtil.audit(new WPLog(WPLog.WPLogType.TermsandConditions, WPLog.CommandActionType.Get, "Decline"));
                TermsConditionsActivity.this.finish();
            }
        });
    }

    @Override
    protected boolean isDataDisplayed() {
        // Always false, so the base class never treats the page as already shown.
        return false;
    }

    @Override
    protected boolean isDataReady() {
        // Ready after a restore or after the download callback, including a failed load.
        return isNonConfigStateRestored || isDataLoaded;
    }

    @Override
    protected void displayData() {
        String text = termsConditions.getTerms();
        // Example: "100% free" becomes "100%25 free", while "%20" stays "%20".
        text = text.replaceAll("%(?![0-9a-fA-F]{2})", "%25"); //Escape any % that does not already start a percent-encoded sequence
        final WebView wv = (WebView) this.findViewById(R.id.TermsConditions_Text);
        wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
    }

    /**
     * Inserts the proxy's name into the terms/disclaimer strings.
     *
     * @param terms The original terms/disclaimer string.
     * @return The updated terms/disclaimer string.
     */
    private String formatTerms(String terms) {
        // Entry 0 of the session list is never named; only entries 1 to size-1 are listed. The
        // switch counts entry 0 too.
        List<AuthenticateResponse> originalProxies = (List<AuthenticateResponse>) Session.get("keep_sPatientAccess");

        // Build the list of proxies
        StringBuilder proxies = new StringBuilder();

        // To get a clean comma delineated list of proxies we have to do some fancy logic.
        int proxyCount = originalProxies.size();
        // With the default separator, 4 entries give "<b>B</b>, <b>C</b>, and <b>D</b>". With 0 or
        // 1 entries the list is empty.
        switch (proxyCount) {
            // No proxy? No list!
            case 1:
                break;

            // Only one proxy? Just get that one
            case 2:
                proxies.append("<b>").append(originalProxies.get(1).getName()).append("</b>");
                break;

            // Two proxies? Let's put an "and" between them, like in "A and B"
            case 3:
                // Exactly two names take no separator, only the localized "and".
                proxies.append("<b>").append(originalProxies.get(1).getName()).append("</b> ").append(getString(R.string.general_and)).append(" <b>").append(originalProxies.get(2).getName()).append("</b>");
                break;
            // More than two? Let's put an "and" and the last comma in, like in "A, B, and C"
            default:
                for (int i = 1; i < proxyCount; i++) {
                    proxies.append("<b>").append(originalProxies.get(i).getName()).append("</b>");

                    if (i == proxyCount - 2) {
                        String fancy = String.format("%s%s ", CustomStrings.get(CustomStrings.StringType.ListSeparatorPrimary, ", "), getString(R.string.general_and));
                        proxies.append(fancy);
                    } else if (i != proxyCount - 1) {
                        proxies.append(CustomStrings.get(CustomStrings.StringType.ListSeparatorPrimary, ", "));
                    }
                }
                break;
        }

        // Format the terms with the new proxy list
        return terms.replaceAll("\\Q@MYCHART@PATIENTLIST@\\E", java.util.regex.Matcher.quoteReplacement(proxies.toString()));
    }
}
