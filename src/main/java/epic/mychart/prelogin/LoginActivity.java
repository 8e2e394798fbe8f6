package epic.mychart.prelogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.PreLoginMyChartActivity;
import epic.mychart.customobjects.WPApplication;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.LockingViewPager;
import epic.mychart.customviews.WPAnimatedTextView;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.preferences.PreferencesActivity;
import epic.mychart.springboard.MainActivity;
import epic.mychart.utilities.DeviceTimer;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAnimations;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPWeb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends PreLoginMyChartActivity implements ViewPager.OnPageChangeListener, TextWatcher, ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Keys for saved instance state; the pack and unpack methods must use the same ones.
     */
    private final static String STATE_ISLOGINHIDDEN = "ilh";
    private final static String STATE_AREGOINGTOSPRINGBOARD = "agts";
    private final static String STATE_DIDLOGIN = "LoginActivity.State_DidLogin";
    private final static String STATE_USERNAME = "LoginActivity.State_Username";

    /**
     * Request codes told apart in onActivityResult.
     */
    private final static int REQUEST_WEBSERVER = 2;
    private final static int REQUEST_EULA = 3;
    private final static int REQUEST_PREFERENCES = 4;

    /**
     * While true, isDataReady reports false and getServers reloads the list from the stored org
     * IDs, finishing if there are none.
     */
    public static boolean didChangeList = false;
    public boolean softKeyboardOut;

    public static final String USERNAME = "mychart.prelogin.LoginActivity.Extras_UserName";
    public static final String PREFERRED_ORGS = "mychart.prelogin.LoginActivity.Extras_Preferred_Orgs";
    public static final String SELECTED_ORG = "mychart.prelogin.LoginActivity.Extras_Selected_Org";

    /**
     * Static, so the selected page survives recreation of this activity within the same process.
     * getServers keeps a non-zero value over the SELECTED_ORG extra.
     */
    private static int currentPosition = 0;

    private LockingViewPager pager;
    private LoginAdapter adapter;
    private boolean goingToSpringBoard;
    private ViewGroup indicatorContainer;
    private View leftArrow;
    private View rightArrow;
    private View rootView;
    private boolean loginHidden;
    private String orgIDs;
    private final static String CUSTOM_SERVER_PATH = "/WCF/Epic.MyChartMobile/MyChartMobile.svc/rest";

    private final ArrayList<WebServer> serverList = new ArrayList<WebServer>();
    private final HashMap<String, String> usernameMap = new HashMap<String, String>();
    private boolean instanceStateRestored = false;
    private boolean didLogin = false;
    private boolean eulaAccepted = false;

    private String outUrl;

    private WPAnimatedTextView txtBack = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Reset the list-changed flag whenever the login screen is created.
        didChangeList = false;
        handleQuittingApp();

        // Nothing below runs once the activity is finishing.
        if(!this.isFinishing())
        {
            // Server selection is launched only after the EULA has been accepted (see
            // REQUEST_EULA).
            eulaAccepted = Storage.getApplicationBoolean("Preference_EULAAccepted_01", false);
            if(eulaAccepted)
            {
                if(!havePreferredList(false))
                {
                    launchServerSelection();
                }
                else if(!DeviceTimer.isDeviceTimedOut() && !areLoggingOut() && (!instanceStateRestored || goingToSpringBoard))
                {
                    // Go straight to the springboard when the device timer hasn't expired and no
                    // logout is under way. After a state restore, this happens only if the saved
                    // state said we were already heading there.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);

                    // These flags make areStayingHere false, so onStart and onResume leave the
                    // session alone and doLoad skips fetching servers.
                    loginHidden = true;
                    goingToSpringBoard = true;
                }
                else
                {
                    // Staying on the login screen, so areStayingHere can now be true.
                    loginHidden = false;
                    goingToSpringBoard = false;
                }
            }
            else    // In case they haven't accepted the EULA on this device yet, take the user to the EULA screen
            {
                launchEULA();
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        handleQuittingApp();
        // 'Going Back' isn't really possible from the Login Activity (There isn't a screen before it!)
        // So, we don't have to check anywhere but onStart() to see if it's appropriate to do actions that
        // we always want to do when we're 'staying here'
        if(this.areStayingHere(true))
        {
            // Passing true re-reads the stored org IDs, so a list changed elsewhere is noticed
            // before the locale and custom strings are reset.
            WPLocale.reset(getResources());
            CustomStrings.removeAll();
        }

        super.onStart();
    }

    @Override
    public void onResume()
    {
        handleQuittingApp();
        // If we're staying on the login screen, clear out anything left over from a previous session
        if(this.areStayingHere(false))
        {
            didLogin = false;
            Session.clear();

            SharedPreferences.Editor editor = this.getPrefEditor();
            WPUtil.destroyPhylactery(editor);
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_WEBSERVER:   // Handle the return from the server selection
                switch(resultCode)
                {
                    case Activity.RESULT_OK:
                        if(!havePreferredList(true))
                        {
                            finish();
                            // This break leaves only the inner switch. The outer break then leads
                            // to the server-list check after the switch.
                            break;
                        }
                        didSelectServer(data);
                        break;
                    default:
                        break;
                }
                break;

            case REQUEST_EULA:        // Handle the EULA getting done one way or another
                switch(resultCode)
                {
                    case Activity.RESULT_OK:
                        eulaAccepted = true;
                        // Point of interest: Only server selection if we already got the EULA agreed to
                        launchServerSelection();
                        // Returning skips the server-list check after the switch. Without the
                        // return, a result lacking PREFERRED_ORGS would finish the activity right
                        // after server selection was launched.
                        return;
                    case Activity.RESULT_CANCELED:
                        finish();
                        return;
                    default:
                        return;
                }

            // When present, the custom server is always at index 0 and is recognised by its
            // "custom:" org ID prefix. Inserting or removing it shifts currentPosition so the same
            // server stays selected: position 2 becomes 3 after an insert. Replacing it in place
            // leaves the position alone.
            case REQUEST_PREFERENCES:
                WebServer tempServer = PreLoginUtil.createCustomServerItem(this);
                if(tempServer == null)
                {
                    // There is no custom server anymore: if one is at the front of the list, remove it
                    // (moving the current position back along with it).
                    if(serverList.size() > 0 && (serverList.get(0)).getOrgID().startsWith("custom:"))
                    {
                        serverList.remove(0);
                        if(currentPosition > 0)
                        {
                            currentPosition--;
                        }
                    }
                }
                else
                {
                    // Now we check to see if we already added our server, since we don't want to add duplicates.
                    if(serverList.size() > 0 && (serverList.get(0)).getOrgID().startsWith("custom:"))
                    {
                        // We've already added a custom server; replace it with the current custom server.
                        serverList.set(0, tempServer);
                    }
                    else
                    {
                        serverList.add(0, tempServer);
                        currentPosition++;
                    }
                }
                // Returns so the server-list check after the switch is not applied to the
                // preferences result.
                return;

            default:
                break;
        }

        // Reached only for server selection results and unknown request codes, because the EULA
        // and preferences branches return. If the returned intent has no PREFERRED_ORGS entries,
        // including a cancelled selection with null data, the activity finishes.
        if(!serversAreAvailable(data))
            finish();
    }

    @Override
    protected void doLoad()
    {
        if(!this.isFinishing() && !goingToSpringBoard)
        {
            this.getServers();
        }
    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState)
    {
        // Keys must match those read in unpackInstanceState.
        savedInstanceState.putBoolean(STATE_AREGOINGTOSPRINGBOARD, goingToSpringBoard);
        savedInstanceState.putBoolean(STATE_ISLOGINHIDDEN, loginHidden);
        savedInstanceState.putBoolean(STATE_DIDLOGIN, didLogin);
        savedInstanceState.putSerializable(STATE_USERNAME, usernameMap);
    }

    @Override
    protected void unpackInstanceState(Bundle outState)
    {
        goingToSpringBoard = outState.getBoolean(STATE_AREGOINGTOSPRINGBOARD);
        loginHidden = outState.getBoolean(STATE_ISLOGINHIDDEN);
        didLogin = outState.getBoolean(STATE_DIDLOGIN);
        // Restores the usernames typed per org ID before recreation.
        usernameMap.putAll((HashMap<String, String>) outState.getSerializable(STATE_USERNAME));

        // onCreate reads this flag when deciding whether to jump to the springboard.
        instanceStateRestored = true;
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        // The live server list is handed to the next instance across a configuration change.
        // getServers then finds a non-empty list and makes no phone book request.
        return serverList;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(final Object data)
    {
        if(data != null)
        {
            serverList.addAll((Collection<WebServer>)data);
        }

        // Reports whether any servers came across.
        return serverList.size() > 0;
    }

    @Override
    protected void setupBasicLayout()
    {
        pager = (LockingViewPager) this.findViewById(R.id.Login_Pager);

        // This is what handles the spacing between the pages of the viewpager, so that when you scroll through them, you have
        // a nice white spacing between each page without having to code that stuff.
        float margin = this.getResources().getDisplayMetrics().density * 5;
        pager.setOnPageChangeListener(this);
        // 5 dp rounded to pixels: density 2.0 gives 10.
        pager.setPageMargin(Math.round(margin));
        indicatorContainer = (ViewGroup) this.findViewById(R.id.Login_IndicatorContainer);

        rightArrow = this.findViewById(R.id.Login_RightArrow);
        leftArrow = this.findViewById(R.id.Login_LeftArrow);

        adapter = new LoginAdapter(LoginActivity.this, serverList);

        rootView= this.findViewById(R.id.Login_FrameParent);
        // Layout changes are watched to detect the soft keyboard; see onGlobalLayout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        txtBack = (WPAnimatedTextView) this.findViewById(R.id.Login_Back);
        txtBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackClicked(v);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void displayData()
    {
        if(this.areStayingHere(false))
        {
            if(serverList.size() == 0)
            {
                launchServerSelection();

                // With no servers, the stored selection is cleared.
                Storage.setApplicationString("PrefOrgId", "");
            }
            else
            {
                // Clamped to the last server when the list has shrunk.
                int position = getCurrentPosition();

                indicatorContainer.removeAllViews();

                // Only show the indicator dots if we have more than one server to show.
                if(serverList.size() > 1)
                {
                    indicatorContainer.setVisibility(View.VISIBLE);
                    // Whole-number density times 2, in pixels: density 2.0 gives 4, and 1.5 gives
                    // 2.
                    int padding = (int)this.getResources().getDisplayMetrics().density * 2;

                    for (int i = 0; i < serverList.size(); i++)
                    {
                        ImageView image = new ImageView(this);
                        if (i == position)
                            image.setImageResource(R.drawable.dotindicator_full);
                        else
                            image.setImageResource(R.drawable.dotindicator_empty);
                        image.setPadding(padding, padding, padding, padding);
                        indicatorContainer.addView(image);
                    }
                }
                else
                {
                    indicatorContainer.setVisibility(View.GONE);
                }

                pager.setAdapter(adapter);
                // Jumps without animation.
                pager.setCurrentItem(position, false);

                // Remember which org is currently shown.
                Storage.setApplicationString("PrefOrgId", serverList.get(position).getOrgID());
                arrowVisibilityInPosition(position, false);
            }
        }
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected boolean isDataReady()
    {
        // Not ready while didChangeList is set, so the list is reloaded rather than reused.
        return this.serverList.size() > 0 && !didChangeList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates only once, so repeated calls don't add duplicate items.
        if(menu.findItem(R.id.LoginMenu_ServerSelect) == null)
            this.getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.LoginMenu_ServerSelect:
                this.launchServerSelection();
                return true;
            case R.id.Menu_Preferences:
                this.launchPreferences();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean launchPreferences()
    {
        Intent intent = new Intent(this, PreferencesActivity.class);
        this.startActivityForResult(intent, REQUEST_PREFERENCES);
        return true;
    }


    /**
     * Results in whether or not we can be sure that the LoginActivity has its data ready,
     * and is appropriate for anything calling this method to expect that it would continue
     * down whatever path (probably onResume()), rather than destroying like it would in
     * much of the onResume,onCreate,onStart,etc (see beginning of onCreate)
     * @param recheckOrgIDs Set to true if we want to have the method check for a new list of OrgIDs
     * otherwise, just checks to see if there is a current list that isn't out of date
     */
    private boolean areStayingHere(boolean recheckOrgIDs)
    {
        return !this.isFinishing() && havePreferredList(recheckOrgIDs)
                && !goingToSpringBoard && eulaAccepted;
    }

    private void setServerUrl(WebServer server)
    {
        String url = server.getUrl();

        if(server.isCustom())
        {
            // Only custom servers get CUSTOM_SERVER_PATH appended; other URLs are used as given.
            // The result becomes the global WPApplication.serverUrl.
            url = url + CUSTOM_SERVER_PATH;
        }

        WPApplication.serverUrl = url;
    }

    /**
     * Retrieves all of the servers the user has selected as their preferred servers
     */
    private void getServers()
    {
        // A changed list is reloaded from the stored org IDs; if none are left, the activity
        // finishes.
        if(didChangeList)
        {
            didChangeList = false;
            if(!WPString.isNullOrWhiteSpace(orgIDs))
            {
                // Parse the stored org IDs into a list
                final List<String> orgIDList = WPUtil.parseDelimited(orgIDs, '^');

                loadPreferredOrgs(orgIDList);
            }
            else
            {
                this.finish();
            }
        }
        else if(serverList.size() == 0)
        {
            List<WebServer> servers = getIntent().getParcelableArrayListExtra(PREFERRED_ORGS);
            if (servers != null && !servers.isEmpty())
            {
                serverList.addAll(servers);
                // A non-zero position kept from earlier wins over the SELECTED_ORG extra, which
                // defaults to 0.
                currentPosition = currentPosition > 0 ? currentPosition : getIntent().getIntExtra(SELECTED_ORG, 0);
                int position = getCurrentPosition();
                String username = getIntent().getStringExtra(USERNAME);
                if(!WPString.isNullOrWhiteSpace(username))
                {
                    // The username extra is filed under the selected org so its field starts
                    // filled.
                    usernameMap.put(serverList.get(position).getOrgID(), username);
                }
                displayData();
            }
            else if(!WPString.isNullOrWhiteSpace(orgIDs))
            {
                // Parse the stored org IDs into a list
                final List<String> orgIDList = WPUtil.parseDelimited(orgIDs, '^');

                if(!orgIDList.isEmpty())
                {
                    // Get the entire of the orgs from webservice in order to get their login URL and such for the app
                    loadPreferredOrgs(orgIDList);
                }
            }
        }
        else
        {
            displayData();
        }
    }

    private void loadPreferredOrgs(final List<String> orgIDList)
    {
        WPAsyncTask<WPList<WebServer>> task = new WPAsyncTask<WPList<WebServer>>(this, new WPAsyncListener<WPList<WebServer>>()
            {
                @Override
                public void onTaskCompleted(final WPList<WebServer> orgList)
                {
                    serverList.clear();
                    // Slots follow the order of orgIDList, so servers appear in the user's stored
                    // order rather than the phone book's order. Example: IDs "B^A" and a phone
                    // book of A, C, B give [B, A]. C is dropped, and an ID with no match leaves a
                    // null slot that is skipped below. A repeated ID fills only its first slot.
                    final WebServer[] wsList = new WebServer[orgIDList.size()];

                    for(WebServer ws : orgList.getObjectList())
                    {
                        int index = orgIDList.indexOf(ws.getOrgID());

                        if(index >= 0)
                            wsList[index] = ws;
                    }

                    // Add our custom org at the front when we clear our list
                    WebServer customItem = PreLoginUtil.createCustomServerItem(LoginActivity.this);
                    if (customItem != null)
                    {
                        serverList.add(customItem);
                    }

                    for(WebServer ws : wsList)
                    {
                        if(ws != null)
                            serverList.add(ws);
                    }

                    displayData();
                }

                @Override
                public void onTaskFailed(final WPCallInformation taskInfo)
                {
                    handleFailedTask(taskInfo, true, true);
                }
            });

        task.getPhoneBook();
    }

    /**
     * Determines if an intent that is passed back from some other activity has any stored servers
     * in it.
     * @param intent The intent passed back to the login activity
     * @return true if there is a list of servers to look at
     */
    private boolean serversAreAvailable(Intent intent)
    {
        boolean servicesAreAvailable = false;
        if(intent != null)
        {
            // See if there are any Orgs that will tell us whether or not we have servers..
            final ArrayList<Parcelable> orgs = intent.getParcelableArrayListExtra(LoginActivity.PREFERRED_ORGS);
            // An empty list counts the same as none.
            servicesAreAvailable = orgs != null && orgs.size() > 0;
        }

        return servicesAreAvailable;
    }

    /**
     * Whether there are preferences in as OrgID's in the application storage,
     * @param recheckPrefs If set to true, calls getApplicationString() to re-compile the string list of orgIDs
     * @return True if it has a good list of preferred server orgIDs, otherwise false
     */
    private boolean havePreferredList(boolean recheckPrefs)
    {
        // The stored org IDs are re-read only when asked or when the cached value is blank;
        // otherwise the cached string is reused.
        if(recheckPrefs || WPString.isNullOrWhiteSpace(orgIDs))
            orgIDs = Storage.getApplicationString("Preference_Webservers", "");
        return orgIDs.length() > 0;
    }

    public void launchServerSelection()
    {
        Intent intent = new Intent(this, PreferredProvidersActivity.class);
        instanceStateRestored = false;
        this.startActivityForResult(intent, REQUEST_WEBSERVER);
    }

    public void handleLoginAttempt(WebServer server, final TextView txtUsername, final TextView txtPassword)
    {
        // The username is trimmed, but the password is taken exactly as typed.
        final String username = txtUsername.getText().toString().trim();
        final String password = txtPassword.getText().toString();

        // The global server URL is set before validation, so it changes even when the attempt
        // stops at an empty field.
        setServerUrl(server);

        // Put the trimmed username back and clear the password field.
        txtUsername.setText(username);
        // The password field is cleared before any check, so every outcome requires retyping it.
        txtPassword.setText("");

        if(username.length() == 0)
        {
            this.displayOkAlert(R.string.login_emptyfield, -1, false, server.getLoginIDLabel());
        }
        else if(password.length() == 0)
        {
            this.displayOkAlert(R.string.login_emptyfield, -1, false, server.getLoginPWLabel());
        }
        else
        {
            // Set once both fields are filled, before the custom URL check.
            didLogin = true;

            // A custom server without a URL gets an alert and no request.
            if(server.isCustom() && (server.getUrl()==null || server.getUrl().length()==0))
            {
                this.displayOkAlert(R.string.login_emptyserverurl);
            }
            else
            {
               WPAsyncTask<AuthenticateResponse.LoginResultType> task = new WPAsyncTask<AuthenticateResponse.LoginResultType>(this, getResources().getString(R.string.loadingdialog_login), new WPAsyncListener<AuthenticateResponse.LoginResultType>()
               {
                   @Override
                   public void onTaskCompleted(AuthenticateResponse.LoginResultType result)
                   {
                       if(result != AuthenticateResponse.LoginResultType.Success)
                       {
                           WPLocale.reset(getResources());
                           txtPassword.requestFocus();
                           handleLoginFail(result);
                       }
                       else
                       {
                           // Point the custom strings at the org we just logged into.
                           CustomStrings.setOrgID(server.getOrgID());

                           // The keyboard seems to stick around and not go away when the Login Activity leaves,
                           // so we hide it here to make sure it isn't showing when we login
                           // and it won't cover up anything.
                           InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                           inputManager.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);

                           // Remember the username for this org if the user chose to save it.
                           saveUsername(server, username);

                           Intent intent;

                           // Where should we go next?

                           String termsStateString = (String) Session.get("keep_login_termsconditions");

                           // Any value other than the three handled here goes to the terms screen
                           // with a resource of -1.
                           if(termsStateString.equals("DoNotShow"))
                           {
                               // If the user doesn't need to see anything concerning the Terms and Conditions,
                               //   they go straight to the springboard. We set the DeviceTimeStamp right here.
                               intent = new Intent(LoginActivity.this, MainActivity.class);
                               // Only the direct route stamps the device timer here.
                               DeviceTimer.setDeviceTimestamp();
                           }
                           else
                           {
                               // Otherwise, we need to go to the Terms and Conditions Activity, to show the
                               //   terms and conditions stuff that needs to be shown.

                               int proxyAlertResources = -1;

                               if(termsStateString.equals("ProxyDisclaimerOnly"))
                               {
                                   proxyAlertResources = R.string.login_proxydisclaimeralert;
                               }
                               else if(termsStateString.equals("UpdatedTerms"))
                               {
                                   proxyAlertResources = R.string.login_updatedtermsconditionsalert;
                               }

                               // And since they're going to the TC Activity, we instead include a String Resource
                               //   key to let the TC Activity know which alert to show.
                               intent = new Intent(LoginActivity.this, TermsConditionsActivity.class);
                               intent.putExtra("extras_termsconditionsresource", proxyAlertResources);
                           }

                           // We can finally remove this Key/Value pair we were using to know which one to launch to.
                           Session.remove("keep_login_termsconditions");

                           // Store the org's custom app name, package and default color for the springboard.
                           Session.add("keep_appname", server.getCustomAppName());
                           Session.add("keep_apppackage", server.getCustomAppPackage());
                           Session.add("keep_defaultcolor", server.getDefaultColor());

                           // Marks the login screen hidden before leaving it, so it isn't treated
                           // as staying.
                           loginHidden = true;
                           startActivity(intent);
                       }
                   }

                   @Override
                   public void onTaskFailed(WPCallInformation taskInfo)
                   {
                       WPLocale.reset(getResources());
                       handleFailedTask(taskInfo, false, true);
                   }
               });
               // The org's locale is applied for the request, and both failure paths reset it.
               WPLocale.setAll(server, getResources());
               task.login(username, password, this , server.getOrgID());
            }
        }
    }

    /**
     * Determines what Alert, if any, should be displayed in the event that a login returns a non-success result.
     * @param result The LoginResultType returned from the login Async Task
     */
    private void handleLoginFail(AuthenticateResponse.LoginResultType result)
    {
        // The general alert is used unless a case below matches. Only AppVersionTooLow sets a
        // title; otherwise -1 is passed.
        int alertText = R.string.login_alertgeneral;
        int title = -1;

        switch(result)
        {
            case Failed:
                alertText = R.string.login_alertloginfailed;
                break;
            case PasswordExpired:
                alertText = R.string.login_alertpasswordexpired;
                break;
            case LoginInactive:
                alertText = R.string.login_alertlogininactive;
                break;
            case LoginDeleted:
                alertText = R.string.login_alertlogindeleted;
                break;
            case LoginExpired:
                alertText = R.string.login_alertloginexpired;
                break;
            case UnauthorizedWebsite:
                alertText = R.string.login_alertunauthorizedwebsite;
                break;
            case MaxAttemptsExceeded:
                alertText = R.string.login_alertmaxattemptsexceeded;
                break;
            case LoginServerError:
            case RedirectToHome:
            case NoResponse:
                alertText = R.string.login_alertservererror;
                break;
            case AppVersionTooLow:
                alertText = R.string.login_customerminversionerror;
                title = R.string.login_customerminversiontitle;
                break;
            case NoAccess:
                alertText = R.string.login_alertnoaccess;
                break;
            case ReadOnly:
                alertText = R.string.login_alertreadonly;
                break;
            case InternalError:
                alertText = R.string.generic_servererror;
                break;
            case NotSecure:
                alertText = R.string.generic_badsecurityerror;
                break;
            default:
                break;
        }

        this.displayOkAlert(alertText, title, false);
    }

    public String getSavedUsername(WebServer server)
    {
        String savedUsername = "";

        // Has the user already typed a username for this server?
        //   If so, put that text quickly into the field as we scroll to the server.
        if(usernameMap.containsKey(server.getOrgID()))
        {
            savedUsername = usernameMap.get(server.getOrgID());
        }
        else
        {
            // Nothing typed yet for this org: the stored username is used only when the save
            // preference is on.
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            if(defaultPrefs.getBoolean("Preference_SaveUsername", false))
            {
                // If they're retrieving this for the first time, and have the option
                //   to save the username, pull it from here:
                savedUsername = Storage.getApplicationString(server.getOrgID()+"Preference_UserName", "");

                // If there is none stored under the org ID, fall back to a username stored under the server's URL
                if(WPString.isNullOrWhiteSpace(savedUsername))
                {
                    savedUsername = defaultPrefs.getString(server.getUrl(), "");

                    // Move it under the org ID and remove the URL entry
                    if(!WPString.isNullOrWhiteSpace(savedUsername))
                    {
                        Storage.setApplicationString(server.getOrgID()+"Preference_UserName", savedUsername);
                        defaultPrefs.edit().remove(server.getUrl()).commit();
                    }
                }
                // Cached even when empty, so later lookups for this org skip storage.
                usernameMap.put(server.getOrgID(), savedUsername);
            }
            else
            {
                // In the case that they saved it at some point, and unchecked the preference, we delete them:
                String storedUsername = Storage.getApplicationString(server.getOrgID()+"Preference_UserName", "");
                // The org-keyed entry is removed first. The URL-keyed entry is removed only when
                // no org-keyed one existed, so clearing both can take two calls. Nothing is cached
                // here, so every call rechecks.
                if(!WPString.isNullOrWhiteSpace(storedUsername))
                {
                    Storage.removeApplicationSetting(server.getOrgID()+"Preference_UserName");
                }
                else
                {
                    String linkedUsername = defaultPrefs.getString(server.getUrl(), "");
                    if(!WPString.isNullOrWhiteSpace(linkedUsername))
                    {
                        defaultPrefs.edit().remove(server.getUrl()).commit();
                    }
                }
            }
        }

        return savedUsername;
    }

    /*
 * If the Save Username Preference boolean is true,
 *   Saves the Username to the Mobile POC indicated by the Server paramater
 * @param server - The Web Server that the activity is focused upon currently.
 * @param username - The username that should be saved to the correlating Web Server.
 */
    private void saveUsername(WebServer server, String username)
    {
        // Only writes; turning the preference off is handled in getSavedUsername.
        if(Storage.getUserSettingBoolean("Preference_SaveUsername"))
        {
            Storage.setApplicationString(server.getOrgID()+"Preference_UserName", username);
        }
    }

    private void launchEULA()
    {
        Intent intent = new Intent(this, EULAActivity.class);
        this.startActivityForResult(intent, REQUEST_EULA);

    }

    /**
     * Used to handle the return from the WebServer selection process
     * @param data The unmarshalled information from the ServerSelection activity
     */
    private void didSelectServer(final Intent data)
    {
       // The list is replaced outright; a missing extra leaves it empty.
       serverList.clear();
        final List<WebServer> servers = data.getParcelableArrayListExtra(PREFERRED_ORGS);
        if(servers != null)
        {
            serverList.addAll(servers);
        }

        currentPosition = data.getIntExtra(SELECTED_ORG, 0);
        // The list is fresh, so no reload is pending.
        didChangeList = false;
    }

    private void arrowVisibilityInPosition(int position, boolean forceHide)
    {
        // The left arrow is hidden on the first page and the right arrow on the last, so with one
        // server both are hidden. forceHide hides both regardless.
        boolean isHidden = position == 0;
        WPAnimations.doFade(this, leftArrow, !(isHidden || forceHide), -1);
        isHidden = position >= serverList.size()-1;
        WPAnimations.doFade(this, rightArrow, !(isHidden || forceHide), -1);
    }

    private int getCurrentPosition()
    {
        // Clamps only downward; an empty list gives -1.
        if(currentPosition >= serverList.size())
            currentPosition = serverList.size()-1;
        return currentPosition;
    }

    public void onArrowClicked(View v)
    {
        switch(v.getId())
        {
            case R.id.Login_LeftArrow:
                pager.arrowScroll(View.FOCUS_LEFT);
                break;
            case R.id.Login_RightArrow:
                pager.arrowScroll(View.FOCUS_RIGHT);
                break;
            default:
                break;

        }
    }

    public void onBackClicked(View v)
    {
        switch(v.getId())
        {
            case R.id.Login_Back:
                this.launchServerSelection();
                break;
            default:
                break;

        }
    }

    /**
     * When there is more than one server, hides the arrows while the pager is moving
     * and shows the appropriate ones again once it comes to rest.
     *
     * {@inheritDoc}
     *
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        // With a single server the arrows stay hidden and are left alone.
        if(serverList.size() > 1)
        {
            switch(state)
            {
                case ViewPager.SCROLL_STATE_DRAGGING:   // on Drag, then hide the arrows
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    arrowVisibilityInPosition(this.getCurrentPosition(), false);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int newPosition)
    {
        // Re-selecting the current page changes nothing.
        if(newPosition != currentPosition)
        {
            // The old page's password is scrubbed and its dot emptied while currentPosition still
            // points at it, so these steps must stay ahead of the assignment below.
            int position = getCurrentPosition();
            adapter.scrubPassword(position);
            ImageView image = (ImageView) indicatorContainer.getChildAt(position);
            if(image != null)
                image.setImageResource(R.drawable.dotindicator_empty);
            currentPosition = newPosition;
            position = getCurrentPosition();
            image = (ImageView) indicatorContainer.getChildAt(position);
            if(image != null)
                image.setImageResource(R.drawable.dotindicator_full);
            // The stored selection follows the page.
            Storage.setApplicationString("PrefOrgId", serverList.get(position).getOrgID());

            adapter.onKeyboardChange(softKeyboardOut, currentPosition);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Keeps the text typed for the current org, so getSavedUsername returns it when the user
        // scrolls back.
        String orgID = serverList.get(getCurrentPosition()).getOrgID();
        usernameMap.put(orgID, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count)
    {
    }

    @Override
    public void onGlobalLayout()
    {
        if(serverList.size() > 0)
        {
            // A height gap over 100 px is taken as the soft keyboard being open: a 1920 px root
            // around a 1100 px frame gives 820.
            int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
            if(heightDiff > 100)
            {
                // The adapter hears only about changes, not about every layout pass.
                if(!softKeyboardOut)
                {
                    softKeyboardOut = true;
                    adapter.onKeyboardChange(softKeyboardOut, getCurrentPosition());
                }
            }
            else
            {
                if(softKeyboardOut)
                {
                    softKeyboardOut = false;
                    adapter.onKeyboardChange(softKeyboardOut, getCurrentPosition());
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The adapter gets the back press first; the default runs only if it returns false.
        if(!adapter.onBackPressed(getCurrentPosition()))
            super.onBackPressed();
    }

    public void hideControlsForWebView(WebView webView, boolean hide)
    {
        Rect r = new Rect();
        // Acts only when the web view has a visible area on screen.
        if(webView.getGlobalVisibleRect(r))
        {
            // Paging is locked while the controls are hidden for the web view.
            pager.setLocked(hide);
            arrowVisibilityInPosition(getCurrentPosition(), hide);

            WPAnimations.doFade(this, indicatorContainer, !hide, -1);
            WPAnimations.doFade(this, txtBack, !hide, -1);
        }
    }

    public void setOutUrl(String url)
    {
        outUrl = url;
    }

    @Override
    public void yesClicked()
    {
        WPWeb.launchBrowser(this, outUrl);
        // Cleared after any answer, so a later prompt can't reuse this URL.
        outUrl = "";
    }

    @Override
    public void noClicked()
    {
        outUrl = "";
    }

    @Override
    public void nothingClicked()
    {
        outUrl = "";
    }
}
