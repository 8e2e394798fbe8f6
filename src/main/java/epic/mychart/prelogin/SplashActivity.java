package epic.mychart.prelogin;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import epic.mychart.android.R;
import epic.mychart.customactivities.PreLoginMyChartActivity;
import epic.mychart.customobjects.WPApplication;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity represents a splashscreen for the MyChart application. This is loaded first, and
 * after the splashscreen is loaded, then the login screen is loaded.
 *
 */
public class SplashActivity extends PreLoginMyChartActivity {

    private static final String ANDROID_MIN_VERSION_TAG = "MinAndroidVersion";

    private Intent intent;
    private Animation splashAnimation;

    /**
     * Launch needs two calls of launchIntentIfReady, one from the animation and one after the
     * phonebook load, in either order.
     */
    private AtomicBoolean readyToContinue;
    private final ArrayList<WebServer> preferredList = new ArrayList<WebServer>();
    private int selectedPosition = 0;
    private String serverID;

    /**
     * Method called when the activity gets called for the first time. Sets up the view,
     * common variables and data.
     *
     * @param savedInstanceState The data that was stored when the activity was last
     * destroyed by the system.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // May finish this activity, in which case the rest of the setup is skipped.
        killTaskIfDuplicate();
        // convertPrefs must run before getServer, whose fallback reads PrefOrgId from application
        // storage. getServer fills serverID, which selectServer uses to pick the starting
        // position.
        if (!isFinishing()) {

            // convert stored preference data (ONETIME)
            convertPrefs();

            // do we have an org/server specified in a url intent?
            getServer();

            readyToContinue = new AtomicBoolean();
            splashAnimation = AnimationUtils.loadAnimation(this, R.anim.splashanim);
            splashAnimation.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationEnd(Animation animation) {
                    launchIntentIfReady();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    launchIntentIfReady();
                }

                @Override
                public void onAnimationStart(Animation animation) {}
            });

            // Start the loading animation.
            findViewById(R.id.SplashView_Image).setAnimation(splashAnimation);
            splashAnimation.start();

            checkPhoneBookMinVersion();
        }

        // Disable HTTP keep alive.
        System.setProperty("http.keepAlive", "false");
    }

    private void killTaskIfDuplicate() {
        // Kill any duplicate task(s) if there are multiple tasks on the stack
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(Integer.MAX_VALUE);
        for(ActivityManager.RunningTaskInfo info : runningTasks) {
            // A task based on this package with more than one activity means the app is already
            // running, so this splash finishes instead of starting a second login.
            if(info.baseActivity.getPackageName().equals("epic.mychart.android")) {
                if(info.numActivities > 1) {
                    finish();
                    break;
                }
            }
        }
    }

    //check to make sure that our Android version is high enough to read the phonebook.  If it's not, clear out our kept phonebook (since we won't be able to read it)
    private void checkPhoneBookMinVersion()
    {
    	// Stored IDs are read when the request is made, not when it completes.
    	final List<String> orgIDs =  WPUtil.parseDelimited(Storage.getApplicationString("Preference_Webservers", ""),'^');
        WPAsyncTask<WPList<WebServer>> task = new WPAsyncTask<WPList<WebServer>>(this, new WPAsyncListener<WPList<WebServer>>() {
            @Override
            public void onTaskCompleted(WPList<WebServer> orgList) {
                HashMap<String, String> orgInfo = orgList.getExtraElements();
                if (orgInfo.containsKey(ANDROID_MIN_VERSION_TAG))
                {
                	String minVersion = orgInfo.get(ANDROID_MIN_VERSION_TAG);
                	// A phonebook that needs a newer Android version is cleared and an alert
                	// shown; returning here skips launchIntentIfReady, so the login screen is not
                	// started from this path.
                	if (!WPApplication.isGoodVersion(minVersion))
                	{
                		//if it DOESN'T handle it, then it's an error, and we should get rid of this.
                		Storage.nixPhonebook();
                		displayOkAlert(R.string.login_phonebookminversionerror, R.string.login_phonebookminversiontitle, true);
                		return;
                	}
                }
                selectServer(orgList, orgIDs);
            }

            private void selectServer(WPList<WebServer> orgList, final List<String> orgIDs) {
                // Same ordering as the preferred providers screen: slots follow the stored ID
                // order and IDs missing from the phonebook are skipped.
                WebServer[] wsList = new WebServer[orgIDs.size()];
                for(WebServer ws : orgList.getObjectList()) {
                    int index = orgIDs.indexOf(ws.getOrgID());
                    if(index >= 0) {
                        wsList[index] = ws;
                    }
                }

                // The custom server entry is put first only when no stored ID is exactly "custom".
                if (orgIDs.indexOf("custom") < 0) {
                    WebServer customItem = PreLoginUtil.createCustomServerItem(SplashActivity.this);
                    if (customItem != null) {
                        preferredList.add(customItem);
                    }
                }

                for (WebServer ws : wsList) {
                    if (ws != null) {
                        preferredList.add(ws);
                    }
                }

                // If serverID matches no entry, selectedPosition stays 0.
                if(isServerSelected()) {
                    int i = 0;
                    for(WebServer myServer : preferredList) {
                        if(serverID.equals(myServer.getOrgID())) {
                            selectedPosition = i;
                            break;
                        }
                        i++;
                    }
                }

                launchIntentIfReady();
            }

            @Override
            public void onTaskFailed(WPCallInformation info) {
                handleFailedTask(info, true);
            }
        });
        task.setShowDialog(false);
        task.getPhoneBook();

    }

    /**
     * A null, empty or whitespace-only ID counts as no selection.
     */
    protected boolean isServerSelected() {
        return !WPString.isNullOrWhiteSpace(serverID);
    }

