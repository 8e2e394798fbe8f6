package epic.mychart.android.library.customactivities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientRefusalUtil;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.AccountUtils;
import epic.mychart.android.library.utilities.AuditLogger;

/**
 * A MyChartActivity that has a title displayed in the action bar.
 *
 */
public abstract class TitledMyChartActivity extends PostLoginMyChartActivity
{

    // A footer to be shown at the bottom of the toolbar
    protected View toolbarFooter;

    /**
     * Sets the background of the toolbar footer, if it exists.
     */
    private void setupFooter()
    {
        // Layouts without wp_toolbarfooter leave toolbarFooter null. The background is then
        // skipped, as it is when no toolbar background is available.
        toolbarFooter = findViewById(R.id.wp_toolbarfooter);
        Drawable backgroundDrawable = AccountUtils.getToolbarBackground(this);

        if (backgroundDrawable != null && toolbarFooter != null)
        {
            toolbarFooter.setBackground(backgroundDrawable);
        }
    }

   /*
    ***********************************************************************************************
    * MyChartActivity Overrides.
    ***********************************************************************************************
    */

    /**
     * Returns whether the custom ActionBar should be used.
     *
     * @return Returns true if the custom ActionBar should be used; otherwise, false.
     */
    @Override
    protected boolean usesCustomActionBar()
    {
        return true;
    }

    protected boolean isLogoutEnabled()
    {
        return true;
    }

    // Whether the title is prefixed for refusal patients.
    protected boolean shouldPrefixTitle(){
        return true;
    }

   /*
    ***********************************************************************************************
    * Content
    ***********************************************************************************************
    */

    /**
     * Gets the content's layout res ID. Must be implemented by subclasses.
     *
     * @return The content's layout res ID.
     */
    protected abstract int getLayoutResId();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // PostLoginMyChartActivity.onCreate finishes the activity for a user who is not fully
        // authenticated; no layout is inflated then.
        if (!isFinishing())
        {
            inflateContentView();

            if (shouldShowToolbar())
            {
                // When MyChartManager hides the toolbar, only the action bar views are skipped;
                // the title, patient header and footer are still applied.
                if (!MyChartManager.shouldHideToolBar())
                {
                    setUpActionBarViews();
                }

                setupToolbar();
                setupFooter();
            }

            // Runs after the layout and toolbar are set up, so subclasses can look up their views
            // here.
            onContentViewReady();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // If triggered on JavascriptWebViewActivity, and menu already defined.
        if (menu.findItem(R.id.myc_postloginmenu_logout) == null &&
                getResources().getBoolean(R.bool.Branding_Enable_Logout_Button))
        {
            // Inflating again when the item already exists would add a second logout entry.
            getMenuInflater().inflate(R.menu.wp_post_login, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.myc_postloginmenu_logout)
        {
            // With logout disabled, the subclass handles the item in onLogoutMenuItem and the
            // event still goes on to super.
            if(isLogoutEnabled())
            {
                logout();
                return true;
            }
            else
            {
                onLogoutMenuItem(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void inflateContentView()
    {
        setContentView(getLayoutResId());
    }

    /**
     * Gives a subclass a centralized area for its content ready-code.
     */
    protected void onContentViewReady()
    {
        //grab the UI controls you loaded earlier.
        //creating general models are optional.
    }

   /*
    ***********************************************************************************************
    * Patient Header
    ***********************************************************************************************
    */

    /**
     * Updates the header image for the current patient.
     */
    protected void loadPatient()
    {
        // With patient switching enabled, the header image is left unchanged.
        if (isPatientSwitchEnabled()) return;

        WPUser user = WPUser.getCurrentUser();

        // In hidden agent mode the logged-in user's own patient is shown instead of the selected
        // patient.
        if (isAgentModeHidden() && user != null)
            updateHeaderImage((WPPatient) user.getPatient(), user);
        else
            updateHeaderImage(WPUser.getSelectedPatient(), (IWPPerson) WPUser.getSelectedPerson());
    }

    /**
     * Sets the title to the current patient's nickname.
     */
    protected void updateTitle()
    {
        // Priority: the user's nickname in hidden agent mode, then the app name when no patient is
        // selected, otherwise the selected patient's nickname.
        if (isAgentModeHidden() && WPUser.getCurrentUser() != null)
            setTitle(WPUser.getCurrentUser().getNickname());
        else if (WPUser.getSelectedPatient() == null)
            setTitle(getString(R.string.app_name));
        else
            setTitle(WPUser.getSelectedPatientOrNew().getNickname());
    }

    /**
     * Sets the title for this activity.
     *
     * @param title Text to set as title for this activity.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        //If activity title must be prefixed with a string, do it here:
        if (shouldPrefixTitle())
        {
            WPPatient patient = WPUser.getSelectedPatient();
            // A patient with allowed service areas gets the title formatted with
            // wp_activity_title_for_refusal_patient and the patient name; others keep the plain
            // title. updateTitle goes through this method, so the prefix applies there too.
            if (patient != null && patient.hasAllowedServiceAreas())
                super.setTitle( getString(R.string.wp_activity_title_for_refusal_patient, title, PatientRefusalUtil.getRefusalName(this, patient, false) ) );
            else
                super.setTitle(title);
        }
        else
        {
            super.setTitle(title);
        }
    }

   /*
    ***********************************************************************************************
    * Layout
    ***********************************************************************************************
    */

    /**
     * Updates the title, the patient header image and the action bar background.
     */
    protected void setupToolbar()
    {
       updateTitle();
       loadPatient();

       if(actionBar != null)
       {
           actionBar.setBackgroundDrawable(AccountUtils.getToolbarBackground(this));
       }
    }

    /**
     * Gets the Patient Switch Enable state of this activity.
     *
     * @return True if the Patient Switch feature is enabled; otherwise, false.
     */
    protected boolean isPatientSwitchEnabled()
    {
        return false;
    }

    /**
     * Gets a value indicating whether the toolbar should be shown. Defaults to true.
     *
     * @return Returns true if the toolbar should be shown; otherwise, false.
     */
    protected boolean shouldShowToolbar()
    {
        return true;
    }

    protected boolean isAgentModeHidden(){
        return false;
    };

    protected void onLogoutMenuItem(MenuItem menuItem){};

    public void setAgentMode(String mode){
        // Only the exact value "ai-agent" switches the icon. Any other value, including null,
        // restores the selected patient's header image.
        if("ai-agent".equals(mode)){
            plainTitleDescription = true;
            customActionBarIcon.setImageResource(R.drawable.ai_sparkle_heart);
            if(actionBarIcon != null){
                actionBarIcon.setImageResource(R.drawable.ai_sparkle_heart);
            }
        }else{
            plainTitleDescription = false;
            updateHeaderImage(WPUser.getSelectedPatient(), WPUser.getCurrentUser());
        }

        // Sets the current title again so setTitle's prefix rule runs for the new mode.
        if(this.titleView != null && this.titleView.getText() != null){
            setTitle(this.titleView.getText());
        }
    }
}
