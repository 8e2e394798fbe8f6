package epic.mychart.customactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customobjects.WPApplication;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.preferences.PreferencesActivity;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPNetwork;
import epic.mychart.utilities.WPUtil;

import java.io.IOException;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parent class of all activities. Handles general initializations and events.
 *
 */

public abstract class MyChartActivity extends Activity {

    /**
     * The single shared loading dialog. It is null whenever no loading dialog is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Counts showDialog calls not yet matched by dismissDialog. The dialog closes only when this
     * count returns to zero.
     */
    private int dialogCounter = 0;
    /**
     * Set after the first setupBasicLayout call, so the layout is built only once for each
     * activity instance.
     */
    private boolean isBasicLayoutSetUp;
    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In versions later than Gingerbread, enable screenshot prevention for any activity that
        // shows sensitive information.
        if (Build.VERSION.SDK_INT > 10) {
            // FLAG_SECURE keeps the window out of screenshots. It applies to every activity that
            // runs this onCreate on API 11 and later.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Initialize the app version here.
        if (WPApplication.appVersion == "") {
            try {
                // appVersion is shared app-wide, so only the first activity to get here fills it
                // in.
                WPApplication.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is treated as critical. Post-login screens log out as if
                // quitting, and other screens show an alert and finish.
                if (this instanceof PostLoginMyChartActivity) {
                    Toast.makeText(this, R.string.generic_criticalerror, Toast.LENGTH_LONG).show();
                    ((PostLoginMyChartActivity)this).doLogout(true);
                }
                else {
                    displayOkAlertThenFinish(R.string.generic_criticalerror);
                }
            }
        }

        // Initialize Preferences
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        // Initialize configuration storage
        Storage.initStorage(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Storage is initialized on every resume as well as in onCreate.
        Storage.initStorage(this);
    }

    @Override
    protected void onPause() {
        // Pausing closes the loading dialog however many callers still hold it. It also clears the
        // count, so the next showDialog builds a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            dialogCounter = 0;
            progressDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Subclass state is added after the framework has written its own.
        packInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The returned object comes back through getLastNonConfigurationInstance in restoreState
        // after a configuration change.
        return packNonConfigurationInstance();
    }

    /**
     * Loads and/or displays the data.
     */
    protected void loadAndDisplayData() {
        // On later calls the layout already exists. Ready data is displayed only if it is not
        // already showing; otherwise it is loaded.
        if (isBasicLayoutSetUp) {
            if (isDataReady()) {
                if (!isDataDisplayed())
                    displayData();
            }
            else {
                doLoad();
            }
        }
        else {
            // On the first call the layout is built and the flag set at once, so repeated onStart
            // calls never rebuild it.
            setupBasicLayout();
            isBasicLayoutSetUp = true;
            if (isDataReady()) {
                displayData();
            }
            else {
                doLoad();
            }
        }
    }

    /**
     * Restores the saved instance state, if any, and the non-configuration instance data.
     *
     * @param savedInstanceState the saved instance state
     */
    protected void restoreState(Bundle savedInstanceState) {
        // Instance state is unpacked only when WPUtil.isSavedInstance accepts the bundle.
        // Non-configuration data is always passed on, and is null when nothing was retained.
        if (WPUtil.isSavedInstance(savedInstanceState, this)) {
            unpackInstanceState(savedInstanceState);
        }
        unpackNonConfigurationInstance(getLastNonConfigurationInstance());
    }

    /**
     * Checks if the data has been loaded. If returns false, the data is loaded.
     */
    protected abstract boolean isDataReady();

    /**
     * Checks if data has been displayed yet. If returns true, does not attempt
     * to display data.
     */
    protected abstract boolean isDataDisplayed();


    /**
     * this loads the activity's data, creating a background thread if necessary
     */
    protected abstract void doLoad();

    /**
     * this displays the activity's data
     */
    protected abstract void displayData();

    /**
     * this sets up the initial layout, if necessary. Only called once.
     */
    protected abstract void setupBasicLayout();

    /**
     * this packs the activity's instance state data into the bundle, for
     * posterity
     */
    protected abstract void packInstanceState(Bundle out);

    /**
     * this unpacks the activity's instance state data from the bundle
     */
    protected abstract void unpackInstanceState(Bundle in);

    /**
     * this binds the activity's non-configuration instance data
     */
    protected abstract Object packNonConfigurationInstance();

    /**
     * this unpacks the activity's non-configuration instance data, if it exists
     */
    protected abstract boolean unpackNonConfigurationInstance(Object in);

    /**
     * this generates the appropriate AlertBuilder for the no network case, or
     * null if none exists
     */
    protected abstract AlertDialog.Builder generateNoNetworkAlertBuilder();

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only when the item is missing, so a menu that already holds the preferences
        // item never gets a second copy.
        if (menu.findItem(R.id.Menu_Preferences) == null)
            getMenuInflater().inflate(R.menu.preferences, menu);

        return super.onCreateOptionsMenu(menu);
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Menu_Preferences:
                // Both handlers return true, so the selection counts as consumed.
                return launchPreferences();
            case R.id.Menu_About:
                return launchAbout();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected boolean launchPreferences() {
        startActivity(new Intent(this, PreferencesActivity.class));
        return true;
    }

    protected boolean launchAbout() {
        try {
            // The message is formatted with the version name and the current year. If the package
            // lookup fails, no alert is shown, but the item still counts as handled.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            displayOkAlert(R.string.menuabout_text, R.string.menu_about, false, info.versionName, Calendar.getInstance().get(Calendar.YEAR));
        }
        catch (PackageManager.NameNotFoundException e) {
            //Do nothing here.
        }

        return true;
    }

    /**
     * Displays a yes and no Alert with the default yes and no button text
     * 
     * @param strMessageID The message id
     * @param strTitleID The title, optional
     */
    protected void displayYesNoAlert(int strMessageID, int strTitleID) {
        displayYesNoAlert(strMessageID, strTitleID, R.string.generic_yes, R.string.generic_no);
    }

    /**
     * Displays a yes and no Alert.
     * 
     * @param strMessageID  The message id
     * @param strTitleID  The title, optional
     * @param strYesButtonID  The yes button text
     * @param strNoButtonID  The no button text
     */
    public void displayYesNoAlert(int strMessageID, int strTitleID, int strYesButtonID, int strNoButtonID, Object... formatters) {
        // No alert is built for an activity that is already finishing.
        if (!isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            // The formatters fill the message's placeholders. With none, the plain string is used.
            alertBuilder.setMessage(getString(strMessageID, formatters)).setPositiveButton(strYesButtonID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    yesClicked();
                }
            }).setNegativeButton(strNoButtonID, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    noClicked();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or a touch outside the alert cancels it, which calls nothingClicked,
                    // not noClicked. The buttons call dismiss, which does not fire this listener.
                    nothingClicked();
                }
            });

            //Setting the title, if one has been specified
            if (strTitleID > 0)
                alertBuilder.setTitle(strTitleID);
            else
                alertBuilder.setTitle("");

            // The title is already set at this point. A titleId of zero or less gives an empty
            // title, and -1 is the value the overloads pass.
            AlertDialog alert = alertBuilder.create();

            // display alert dialog
            try {
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                // show fails this way when the activity's window is no longer valid. cancel then
                // runs the cancel listener, so nothingClicked is still called.
                alert.cancel();
            }
        }
    }
    
    /**
     * Displays a yes and no Alert with no title.
     *
     * @param strMessageID The message id
     */
    protected void displayYesNoAlert(int strMessageID) {
        // -1 means no title.
        displayYesNoAlert(strMessageID, -1);
    }

    /**
     * User clicked no
     */
    protected void noClicked() {}



    /**
     * User clicked yes
     */
    protected void yesClicked() {}

    /**
     * User clicked neither yes nor no
     */
    protected void nothingClicked() {}

    /**
     * Displays an alert with no title.
     *
     * @param stringId The message id  of the message to be displayed
     */
    public void displayOkAlert(int stringId) {
        // Shows no title, does not finish, and uses no format arguments.
        displayOkAlert(stringId, -1, false);
    }

    /**
     * Displays an alert.
     *
     * @param stringId The message id  of the message to be displayed
     * @param titleId The title id of the alert's title
     * @param andFinish If set to true, the activity will be finished when the alert is dismissed
     * @param formatters Format arguments for the message
     */
    protected void displayOkAlert(int stringId, int titleId, boolean andFinish, Object... formatters) {
        if (!isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(String.format(getString(stringId), formatters)).setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // OK and cancel behave the same: both finish the activity when andFinish is
                    // set.
                    if (andFinish)
                        finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (andFinish)
                        finish();
                }
            });

            //Setting the title, if one has been specified
            if (titleId > 0)
                alertBuilder.setTitle(titleId);
            else
                alertBuilder.setTitle("");

            AlertDialog alert = alertBuilder.create();

            // display alert dialog
            try {
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                // Cancelling here runs the cancel listener, so andFinish still finishes the
                // activity even though the alert never appeared.
                alert.cancel();
            }
        }
    }

    /**
     * Shows what has happened in an easy-to-report format, then asks the user
     * if auto-report is possible
     *
     * @param errorId The error message id  of the message to be displayed
     * @param errorTitleId The title id of the error's title
     * @param andFinish If set to true, the activity will be finished when the alert is dismissed
     * @param info The WPCallInformation about the error
     */
    private void displayReportableAlert(int errorId, int errorTitleId, boolean andFinish, WPCallInformation info) {
        if (!isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            // The report is prepared before the alert is shown, whichever button the user picks.
            info.prepareReport(this);
            alertBuilder.setMessage(errorId)
            .setPositiveButton(R.string.generic_button_send, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Sends in the background with no loading dialog. Success shows a toast, and
                    // failure is ignored.
                    WPAsyncTask<String> task = new WPAsyncTask<String>(MyChartActivity.this, new WPAsyncListener<String>() {

                        @Override
                        public void onTaskCompleted(String data) {
                            Toast.makeText(MyChartActivity.this, R.string.generic_reportsent, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onTaskFailed(WPCallInformation info) {
                        }
                        
                    });
                    task.setShowDialog(false);
                    // The report address comes from application storage, with a built-in default.
                    String address = Storage.getApplicationString("Preference_Report_Address", "https://service.example/web/Report");
                    task.postUrl(address, info.sendReport());
                    
                    // Dismisses and finishes right after the send starts, without waiting for it
                    // to complete.
                    dialog.dismiss();
                    if (andFinish) 
                        finish();
                }
            }).setNegativeButton(R.string.generic_button_donotsend, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (andFinish) 
                        finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (andFinish)
                        finish();
                }
            });

            //Setting the title, if one has been specified
            if (errorTitleId > 0)
                alertBuilder.setTitle(errorTitleId);
            else
                alertBuilder.setTitle("");

            AlertDialog alert = alertBuilder.create();

            // display alert dialog
            try {
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                // Cancelling runs the cancel listener, so andFinish still finishes the activity.
                alert.cancel();
            }
        }
    }

    /**
     * Displays an "OK" alert and finishes the current activity when the OK button is clicked or the alert is canceled.
     *
     * @param stringId The message id  of the message to be displayed
     */
    protected void displayOkAlertThenFinish(int stringId) {
        // Always uses the warning title and finishes on OK or cancel.
        displayOkAlert(stringId, R.string.generic_warning, true);
    }

    protected void displayHttpErrorAlert(boolean andFinish, WPCallInformation info, boolean showLoadingDialog) {
        // With no network at all, a plain connection alert is shown. Otherwise a connection test
        // decides which alert appears.
        if (!WPNetwork.isConnectedToNetwork(this))
            displayOkAlert(R.string.generic_httperror, R.string.generic_httperrortitle, andFinish);
        else {
            checkNetworkStrength(R.string.generic_httperrorwithconnection, R.string.generic_httperrorwithconnectiontitle, andFinish, info, showLoadingDialog);
        }
    }

    protected void displayServerErrorAlert(boolean andFinish, WPCallInformation info) {
        displayReportableAlert(R.string.generic_servererror, R.string.generic_servererrortitle, andFinish, info);
    }

    protected void displayDeviceErrorAlert(boolean andFinish, WPCallInformation info) {
        displayReportableAlert(R.string.generic_deviceerror, R.string.generic_deviceerrortitle, andFinish, info);
    }

    protected void displayUnknownErrorAlert(boolean andFinish, WPCallInformation info, boolean showLoadingDialog) {
        checkNetworkStrength(R.string.generic_unknownerror, R.string.generic_unknownerrortitle, andFinish, info, showLoadingDialog);
        }

    /**
     * Probe request: if it succeeds the server is reachable, so the original error is offered for
     * reporting. If it fails, a plain connection alert is shown instead.
     */
    private void checkNetworkStrength(final int errorId, final int errorTitleId, final boolean andFinish, final WPCallInformation info, boolean showLoadingDialog) {
        WPAsyncTask<String> task = new WPAsyncTask<String>(this, new WPAsyncListener<String>() {

            @Override
            public void onTaskCompleted(String data) throws Throwable {
                displayReportableAlert(errorId, errorTitleId, andFinish, info);
            }

            @Override
            public void onTaskFailed(WPCallInformation info) throws Throwable {
                displayOkAlert(R.string.generic_httperror, R.string.generic_httperrortitle, andFinish);
            }
            
        });
        task.setShowDialog(showLoadingDialog);
        // The timeout defaults to 500 when ConnectionTestTimeout is not set in storage.
        task.getUrlWithTimeout("https://service.example/orginfo.xml", Storage.getApplicationInteger("ConnectionTestTimeout", 500));
    }

    protected void displayBadSecurityAlert(boolean andFinish, WPCallInformation info) {
        displayReportableAlert(R.string.generic_badsecurityerror, R.string.generic_badsecurityerrortitle, andFinish, info);
    }

    /**
     * Returns the SharedPreferences for onCreate/onSaveInstanceState to view/mutate stored preferences.
     */
    protected SharedPreferences getPreferences() {
        return this.prefs;
    }

    /**
     * Returns an Editor instance for onPause/onStop to persist the values.
     */
    protected SharedPreferences.Editor getPrefEditor() {
        // Each call returns a new Editor. Its changes persist only after commit or apply on that
        // same editor.
        return this.prefs.edit();
    }

    /**
     * Shows a loading dialog.
     *
     * @param dialogText  The text to be shown to the user in the dialog.
     * @param listener The OnCancelListener for the progress bar
     * @param showCancelButton Whether or not to show a cancel button in the progress bar
     * @param cancelListener The listener assigned to the cancel button in the progress bar
     */
    public void showDialog(String dialogText, DialogInterface.OnCancelListener listener, boolean showCancelButton, DialogInterface.OnClickListener cancelListener) {
        // Every call is counted, but only the first builds the dialog. Later calls reuse it and
        // their text, button and listeners are ignored.
        dialogCounter++;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            if (showCancelButton && cancelListener != null) {
                progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.generic_cancel), cancelListener);
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(dialogText);
            // The dialog is cancelable. With no listener given, cancelling finishes the activity.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener((listener == null) ? 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    } : listener
            );
            progressDialog.show();
        }
    }

    public void showDialog(String dialogText) {
        showDialog(dialogText, null, false, null);
    }

    /**
     * Dismisses the progress bar, should be called by the async listener when work is complete
     */
    public void dismissDialog() {
        // The count never drops below zero. Example: two showDialog calls then one dismissDialog
        // leave the count at 1, so the dialog stays.
        if (dialogCounter > 0)
            dialogCounter--;
        if (dialogCounter == 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** 
     * Checks which sub-handler should be used and passes control on.
     * @param info WPCallInformation for the failed async task. 
     * @param andFinish whether the activity should be finished after the alert is dismissed
     */
    public void handleFailedTask(WPCallInformation info, boolean andFinish) {
        handleFailedTask(info, andFinish, false);
    }

    /** 
     * Checks which sub-handler should be used and passes control on.
     * @param info WPCallInformation for the failed async task. 
     * @param andFinish whether the activity should be finished after the alert is dismissed
     * @param showLoadingDialog whether or not to show a loading dialog while the connection is checked
     */
    public void handleFailedTask(WPCallInformation info, boolean andFinish, boolean showLoadingDialog) {
        // Exceptions are classified by type. Calls without an exception are classified by HTTP
        // status code.
        if (info.isException()) {
            // Order matters: the security check runs first, and any RuntimeException counts as a
            // device error before the IOException test.
            if (info.isSecurityException()) {
                displayBadSecurityAlert(andFinish, info);
            }
            else if (info.getException() instanceof ClassCastException || 
                     info.getException() instanceof RuntimeException || 
                     info.getException() instanceof XmlPullParserException || 
                     info.getException() instanceof VirtualMachineError) {
                //This means that there's a problem on the local version.
                displayDeviceErrorAlert(andFinish, info);
            }
            else if (info.getException() instanceof IOException) {
                // I/O failures go through the connection check.
                displayHttpErrorAlert(andFinish, info, showLoadingDialog);
            }
            else {
                displayUnknownErrorAlert(andFinish, info, showLoadingDialog);
            }
        }
        else {
            // 400 is a device error, 401 a security error, 402 to 499 a connection error, and 500
            // to 599 a server error. Any other code, 0 included, is unknown.
            int statusCode = info.getStatusCode();
            if (statusCode >= 400 && statusCode < 600) {
                if (statusCode == 400) {
                    displayDeviceErrorAlert(andFinish, info);
                }
                else if (statusCode == 401) {
                    displayBadSecurityAlert(andFinish, info);
                }
                else if (statusCode >= 402 && statusCode < 500) {
                    displayHttpErrorAlert(andFinish, info, showLoadingDialog);
                }
                else if (statusCode >= 500 && statusCode < 600) {
                    displayServerErrorAlert(andFinish, info);
                }
            }
            else {
                displayUnknownErrorAlert(andFinish, info, showLoadingDialog);
            }
        }
    }
}