    private void getServer()
    {
    	//a launching link may carry the org ID as an "orgid=<id>" segment of its path


    	Intent intent = getIntent();
    	if (intent != null) //the intent isn't required to be non-null, but we should check anyway
    	{
    		Uri data = intent.getData();
        	if (data != null) //data MAY be null, and if it is null we aren't going to find any orgid
        	{
        		String path = data.getPath();
        		if (!WPString.isNullOrWhiteSpace(path))	//there's no guarantee that getPath will be non-null
        		{
        			// E.g. path "/x/orgid=123" splits into "", "x" and "orgid=123", the last
        			// giving ["orgid", "123"]. The key match ignores case, and a later matching
        			// segment overrides an earlier one.
        			String[] paramSets = path.split("/");
        			for (String ps : paramSets)
        			{
        				String[] params = ps.split("=");
        				if (params.length > 1)	//a segment like "orgid=" with nothing after it splits into fewer than two elements, hence checking first
        				{
        					if (params[0].equalsIgnoreCase("orgid"))
        					{
        						serverID = params[1];
        						PreLoginUtil.addWebServerToPreferred(serverID);
        					}
        				}
        			}
        		}
        	}
    	}

    	//if we didn't find a serverID from past param sets, let's get the locally stored one from preferences
    	if (WPString.isNullOrWhiteSpace(serverID))
    		serverID = Storage.getApplicationString("PrefOrgId", "");
    }

    /**
     * Moves the stored webserver list and preferred org from the old shared preferences
     * into application storage, and removes the old entries.
     *
     */
    private void convertPrefs()
    {
        // Runs only while the flag is unset; once set, the old preferences are never read again.
        if(!Storage.getApplicationBoolean("Preference_Webservers_In_Sys",false))
        {
            //Runs only once; the flag set below marks the migration as done.
            SharedPreferences prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
            String webservers = prefs.getString("Preference_Webservers", "");
            String orgID = prefs.getString("PrefOrgId", "");
            // Old values are read into locals before being removed; missing keys become "" in the
            // new storage.
            prefs.edit()
                .remove("Preference_Webservers")
                .remove("prefSrv")
                .remove("prefSrvNm")
                .remove("prefSrvImgHndl")
                .remove("prefSrvLocs")
                .remove("prefSrvColor")
                .remove("Preference_IsCustomServer")
                .remove("PrefOrgId")
                .remove("PrefloginIDlabel")
                .remove("PrefloginPWlabel")
                .remove("Preference_Array_Of_Options")
                .commit();

            Storage.getApplicationEditor()
                .putString("Preference_Webservers", webservers)
                .putString("PrefOrgId", orgID)
                .putBoolean("Preference_Webservers_In_Sys", true)
                .commit();
        }
    }

    @Override
    protected void doLoad() {
        // No data to load
    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState) {
        // There are no fields that need to be saved to generate the activity again.
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        // There are no fields that need to be saved to generate the activity again.
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // There are no fields that need to be saved to generate the activity again.
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        // There are no fields that need to be saved to generate the activity again.
        return false;
    }

    @Override
    protected void setupBasicLayout() {
        // Nothing should be done here
    }

    @Override
    protected void displayData() {
        // No data to display
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    private void launchIntentIfReady() {
        // getAndSet returns the previous value: the first caller sees false and only sets the
        // flag, and the second sees true and launches.
        boolean continuing = readyToContinue.getAndSet(true);
        if(continuing) { // Make sure we only launch the intent once
            markAsDone();
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("mychart.prelogin.LoginActivity.Extras_Selected_Org", selectedPosition);
            intent.putExtra("mychart.prelogin.LoginActivity.Extras_Preferred_Orgs", preferredList);
            startActivity(intent);
        }
    }
}
