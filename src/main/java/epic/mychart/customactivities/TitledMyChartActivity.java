package epic.mychart.customactivities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.WPLog;
import epic.mychart.springboard.MainActivity;
import epic.mychart.springboard.ProxyListAdapter;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * MyChartActivity that has a title displayed.  Also includes listener callbacks for selecting 
 * a different account/user ID in the list, and a button for logout.
 * 
 *
 */
public abstract class TitledMyChartActivity extends PostLoginMyChartActivity {
  //The list of other accounts to choose
  private ListView proxyList;
  //Adapter for the proxy list
  private ProxyListAdapter proxyListAdapter;
  //The dialog for the list of proxy accounts
  private Dialog proxyDialog;

  //The patient image view in the title bar; also available to child activities
  protected ImageView patientImage;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If the superclass has already finished this activity, no views are built and no listeners
    // are attached.
    if (!this.isFinishing()) {
      // Must run first: the title setup and listener steps below find their views through
      // findViewById, which needs the content view set here.
      initLayout();
      setupTitleLayout();
      setupTitleListeners();
    }
  }

  /**
   * Basic setup for initializing the main layout, such as setting the title bar and main overall layout.
   */
  protected void initLayout() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View titleView = inflater.inflate(R.layout.titlebar, null);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float scale = metrics.density;
    // The title bar is 35 dp tall, converted to pixels. At density 2.0 that is 70 px. The cast
    // truncates any fraction.
    titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(35*scale)));
    // Added after the title bar in a vertical layout, so it fills the space left below it.
    View mainView = (View)inflater.inflate(this.layoutID(), null);
    mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    layout.addView(titleView);
    layout.addView(mainView);
    
    this.setContentView(layout);
  }

  /**
   * Get the LayoutID of the title bar file.
   * @return The layout ID of the title bar layout file.
   */
  protected int getTitleLayout() {
    return R.layout.titlebar;
  }

  /**
   * Method for setting up the custom title layout.
   * Will be executed in onCreate AFTER the layout is set.
   */
  protected void setupTitleLayout(){
    setupPatientNameInTitleBar();
    setupProxyDialog();
  }

  /**
   * Default setup is just setting the patient name in the title bar field.  We need to set this every time we create, 
   * in case the Activity was destroyed and recreated with a new name
   */
  protected void setupPatientNameInTitleBar(){
    TextView title = ((TextView)this.findViewById(R.id.TitleBar_Title));
    title.setText((String)Session.get("sPatientName"));
    title.setSelected(true);
  }

  /**
   * Set up the button and list of switch patients for this view.
   * Get the list from the Session object.
   */
  protected void setupProxyDialog(){
    //Setup the proxy dialog.
    proxyDialog = new Dialog(this);
    proxyDialog.setContentView(R.layout.proxyswitch);
    proxyDialog.setTitle(this.getResources().getString(R.string.proxy_switch_title));
    proxyList = (ListView)proxyDialog.findViewById(R.id.ProxySwitch_ProxyList);

    // patientImage is assigned here, and setupProxyListener and changeProxyContext use it.
    // setupTitleLayout must therefore run before setupTitleListeners.
    patientImage = (ImageView)this.findViewById(R.id.TitleBar_PatientImage);

    //Construct List Adapter
    proxyListAdapter = new ProxyListAdapter(this, (List<AuthenticateResponse>)Session.get("keep_sPatientAccess"), this);

    // The icon and the background color are both keyed by the current WPR id, so they follow a
    // context switch.
    WPUtil.setIcon(this, WPUtil.getWPRid(), patientImage);
    patientImage.setBackgroundColor(WPUtil.getUserColor(this,  WPUtil.getWPRid(), R.array.UserColors));

    proxyList.setAdapter(proxyListAdapter);
  }

  /**
   * Set up the listeners for the title layout
   */
  protected void setupTitleListeners(){
    setupLogoutListener();
    setupProxyListener();
  }

  /**
   * Set up the listener for switching proxies.
   */
  protected void setupProxyListener(){
    // Only the exact MainActivity class makes the image open the dialog. Subclasses of
    // MainActivity do not match.
    if(this.getClass().equals(MainActivity.class)){
      patientImage.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          proxyDialog.show();
        }
      });
    }

    // Captures the dialog that exists when the listener is set. A later rebuild of proxyDialog
    // would not reach this listener.
    final Dialog dialog = proxyDialog;

    proxyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        changeProxyContext(position, (AuthenticateResponse)parent.getItemAtPosition(position));
        dialog.dismiss();
      }
    });
  }

  /**
   * Given the selected proxy, we should switch our context.
   * The details of doing so depend upon the kind of activity we are.
   * @param position  The active prox to switch to.
   * @param response  The AuthenticateResponse object to use.
   */
  protected void changeProxyContext(int position, AuthenticateResponse response){
    //Switch to new position
    int localUserIndex = (Integer)Session.get("iLocalUserIndex");
    // The previous index was read before this call because the session value is overwritten below.
    // The unboxing throws if "iLocalUserIndex" is absent.
    Session.switchContext();
    Session.add("iLocalUserIndex", position);
    String fullname = response.getName();
    Session.add("sPatientName", fullname);
    Session.add("AccessClass", response.getEnabled());

    //Update preference and save it.
    SharedPreferences.Editor ed = this.getPrefEditor();
    ed.putInt("Preference_LocalUserIndex", position);
    // Persists the chosen index so the same account can be restored later.
    ed.commit();

    //Change Patient Image Widget
    WPUtil.setIcon(this, WPUtil.getWPRid(), patientImage);
    patientImage.setBackgroundColor(WPUtil.getUserColor(this,  WPUtil.getWPRid(), R.array.UserColors));

    //Log proxy switch context events
    if (localUserIndex > 0) {
      // Index 0 counts as the user's own record, and any higher index as a proxy. Switching from 2
      // to 0 logs ProxyExit and SwitchContext, but no ProxyEnter.
      WPUtil.audit(new WPLog(WPLog.WPLogType.ProxyExit, WPLog.CommandActionType.Get, "Leaving proxy context"));
    }
    WPUtil.audit(new WPLog(WPLog.WPLogType.SwitchContext, WPLog.CommandActionType.Get, String.format("Child WPR ID: %s", WPUtil.getWPRid()), true));
    if (position > 0) {
      WPUtil.audit(new WPLog(WPLog.WPLogType.ProxyEnter, WPLog.CommandActionType.Get, "Entering proxy context"));
    }

    // Called last, after the session, preferences and icon already reflect the new account.
    onProxyChange();
  }

  /**
   * Set up the listener to support logging out when you hit the logout button
   */
  protected void setupLogoutListener(){
    //Set up the logout button click listener.
    findViewById(R.id.TitleBar_LogoutButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        doLogout(false);
      }
    });
  }

  /**
   * Refreshes the proxy list shown in the proxy dialog.
   */
  protected void proxyListChanged(){
    // The adapter reads the Session list it was built with, so call this after that list changes.
    proxyListAdapter.notifyDataSetChanged();
  }

  /**
   * Get the layout ID of the main content shown below the title bar.
   * @return The layout ID of the main content layout file.
   */
  protected abstract int layoutID();
}
