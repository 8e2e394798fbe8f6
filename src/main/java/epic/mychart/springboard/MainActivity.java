package epic.mychart.springboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.appointments.AppointmentsActivity;
import epic.mychart.billing.BillingActivity;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.ProxyGallery;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.healthadvisories2013.HealthAdvisoriesActivity;
import epic.mychart.healthsummary.HealthSummaryActivity;
import epic.mychart.medications.MedicationsActivity;
import epic.mychart.messages.MessagesActivity;
import epic.mychart.testresults.TestResultsActivity;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPNetwork;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Home screen grid of feature buttons. It is drawn only after the custom-feature fetch has
 * settled, and it carries the proxy gallery, the icon menu and the color picker.
 */
public class MainActivity extends TitledMyChartActivity {
    private static final int TAKE_NEW_PICTURE = 0;
    private static final int CHOOSE_PICTURE_FROM_GALLERY = 1;
    private static final int CHANGE_COLOR = 2;
    protected MainMenuGridAdapter adapter;
    /**
     * The adapter keeps this exact list, so addButtons clears and refills it in place and never
     * replaces it.
     */
    private final ArrayList<WPFeature> buttons = new ArrayList<WPFeature>(7);
    /**
     * Alert type mapped to its count. A type with no entry shows a badge of 0.
     */
    protected final HashMap<String, Integer> badgeMap = new HashMap<String, Integer>(0);
    private boolean isNonConfigStateRestored;
    private boolean isDataLoaded;
    private boolean isCustomFeaturesLoaded;
    private boolean galleryProxyChange = false;
    /**
     * Cleared and refilled in place, like buttons, because the saved state and addButtons read
     * this same instance.
     */
    private final ArrayList<WPCustomFeature> features =  new ArrayList<WPCustomFeature>(0);
    /**
     * Counts feature icon downloads still pending. Each started download adds one and
     * completeImageAndDisplayDataIfDone takes one away.
     */
    protected AtomicInteger featureImagesBeingLoaded = new AtomicInteger(0);
    private AlertDialog alert;
    private Dialog colorDialog;
    private Uri photoUri;
    private ProxyGallery proxyGallery;
    private ProxyGalleryAdapter proxyListAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt from scratch here, so every view reference and listener has to be
        // set up again before the data can be shown.
        initLayout();
        setupTitleLayout();
        setupTitleListeners();
        setupBasicLayout();

        // Refresh the view for display
        if (isNonConfigStateRestored || isDataLoaded) {
            displayData();
        }
    }

    /**
     * Method that subclasses can override to perform any actions involved
     * with loading the data onto the screen. This should include setting
     * up non-configuration data as well as unpacking state information.
     */
    @Override
    protected void doLoad() {
        // The two fetches run independently and can finish in either order. Badges redraw the
        // screen only once getFeatures has set isDataLoaded, so whichever finishes last draws the
        // final state.
        getBadgeNumbers();
        getFeatures();
    }

    /**
     * Method that subclasses implement to configure basic aspects of the layout.
     * This includes setting adapters and performing layout operations that do not
     * require data.
     */
    @Override
    protected void setupBasicLayout() {
        GridView gridview = (GridView)findViewById(R.id.Main_GridView);
        adapter = new MainMenuGridAdapter(this, buttons);
        gridview.setAdapter(adapter);
        LayoutInflater inflater = getLayoutInflater();
        // With attachToRoot true, inflate returns Main_Root, so the loader has to be looked up
        // inside it. The grid shows this loader while the buttons list is empty.
        View loader = inflater.inflate(R.layout.loadingdialog, (ViewGroup)findViewById(R.id.Main_Root), true).findViewById(R.id.Loading_Container);
        gridview.setEmptyView(loader);
        setupProxyGallery();
        // buildAlerts must run before setupListeners, which looks up the color buttons inside
        // colorDialog.
        buildAlerts();
        setupListeners();
    }

    /**
     * Method that subclasses implement to store any instance data required for rotating the app.
     * @param savedInstanceState    The bundle to store data to.
     */
    @Override
    protected void packInstanceState(Bundle savedInstanceState) {
        // Nothing to store for the main activity
    }

    /**
     * Method that subclasses implement to restore any instance data upon app rotation.
     * @param savedInstanceState    The bundle to retrieve data from.
     */
    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        // Nothing to restore for the main activity
    }

    /**
     * Method that subclasses implement to store data returned from onLoadData. Note that while this is
     * similar to onSaveInstanceState, it is specifically for data.
     * @return An object containing the reference data from this activity; may be null.
     */
    @Override
    protected Object packNonConfigurationInstance() {
        // Returning null before anything is loaded keeps the next instance from treating empty
        // collections as restored data.
        MainActivityState result = null;

        if (isDataLoaded || isNonConfigStateRestored) {
            result = new MainActivityState();
            // Holds references only; unpackNonConfigurationInstance copies the contents into the
            // new instance's own collections.
            result.badgeMap = badgeMap;
            result.customFeatures = features;
        }

        return result;
    }

    /**
     * Method that subclasses implement to restore data returned from onLoadData. Note that this is in
     * the constructor so any data requiring initialization should be handled subsequently.
     * @param data  The previously saved data, or null if there is none.
     * @return True if data was stored and extracted, false otherwise.
     */
    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        // Null or any other object type counts as nothing restored.
        isNonConfigStateRestored = data != null && data instanceof MainActivityState;

        if (isNonConfigStateRestored) {
            MainActivityState state = (MainActivityState)data;
            badgeMap.clear();
            badgeMap.putAll(state.badgeMap);
            features.clear();
            features.addAll(state.customFeatures);
        }

        return isNonConfigStateRestored;
    }

    /**
     * Method that subclasses implement to add dynamic content to the screen after the data is available.
     */
    @Override
    protected void displayData() {
        addButtons();
        setupColors();
        // The session must hold iLocalUserIndex as an Integer; if it is absent, unboxing throws.
        proxyGallery.setSelection(((Integer)Session.get("iLocalUserIndex")).intValue());
    }

    /**
     * Method that returns whether or not the data is already on the screen.
     * This should be true if the data is loaded using a background thread and is already visible;
     * since reloading the same data may cause undesired effects on the UI, that data should not be shown.
     * @return True if the data is already on the screen, false otherwise.
     */
    @Override
    protected boolean isDataDisplayed() {
        // Always reports the data as not on screen.
        return false;
    }//isDataDisplayed()

    /**
     * Method that returns whether the data is ready to be displayed.
     * Subclasses should override this if they have their own prerequisites before displaying data.
     * @return True if the required objects to display data are present; otherwise false.
     */
    @Override
    protected boolean isDataReady() {
        // Both flags must be set. A failed custom-feature fetch leaves isCustomFeaturesLoaded
        // false, so this stays false even though that path still calls displayData.
        return (isNonConfigStateRestored || isDataLoaded) && isCustomFeaturesLoaded;
    }

    /**
     * Method that subclasses implement to return the resource id for the layout.
     * @return The resource id of the layout for this activity.
     */
    @Override
    protected int layoutID() {
        return R.layout.main;
    }

    /**
     * Gives the TMCA a chance to carry out any events associated with a proxy change.
     */
    @Override
    public void onProxyChange() {
        ((TextView) findViewById(R.id.TitleBar_Title)).setText((String)Session.get("sPatientName"));
        // Redraws with the current data at once, then doLoad fetches badges and features again and
        // redraws when they arrive.
        addButtons();
        doLoad();
        if(!galleryProxyChange)
            proxyGallery.setSelection(((Integer)Session.get("iLocalUserIndex")).intValue());
        // Reset after every proxy change so the flag affects only a single call.
        galleryProxyChange = false;
        setupColors();
    }

    /**
     * Get an Alert Builder specific to the MainActivity
     * @return An alert builder for the MainActivity
     */
    @Override
    protected AlertDialog.Builder generateNoNetworkAlertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setMessage(R.string.generic_noconnectionpostlogin);
        builder.setTitle(R.string.generic_noconnectiontitle);
        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {}
        });

        return builder;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only if the menu does not already contain the icon item, so repeated calls do
        // not add it twice.
        if (menu.findItem(R.id.MainMenu_Icon) == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns their selected Menu Item
     * @param item The item currently selected
     * @return true if an option was selected and an action performed, else false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        if(item.getItemId() == R.id.MainMenu_Icon) {
            alert.show();
            success = true;
        }
        else
            success = super.onOptionsItemSelected(item);
        return success;
    }

    /**
     * This will get an image from one of the 2 methods the user selected and
     * attempt to crop the image. If no crop app can be found then the original, uncropped image will set the users icon
     * @param requestCode Which activity was intent was returned from
     * @param resultCode Did the Activity end successfully (OK, CANCEL...)?
     * @param data If there is data returned from the Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK){
            // Request codes used here: 3 is a gallery pick and 4 a camera capture, both started
            // from the icon menu; 6 is the crop result; 7 with result code 102 triggers a reload.
            if((requestCode == 3 || requestCode == 4)) {
                Uri imageUri;
                //If picked from the gallery then use the image they chose
                if(requestCode == 3){
                    imageUri = data.getData();
                }
                else{    //Else use the temporary camera location that we saved as the usericonlocation string
                    // The camera was told to write to the path saved under usericonlocation, so no
                    // URI comes back in data. The path is read back from storage and then removed.
                    imageUri = Uri.parse(Storage.getApplicationString("usericonlocation", ""));
                    Storage.removeApplicationSetting("usericonlocation");
                }
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setType("image/*");

                // No activity answers the crop action means the picked image is used uncropped.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

                int size = list.size();

                if (size == 0) { //There does not exist an app to be used to crop the image, so don't crop the image
                    changeUserUri(imageUri);
                } else {
                    //Set Intent Data and Extras, info about cropped image
                    intent.setData(imageUri);
                    // Requests a square 200 x 200 crop with a 1:1 aspect ratio.
                    intent.putExtra("outputX", 200);
                    intent.putExtra("outputY", 200);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    Uri croppedImageUri = Uri.fromFile(getCameraStoreFile());
                    // Saved so that the request 6 branch can find the cropped file once the crop
                    // activity returns.
                    Storage.setApplicationString("croppedusericonlocation", croppedImageUri.toString());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri); //Store image in specified file location
                    Intent i = new Intent(intent);
                    // Targets the first matching crop activity directly instead of showing a
                    // chooser.
                    ResolveInfo res = list.get(0);
                    //Use first app found with ACTION_CROP intent and attempt to crop image
                    i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    startActivityForResult(i, 6);
                }
            }
            else if(requestCode == 6){
                changeUserUri( Uri.parse(Storage.getApplicationString("croppedusericonlocation", "")));
                Storage.removeApplicationSetting("croppedusericonlocation");
            }
        }
        // Checked apart from RESULT_OK because this case uses its own result code, 102.
        if((requestCode == 7) && (resultCode == 102)){
            doLoad();
        }
    }

    /**
     * Sets up the listeners for use by the Activity
     */
    private void setupListeners()
    {
        // Indices 0 to 6 match the seven buttons in colordialog. The index is saved per user and
        // later turned into colors by getUserColor.
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_1),0);
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_2),1);
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_3),2);
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_4),3);
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_5), 4);
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_6),5);
        setColorButtonOnClick(colorDialog, (Button)colorDialog.findViewById(R.id.ColorDialog_7),6);
    } //setupListeners()

    /**
     * Sets up the AlertDialog for use throughout the Main Menu
     */
    private void buildAlerts()
    {
        colorDialog = new Dialog(this);
        colorDialog.setContentView(R.layout.colordialog);
        colorDialog.setTitle(R.string.main_selectcolor);

        // The order of these items fixes the indices handled in onClick: 0 takes a photo, 1 picks
        // from the gallery, 2 opens the color picker.
        final CharSequence[] array = {getString(R.string.titledmychartactivity_iconmenuphoto), getString(R.string.titledmychartactivity_iconmenuchoose), getString(R.string.titledmychartactivity_iconmenucolor)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.titledmychartactivity_iconmenutitle));

        builder.setItems(array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The capture file lives under external storage, so a photo is only offered
                    // while it is mounted.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent capturePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoUri = Uri.fromFile(getCameraStoreFile());
                        Storage.setApplicationString("usericonlocation", photoUri.toString());
                        capturePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(capturePictureIntent, 4);
                    } else {
                        displayOkAlert(R.string.titldemychartactivity_nosdcard);
                    }
                } else if (item == 1) {
                    // The gallery option requires mounted external storage too.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent choosePictureIntent =
                                new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        choosePictureIntent.setType("image/*");
                        startActivityForResult(choosePictureIntent, 3);
                    } else {
                        displayOkAlert(R.string.titldemychartactivity_nosdcard);
                    }
                } else if(item == 2) {
                    colorDialog.show();
                }
            }
        });

        alert = builder.create();
    }//buildAlerts()

    /**
     * This will get the badge numbers (how many new messages, labs, etc. exist?) from the
     * web service.
     */
    private void getBadgeNumbers() {
        if (WPUtil.isFeatureEnabled("ALERTS")) {
            // Loads without a progress dialog, so the grid's loader is the only progress the user
            // sees.
            WPAsyncTask<WPList<Alert>> task = new WPAsyncTask<WPList<Alert>>(this,
                    new WPAsyncListener<WPList<Alert>>() {
                        @Override
                        public void onTaskCompleted(WPList<Alert> data) {
                            List<Alert> list = data.getObjectList();
                            badgeMap.clear();
                            for (Alert alert : list) {
                                badgeMap.put(alert.getType(), alert.getCount());
                            }

                            // Before the features have settled, redrawing is left to getFeatures'
                            // completion.
                            if (MainActivity.this.isDataLoaded) {
                                MainActivity.this.displayData();
                            }
                        }

                        @Override
                        public void onTaskFailed(WPCallInformation info) {
                            // Warns only on an I/O failure or when there is no network; any other
                            // failure silently shows the menu with no badges.
                            if (info.getException() instanceof IOException || !WPNetwork.isConnectedToNetwork(MainActivity.this)) {
                                // Display a toast letting them know our servers may be down
                                Toast.makeText(MainActivity.this, R.string.main_checknetwork, Toast.LENGTH_LONG).show();
                            }
                            // Clears the badges and redraws so the menu still appears with every
                            // badge at 0.
                            badgeMap.clear();
                            MainActivity.this.displayData();
                        }
                    });
            task.setShowDialog(false);
            task.getList("alerts", null, Alert.class, "Alert");
        } else {
            // With the ALERTS feature off, every badge is 0.
            badgeMap.clear();
            if (isDataLoaded) {
                displayData();
            }
        }
    }//getBadgeNumbers()

    /**
     * Method that sends a request to the web service to get the organization's custom features
     */
    private void getFeatures() {
        // Skips the request only when both flags are already set. After a failure
        // isCustomFeaturesLoaded is false, so the next doLoad asks again.
        if (WPUtil.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.CustomFeatures)
                && (!isDataLoaded || !isCustomFeaturesLoaded)) {
            WPAsyncTask<String> task = new WPAsyncTask<String>(new WPAsyncListener<String>() {
                @Override
                public void onTaskCompleted(String data) throws Throwable {
                    // Parse the data and store it to be added later when the data is displayed.
                    WPList<WPCustomFeature> list = WPXML.parseList(data, "Feature", WPCustomFeature.class);
                    // Cleared before refilling; an empty reply leaves no custom features.
                    features.clear();
                    if (!list.getObjectList().isEmpty()) {
                        features.addAll(list.getObjectList());
                    }

                    // Load each icon if it already exists, otherwise download the file
                    for (WPCustomFeature feature : features) {
                        File dir = getFeatureImageDir();
                        // loadImage returning false means no cached icon exists in dir, so it is
                        // downloaded and counted as pending.
                        if (!feature.loadImage(dir)) {
                            // Load the image asynchronously
                            FeatureImageListener listener = new FeatureImageListener(MainActivity.this, feature);
                            feature.downloadImage(listener);
                            featureImagesBeingLoaded.incrementAndGet();
                        }
                    }

                    // If we aren't loading any images, call done here. Otherwise, wait for callbacks from downloadImage
                    if (featureImagesBeingLoaded.get() == 0) {
                        isDataLoaded = true;
                        isCustomFeaturesLoaded = true;
                        displayData();
                    }
                }

                @Override
                public void onTaskFailed(WPCallInformation info) throws Throwable {
                    // Make sure the user knows they probably won't be getting some of the standard features
                    Toast.makeText(MainActivity.this, R.string.main_customfeatureserror, Toast.LENGTH_LONG).show();

                    // Marks the data as loaded so the standard buttons still appear without the
                    // custom features.
                    isDataLoaded = true;
                    isCustomFeaturesLoaded = false;
                    displayData();
                }
            });

            String lang = WPLocale.getLanguageString();
            if (WPString.isNullOrEmpty(lang)) {
                // An empty or null language is sent as "default".
                lang = "default";
            }

            task.setShowDialog(false);
            task.setNamespace(WPAsyncTask.Namespace.MyChart_2014_Service);
            // Path arguments are the platform followed by the language, for example "Android" and
            // "default".
            task.get("customFeatures", false, new String[] { "Android", lang });
        } else {
            isDataLoaded = true;
            isCustomFeaturesLoaded = true;
            displayData();
        }
    }

    /**
     * Sets up the proxy gallery that is located at the top of MainActivity
     * if there is more than one proxy
     */
    private void setupProxyGallery()
    {
        proxyGallery = (ProxyGallery)findViewById(R.id.Main_ProxyGallery);
        // The session must hold this list, because its size is read below.
        List<AuthenticateResponse> proxyList = (List<AuthenticateResponse>)Session.get("keep_sPatientAccess");

        proxyGallery.setParent(findViewById(R.id.Main_MainSection).getRootView());

        proxyListAdapter = new ProxyGalleryAdapter(this, proxyList, this);
        proxyGallery.setAdapter(proxyListAdapter);
        proxyGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int currentUserIndex = (Integer)Session.get("iLocalUserIndex");

                // Tapping the patient already selected opens the icon menu instead of switching
                // patients.
                if(position == currentUserIndex){
                    alert.show();
                    proxyGallery.clearAllAnimations();
                }
            }//onItemClick()
        });

        // With a single patient, the gallery cannot scroll and its frame is swapped for the
        // singleton frame.
        if(proxyList.size() > 1)
        {
            proxyGallery.setOnItemSelectedListener(proxyGallery.new ProxyGalleryOnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    int currentUserIndex = (Integer)Session.get("iLocalUserIndex");

                    // Only a selection that lands on a different patient switches the proxy
                    // context; landing on the current one just stops the animations.
                    if(position != currentUserIndex)
                    {
                        changeProxyContext(position, (AuthenticateResponse)parent.getItemAtPosition(position));
                    }
                    else
                    {
                        proxyGallery.clearAllAnimations();
                    }

                    // Called in both branches so ProxyGallery's own selection handling always
                    // runs.
                    super.onItemSelected(parent, view, position, id);
                }
            });
            proxyGallery.setSelection(((Integer)Session.get("iLocalUserIndex")).intValue());

        }
        else
        {
            proxyGallery.setScrollingEnabled(false);
            findViewById(R.id.Main_ProxyGalleryBackground).setVisibility(View.GONE);
            findViewById(R.id.Main_ProxyGalleryFrame).setVisibility(View.GONE);
            findViewById(R.id.Main_ProxyGalleryGlass).setVisibility(View.GONE);
            findViewById(R.id.Main_SingletonFrame).setVisibility(View.VISIBLE);
        }
    }//setupProxyGallery()

    /**
     * Adds the buttons to the MainActivity GridView. First adds all possible enabled custom buttons,
     * and then adds the enabled, default buttons.
     */
    protected void addButtons(){
        // Only add buttons if we've already got the data
        if (isDataLoaded || isNonConfigStateRestored) {
            // Custom buttons go in first, so they appear before the standard ones.
            buttons.clear();

            addCustomerButtons(buttons, badgeMap, features);

            addStandardButtons(buttons, badgeMap);

            adapter.notifyDataSetChanged();

            // With no buttons the loader is hidden as well; otherwise the grid's empty view would
            // keep showing it.
            if(buttons.size() == 0)
            {
                findViewById(R.id.Main_GridView).setVisibility(View.GONE);
                findViewById(R.id.Loading_Container).setVisibility(View.GONE);
                findViewById(R.id.Main_Empty).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.Main_Empty).setVisibility(View.GONE);
                findViewById(R.id.Main_GridView).setVisibility(View.VISIBLE);
            }
        }
    }//addButtons()

    /**
     * This method sets all of the enabled custom buttons on the main menu of the app.
     * @param myButtons - The array list of enabled buttons
     * @param myBadgeMap - The map of badges
     * @param myFeatures - The custom features returned by the web service
     */
    public void addCustomerButtons(ArrayList<WPFeature> myButtons, HashMap<String, Integer> myBadgeMap, ArrayList<WPCustomFeature> myFeatures)
    {
        boolean didAddCustomButton = false;
        for (WPCustomFeature myFeature: myFeatures) {
            // A custom feature needs both security and validity to get a button.
            if (myFeature.hasSecurity() && myFeature.isValidFeature()) {
                myButtons.add(myFeature);
                didAddCustomButton = true;
            }
        }

        //If there are no custom buttons, but they still have prelogin custom feature info,
        //we will display a fake button
        if (!didAddCustomButton && !WPString.isNullOrWhiteSpace((String)Session.get("keep_apppackage")) && !WPString.isNullOrWhiteSpace((String)Session.get("keep_appname"))) {
            myButtons.add(new WPCustomFeature((String)Session.get("keep_apppackage"), (String)Session.get("keep_appname")));
        }
    } //addCustomerButtons()

    /**
     * This method sets all of the enabled standard buttons on the main menu of the app.
     * @param myButtons - The array list of enabled buttons
     * @param myBadgeMap - The map of badges
     */
    public void addStandardButtons(ArrayList<WPFeature> myButtons, HashMap<String,Integer> myBadgeMap){
        //Add standard MyChart buttons to the menu
        if (WPUtil.isFeatureEnabled("LABS")) {
            String s = CustomStrings.get(CustomStrings.StringType.TestResultsTitle, getString(R.string.testresults_title));
            // A missing badge key gives 0; the same rule applies to each badge below.
            int i = myBadgeMap.containsKey("NewLabs") ? myBadgeMap.get("NewLabs").intValue() : 0;
            myButtons.add(new WPBaseFeature(s, R.drawable.testresults_icon, TestResultsActivity.class, true, i));
        }

        if (WPUtil.isFeatureEnabled("INBOX")) {
            String s = CustomStrings.get(CustomStrings.StringType.MessagesTitle, getString(R.string.messages_title));
            int i = myBadgeMap.containsKey("NewMessages") ? myBadgeMap.get("NewMessages").intValue() : 0;
            myButtons.add(new WPBaseFeature(s, R.drawable.messages_icon, MessagesActivity.class, true, i));
        }

        // Any one of the three appointment features shows the button. The badge count is also
        // passed to the activity as extras_apptbadge.
        if (WPUtil.isFeatureEnabled("RECENTAPPTS")
                || WPUtil.isFeatureEnabled("RECENTVISITS")
                || WPUtil.isFeatureEnabled("APPTREVIEW")) {
            Bundle apptBundle = new Bundle();
            int i;
            if (myBadgeMap.containsKey("UpcomingAppointments")) {
                i = myBadgeMap.get("UpcomingAppointments").intValue();
            } else {
                i = 0;
            }
            apptBundle.putInt("extras_apptbadge", i);
            String s = CustomStrings.get(CustomStrings.StringType.AppointmentsTitle, getString(R.string.appointments_title));
            myButtons.add(new WPBaseFeature(s, R.drawable.appointments_icon, AppointmentsActivity.class, true, i, apptBundle));
        }

        if (WPUtil.isFeatureEnabled("MEDSREVIEW")) {
            String s = CustomStrings.get(CustomStrings.StringType.MedicationsTitle, getResources().getString(R.string.medications_title));
            myButtons.add(new WPBaseFeature(s, R.drawable.medications_icon, MedicationsActivity.class, false));
        }

        if (WPUtil.isFeatureEnabled("HEALTHREMINDERS")) {
            // The 2013 availability flag picks the newer advisories screen; otherwise the older
            // package's activity is used with the same title and badge.
            if (WPUtil.isFeatureAvailable2013(AuthenticateResponse.Available2013Features.HealthAdvisories)) {
                String s = CustomStrings.get(CustomStrings.StringType.HealthAdvisoriesTitle, getString(R.string.healthadvisories_title));
                int i = myBadgeMap.containsKey("HealthReminders") ? myBadgeMap.get("HealthReminders").intValue() : 0;
                myButtons.add(new WPBaseFeature(s, R.drawable.healthadvisories_icon, HealthAdvisoriesActivity.class, false, i));
            } else {
                String s = CustomStrings.get(CustomStrings.StringType.HealthAdvisoriesTitle, getString(R.string.healthadvisories_title));
                int i = myBadgeMap.containsKey("HealthReminders") ? myBadgeMap.get("HealthReminders").intValue() : 0;
                myButtons.add(new WPBaseFeature(s, R.drawable.healthadvisories_icon, epic.mychart.healthadvisories.HealthAdvisoriesActivity.class, false, i));
            }
        }

        if (WPUtil.isFeatureEnabled("ALLERGIES")
                || WPUtil.isFeatureEnabled("IMMUNIZATIONS")
                || WPUtil.isFeatureEnabled("HEALTHISSUES")) {
            String s = CustomStrings.get(CustomStrings.StringType.HealthSummaryTitle, getString(R.string.healthsummary_title));
            myButtons.add(new WPBaseFeature(s, R.drawable.healthsummary_icon, HealthSummaryActivity.class, false));
        }

        // Needs one of the three account inquiry features and also the 2012 Billing availability.
        if ((WPUtil.isFeatureEnabled("ACCOUNTINQUIRY")
            || WPUtil.isFeatureEnabled("HBACCOUNTINQUIRY")
            || WPUtil.isFeatureEnabled("SBOACCOUNTINQUIRY"))
            && WPUtil.isFeatureAvailable2012(AuthenticateResponse.Available2012Features.Billing)) {
            String s = CustomStrings.get(CustomStrings.StringType.BillingTitle, getString(R.string.billing_title));
            int i = myBadgeMap.containsKey("NewStatements") ? myBadgeMap.get("NewStatements").intValue() : 0;
            myButtons.add(new WPBaseFeature(s, R.drawable.billing_icon, BillingActivity.class, true, i));
        }

    } //addStandardButtons()

    /**
     * Changes the user's image uri to be the new image they selected
     * @param imageUri - The location of the image on their phone
     */
    private void changeUserUri(Uri imageUri){
        try{
            //Set new image uri string
            Storage.setApplicationString(WPUtil.userIconString(WPUtil.getWPRid()), imageUri.toString());
        }catch (NullPointerException nE) {
            //Rethrow with the uri in the message
            throw new NullPointerException("imageUri " + imageUri);
        }

        //Remove old image from the session so that it can't be used anymore
        Session.remove("keep_iconBitmap" + WPUtil.getWPRid());
        //Set icon will put the new image into the session
        WPUtil.setIcon(this, WPUtil.getWPRid(), patientImage);
        proxyListChanged();
        proxyListAdapter.notifyDataSetChanged();
    } //changeUserUri()

    /**
     * Handles the OnClick's for the choices of color the user has
     * @param dialog - The dialog to dismiss once a color is chosen
     * @param button - The button the user has selected
     * @param colorIndex - The index of the color in the color array
     */
    private void setColorButtonOnClick(final Dialog dialog, Button button, final int colorIndex)
    {
        button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saved under a key for the current WPRid, so each patient keeps their own color.
                Storage.setApplicationInteger(WPUtil.userColorString(WPUtil.getWPRid()), colorIndex);
                setupColors();
                proxyListChanged();
                proxyListAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }//setColorButtonOnClick()

    /**
     * Returns a new timestamped jpg file in the device's camera directory, creating directories as needed.
     * @return The local storage file that was created.
     */
    private File getCameraStoreFile() {
        // Files go under DCIM on external storage, which is created if it is missing.
        File storageRoot = new File(String.format("%s/DCIM/", Environment.getExternalStorageDirectory().getPath()));
        if(!storageRoot.exists()) {
            // Check to make sure the directory exists...
            storageRoot.mkdir();
        }

        // 100MEDIA is used when it exists; otherwise the Camera folder is used and created if
        // needed.
        File result = new File(storageRoot, "100MEDIA/");
        if (!result.exists()) {
            // Check to make sure the directory exists...
            result = new File(storageRoot, "Camera/");
            if (!result.exists()) {
                result.mkdir();
            }
        }
        // Named by the current millisecond count plus ".jpg", so two calls within the same
        // millisecond get the same name.
        result = new File(result, String.format("%s.jpg", System.currentTimeMillis()));
        return result;
    }

    /**
     * Tints the background and proxy frame with the user's light color and sets the title
     * icon background to the user's color.
     */
    private void setupColors()
    {
            // The light palette tints the background and gallery frame, multiplied over the
            // images; the full palette colors the title icon background.
            int color = WPUtil.getUserColor(this, WPUtil.getWPRid(), R.array.LightUserColors);
            ImageView backgroundImage = (ImageView)findViewById(R.id.Main_BackgroundImg);
            backgroundImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ImageView proxyFrameImage = (ImageView)findViewById(R.id.Main_ProxyGalleryFrame);
            proxyFrameImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ImageView proxyFrameBackground = (ImageView)findViewById(R.id.Main_ProxyGalleryBackground);
            proxyFrameBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            color = WPUtil.getUserColor(this, WPUtil.getWPRid(), R.array.UserColors);
            ImageView proxyIcon = (ImageView)findViewById(R.id.TitleBar_PatientImage);
            proxyIcon.setBackgroundColor(color);
    } //setupColors()

    /**
     * Marks the app as quitting when the back button is pressed
     * @param keyCode The keyCode for the button that was pressed
     * @param event The key event
     * @return Does this method handle the button that is pressed?
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the flag and still lets the base class handle the key and decide the return
            // value.
            Session.add("extras_quittingapp", true);
        }
        return super.onKeyDown(keyCode, event);
    } //onKeyDown

    //Called when a feature image finishes loading; displays the data once none are pending
    public void completeImageAndDisplayDataIfDone() {
        // Done once the pending count falls to 0 or below; only the call that reaches that point
        // finishes loading.
        if (featureImagesBeingLoaded.decrementAndGet() <= 0) {
            isDataLoaded = true;
            isCustomFeaturesLoaded = true;
            displayData();
        }
    }

    /**
     * Method to retrieve the cached custom feature images directory for the current organization, creating the directory if needed.
     */
    protected File getFeatureImageDir() {
        // Icons are cached per organization under the app's private files; mkdirs also creates
        // missing parents.
        File dir = new File(getFilesDir(), CustomStrings.getOrgID());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Class used to store some instance data over screen rotations.
     */
    private class MainActivityState {
        /**
         * Holds references to the old instance's collections; they are copied out on restore.
         */
        HashMap<String, Integer> badgeMap;
        ArrayList<WPCustomFeature> customFeatures;
    }
}//MainActivity
