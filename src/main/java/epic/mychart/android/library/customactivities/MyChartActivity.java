/*
 * Serves as the abstract base for screens that share a branded action bar, a collapsing app bar, a
 * retained progress dialog, error and alert dialogs, and a permission-request hook. Subclasses
 * supply content through template methods. restoreState hands retained state to handleSession.
 * refreshContent calls loadContent once, then picks onContentReady or onContentFailed based on
 * isDataAvailable and hasCachedContent. Errors enter through handleError, which sorts them by
 * exception type or HTTP status into device, security, network, server or unknown dialogs, and
 * some of those first run an asynchronous fetch. The resumed flag, set in onResume and cleared in
 * onPause, gates showing and dismissing the progress dialog, while user interaction and
 * accessibility events reset the device timer.
 */
package epic.mychart.android.library.customactivities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.custominterfaces.MyChartEventListener;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.LogoDrawable;
import epic.mychart.android.library.dialogs.MyChartDialogBuilder;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.preferences.MyChartPreferencesActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.utilities.AccountUtils;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlWritable;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Routes the event-listener callbacks to its own dialog helpers, listens to app bar offsets to
 * cross-fade the expanded and collapsed headers, and acts as the host that permission requests are
 * launched from.
 */
public abstract class MyChartActivity extends CoreActivity implements MyChartEventListener, AppBarLayout.OnOffsetChangedListener, PermissionUtil.PermissionHost {
    /**
     * Set when a progress dialog is first shown and cleared only by the fragment's onDismiss, so
     * repeated showProgressDialog calls don't stack dialogs.
     */
    private final AtomicBoolean progressShowing = new AtomicBoolean();
    /**
     * Non-null from the first showProgressDialog call until its dialog is dismissed; onDismiss
     * resets it to null so the next call builds a new fragment.
     */
    private RetainedDialogFragment progressDialogFragment;
    /**
     * Holds only the callback of the latest requestPermissionsWithCallback call; a second request
     * replaces it, even if the first result has not arrived yet.
     */
    private PermissionUtil.PermissionRationaleCallback permissionCallback;
    /** Keep track of whether content has been initialized yet or not. */
    private boolean contentInitialized;
    private SharedPreferences sharedPreferences = null;
    protected AppBarLayout appBarLayout;
    protected ActionBar actionBar;
    protected ImageView customActionBarIcon;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected TextView actionBarTitle;
    protected ImageView actionBarIcon;
    protected ImageView combinedLogo;
    protected RelativeLayout titleContainer;
    protected RelativeLayout rightSpacer;
    /**
     * True only while the app bar offset is zero, meaning fully expanded; onOffsetChanged updates
     * it on every scroll, even when the header views are missing.
     */
    protected boolean appBarExpanded = true;
    protected boolean titleHidden = false;
    /**
     * When true, setTitle uses the bare title as the content description instead of the formatted
     * string that also names the person.
     */
    protected boolean plainTitleDescription;
    /**
     * True between onResume and onPause; progress dialogs are shown or dismissed through
     * showProgressDialog and dismissProgressIfShowing only while it is true.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    /**
     * Registered during field initialization because the activity result API requires launchers to
     * be registered before the activity reaches the STARTED state.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            PermissionUtil.registerPermissionLauncher(this);

    /**
     * Return the request code value for starting the preferences activity.
     * A negative value starts the preferences activity without requesting a result.
     */
    protected int getPreferencesRequestCode() {
        // The default of -1 makes openPreferences call startActivity, so no result comes back.
        return -1;
    }

    /**
     * Retrieve the retained state of this activity. Whatever object is returned here will be passed along to {@link #handleSession(Object)}.
     * @return The retained state for this activity.
     */
    protected abstract Object getRetainedState();

    /**
     * Use to restore any saved state.
     * @param savedInstanceState The saved state bundle as passed into {@link #onCreate(Bundle)}.
     */
    protected void restoreState(Bundle savedInstanceState) {
        // Content is rebuilt from the bundle only when the audit check accepts it. The retained
        // object is handed to handleSession either way, and it is null when no configuration
        // change preceded this creation.
        if (AuditLogger.canRestore(savedInstanceState, this))
            setUpContent(savedInstanceState);

        Object retainedState = getLastCustomNonConfigurationInstance();
        handleSession(retainedState);
    }

    /**
     * Handles the state retained across a configuration change.
     * @param retained The retained state for this activity.
     */
    protected abstract boolean handleSession(Object retained);

    /**
     * Whether or not data is available.
     * @return True if data is available, in which case {@link #onContentReady()} is called.
     */
    protected abstract boolean isDataAvailable();

    /**
     * Indicates whether or not this component has cached content. If so, later refreshes do not call {@link #onContentReady()}.
     * @return True if this component has cached content loaded, false otherwise.
     */
    protected abstract boolean hasCachedContent();

    /**
     * Called when {@link #isDataAvailable()} has returned true and content is ready to be displayed.
     */
    protected abstract void onContentReady();

    /**
     * Called when {@link #isDataAvailable()} has returned false and no content is available.
     */
    protected abstract void onContentFailed();

    /**
     * Has this component load its content. Called on the first refresh, before {@link #onContentReady()} or {@link #onContentFailed()}.
     */
    protected abstract void loadContent();

    /**
     * Refreshes content, loading it on the first call.
     */
    protected void refreshContent() {
        // On the first call the content is loaded, and then exactly one of onContentReady or
        // onContentFailed runs. Later calls skip onContentReady when cached content is already
        // loaded, so a refresh with a cache calls neither callback, while a refresh without data
        // still reports failure.
        if (!contentInitialized) {
            loadContent();
            contentInitialized = true;

            if (isDataAvailable())
                onContentReady();
            else
                onContentFailed();
        } else if (isDataAvailable()) {
            if (!hasCachedContent())
                onContentReady();
        } else {
            onContentFailed();
        }
    }

    /**
     * Has pages representing this activity save their states so that a later session could return here.
     * @param savedInstanceState The bundle to save the state to.
     */
    protected abstract void onSaveState(Bundle savedInstanceState);

    /**
     * Opens the preferences screen, for a result if a request code is given.
     */
    protected void openPreferences() {
        // A negative code, as with the default -1, starts the screen plainly; zero or above
        // requests a result, which comes back in onActivityResult with that code.
        int requestCode = getPreferencesRequestCode();

        Intent intent = new Intent(this, MyChartPreferencesActivity.class);
        if (requestCode < 0) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Subclasses return true to have setTitle and updateHeaderImage use the custom bar views; with
     * the default false, onStart hides the action bar.
     */
    protected boolean usesCustomActionBar() { return false; }

    @Override
    public void setTitle(CharSequence title) {
        // The base title is always set. The custom views and their accessibility text change only
        // when the custom bar is in use and an action bar exists.
        super.setTitle(title);

        if (usesCustomActionBar() && actionBar != null) {
            titleView.setText(title);
            titleContainer.requestLayout();

            if (actionBarTitle != null) {
                actionBarTitle.setText(title);
                actionBarTitle.requestLayout();
            }

            String nickname;
            // In a user context the signed-in user's nickname is used. Otherwise a non-empty
            // nickname of the selected patient wins over the selected person's, and an empty
            // string is used when neither has one.
            boolean isUserContext = this instanceof TitledWebViewActivity
                    && ((TitledWebViewActivity) this).isUserContext();
            if (isUserContext) {
                IPEPerson currentUser = WPUser.getCurrentUser();
                nickname = currentUser != null ? currentUser.getNickname() : "";
            } else {
                MyChartPerson person = WPUser.getSelectedPerson();
                MyChartPerson patient = WPUser.getSelectedPatient();

                if (patient != null && !TextUtil.isNullOrEmpty(patient.getNickname())) {
                    nickname = patient.getNickname();
                } else if (person != null && !TextUtil.isNullOrEmpty(person.getNickname())) {
                    nickname = person.getNickname();
                } else {
                    nickname = "";
                }
            }

            // Set the content descriptions
            String contentDescription;
            // The description names both title and nickname unless the title is empty or equals
            // the nickname. For example, title "Messages" with nickname "Sam" uses the formatted
            // title string with both, while title "Sam" with nickname "Sam" uses the no-title
            // string with just the nickname.
            if (!StringUtils.isNullOrEmpty(title) && !StringUtils.areEqual(title.toString(), nickname)) {
                // A plain description applies only on the branch that has a distinct title; the
                // nickname-only branch below ignores this flag.
                if (plainTitleDescription) {
                    contentDescription = title.toString();
                } else {
                    contentDescription = getString(R.string.wp_content_description_action_bar_title, title, nickname);
                }
            } else {
                if (!StringUtils.isNullOrEmpty(nickname)) {
                    contentDescription = getString(R.string.wp_content_description_action_bar_no_title, nickname);
                } else {
                    contentDescription = title.toString();
                }
            }

            // Both title views get the same description, so the expanded and collapsed headers
            // read the same to a screen reader.
            titleView.setContentDescription(contentDescription);

            if (actionBarTitle != null) {
                actionBarTitle.setContentDescription(contentDescription);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource to text so both overloads share the content-description logic
        // above.
        String newTitle = getString(titleId);
        setTitle(newTitle);
    }

    /**
     * Hook called after the positive button of showChoiceDialog has dismissed its dialog.
     */
    protected void onOkDismissed() {
        // Do nothing in the base class
    }

    /**
     * Hook called after the negative button of showChoiceDialog has dismissed its dialog.
     */
    protected void onRetryDismissed() {
        // Do nothing in the base class
    }

    /**
     * Hook called when a showChoiceDialog dialog is cancelled, for example by the back key, rather
     * than by a button.
     */
    protected void onErrorDismissed() {
        // Do nothing in the base class
    }

    /**
     * Unknown errors first fetch the organization info; the retry flag only controls whether that
     * fetch shows a progress dialog.
     */
    protected void showUnknownError(final boolean finish, final MyChartError error, final boolean retry) {
        fetchOrgInfoThenRetry(R.string.wp_generic_unknownerror, R.string.wp_generic_unknownerrortitle, finish, error, retry);
    }

    /**
     * Use for an error with the server.
     */
    protected void showServerError(final boolean finish, final MyChartError error) {
        // Shows the server message at once, with no fetch beforehand.
        showErrorDialog(R.string.wp_generic_servererror, R.string.wp_generic_servererrortitle, finish, error);
    }

    /**
     * Use for a security error, such as an unauthorized response.
     */
    protected void showBadSecurityError(final boolean finish, final MyChartError error) {
        showErrorDialog(R.string.wp_generic_badsecurityerror_report, R.string.wp_generic_badsecurityerrortitle, finish, error);
    }

    /**
     * Use for an error with the device.
     */
    protected void showDeviceError(final boolean finish, final MyChartError error) {
        showErrorDialog(R.string.wp_generic_deviceerror, R.string.wp_generic_deviceerrortitle, finish, error);
    }

    /**
     * Used for network errors.
     */
    protected void showNetworkError(final boolean finish, final MyChartError error, final boolean refetch) {
        // Without connectivity, show the network error directly
        if (!WebUtil.isNetworkAvailable(this)) {
            showAlert(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), finish);
            return;
        }

        // Otherwise fetch the organization info before showing the server error
        fetchOrgInfoThenRetry(R.string.wp_generic_servererror, R.string.wp_generic_servererrortitle, finish, error, refetch);
    }

    /**
     * Set the icon for the action bar.
     *
     * @param bmp The drawable to use in the corner.
     */
    private void setActionBarIcon(LogoDrawable bmp) {
        // Passed as the asynchronous callback of getPersonImage so the icon is replaced once the
        // person's image arrives.
        actionBarIcon.setImageDrawable(bmp);
    }

    /**
     * titleContainer must already be set, which only happens when setupActionBar found an action
     * bar.
     */
    protected void setIconVisibility(int visibility) {
        if (customActionBarIcon != null) {
            customActionBarIcon.setVisibility(visibility);
        }
        titleContainer.requestLayout();
    }

    /**
     * Returns early when the activity is finishing, so the error is neither handled nor shown.
     * Otherwise error.handle runs before the dialog, and the finish flag goes to showMessage so OK
     * or cancel closes the activity.
     */
    private void showErrorDialog(final int messageResId, final int titleResId, final boolean finish, final MyChartError error) {
        if (isFinishing()) return;
        error.handle(this);
        showMessage(messageResId, titleResId, finish);
    }

    /**
     * Fetches the organization info before showing an error. A result shows the given message and
     * title. A fetch failure, reported through onWebServiceError, shows the network alert instead. Both
     * keep the caller's finish flag.
     */
    private void fetchOrgInfoThenRetry(final int messageResId, final int titleResId, final boolean finish, final MyChartError error, final boolean retry) {
        // Both outcomes end in a dialog: a completed fetch reaches retry, which shows the
        // requested message and title, and a failed fetch shows the network alert instead. The
        // fetched content itself is not used.
        CustomAsyncTask orgInfoTask = new CustomAsyncTask(this, new XmlWritable() {
            public void retry(String content) {
                showErrorDialog(messageResId, titleResId, finish, error);
            }

            @Override
            public void onWebServiceError(MyChartError e) {
                showAlert(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), finish);
            }

            @Override
            public void onWebServiceComplete(Object result) {
                retry((String) result);
            }
        });
        // The flag callers call retry only decides whether the task shows progress while fetching.
        orgInfoTask.setShowProgress(retry);
        orgInfoTask.getUrl("https://org-directory.example/orginfo.xml", 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the theme to provide a default title bar color
        sharedPreferences = getSharedPreferences ("sharedPrefs", MODE_PRIVATE);
        // The session theme is preferred, and the shared provider instance is the fallback when
        // none is set; setUpActionBarViews and onCreateOptionsMenu use the same fallback.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null) {
            theme = ThemeProvider.getInstance();
        }
        // Runs after super.onCreate so getSupportActionBar reflects the window's theme.
        setupActionBar(theme);

        Window window = getWindow();
        if (window != null) {
            View v = window.getDecorView().getRootView();
            if (v != null) {
                // Every accessibility event a child sends up through the root view resets the
                // device timer, so screen-reader navigation counts as activity just like the input
                // seen in onUserInteraction.
                v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                        DeviceTimer.reset();
                        return super.onRequestSendAccessibilityEvent(host, child, event);
                    }
                });
                // The back callback is registered only inside these null checks, so without a
                // window or root view the back key uses the default handling.
                getOnBackPressedDispatcher().addCallback(backPressedCallback);
            }
        }
    }

    /**
     * Enabled from construction, so each back press reaches it and finishes the activity unless
     * shouldInterceptBack returns true.
     */
    public OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (shouldInterceptBack())
                return;

            finish();
        }
    };

    /**
     * Subclasses return true to consume back presses themselves; the activity then stays open and
     * nothing else runs.
     */
    public boolean shouldInterceptBack() {
        return false;
    }

    protected void setupActionBar(IPETheme theme) {
        // Returns without changes when the theme gives no action bar, leaving actionBar null,
        // which later methods check before touching bar views.
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Replaces the built-in title and up arrow with the custom layout, which carries its own
        // title and icon.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.wp_action_bar);
        // The custom view's parent is the toolbar; zeroing its content insets lets the custom
        // layout use the full width.
        Toolbar toolbar = (Toolbar)actionBar.getCustomView().getParent();
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
        }

        int barBackgroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
        ColorDrawable colorDrawable = new ColorDrawable(barBackgroundColor);
        actionBar.setBackgroundDrawable(colorDrawable);

        // These views come from the inflated custom layout, so they are set only when an action
        // bar exists.
        titleView = actionBar.getCustomView().findViewById(R.id.wp_actionbar_title);
        customActionBarIcon = actionBar.getCustomView().findViewById(R.id.wp_actionbar_icon);
        titleContainer = actionBar.getCustomView().findViewById(R.id.wp_actionbar_title_container);
        rightSpacer = actionBar.getCustomView().findViewById(R.id.wp_actionbar_right_spacer);

        int barForegroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TEXT_COLOR);
        // Only the title color is themed here; the app bar title gets the same color in
        // setUpActionBarViews.
        titleView.setTextColor(barForegroundColor);
    }

    /**
     * Must run after the content view is set, since the app bar, toolbar and header views are
     * found by id in the activity's layout.
     */
    protected void setUpActionBarViews() {
        if (actionBar == null)
            return;

        actionBar.setElevation(0.0f);
        appBarLayout = findViewById(R.id.appBarLayout);
        actionBarTitle = findViewById(R.id.wp_actionbar_title);
        actionBarIcon = findViewById(R.id.wp_actionbar_icon);
        toolbar = findViewById(R.id.toolbar);
        combinedLogo =
                actionBar.getCustomView().findViewById(R.id.wp_actionbar_combined_logo);
        // The combined logo starts fully transparent; onOffsetChanged later sets its alpha along
        // with the expanded header.
        combinedLogo.setAlpha(0f);
        IPETheme theme = ContextProvider.getCurrentTheme() != null
                ? ContextProvider.getCurrentTheme() : ThemeProvider.getInstance();
        int appBarForegroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TEXT_COLOR);
        WebServer server = WebServer.currentServer;
        // The brand logo is shown only when the toolbar isn't hidden and a server is selected. A
        // logo URL takes priority and loads asynchronously; without one, the server's bitmap is
        // used at once. Either way the bitmap is themed before it is displayed.
        if (!MyChartManager.shouldHideToolBar() && server != null) {
            if (!TextUtil.isNullOrEmpty(server.getBrandLogoUrl())) {
                ImageLoader.loadImage(this, new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return server.getBrandLogoUrl();
                    }
                }, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                        Bitmap bitmap = drawable.getBitmap();
                        Bitmap resizedBitmap = BitmapUtil.applyTheme(bitmap, theme, MyChartActivity.this);
                        combinedLogo.setImageBitmap(resizedBitmap);
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource imageDataSource) {
                        // Fail gracefully if we can't load the logo
                    }
                });
            } else {
                Bitmap logoBitmap = WebServer.currentServer.getBrandLogoBitmap(MyChartActivity.this, false);
                Bitmap resizedLogoBitmap = BitmapUtil.applyTheme(logoBitmap, theme, MyChartActivity.this);
                combinedLogo.setImageBitmap(resizedLogoBitmap);
            }
        }

        // The selected person's image is set now and replaced through setActionBarIcon if an
        // asynchronous version arrives; the icon stays hidden until updateHeaderImage shows it.
        IWPPerson user = (IWPPerson)WPUser.getSelectedPerson();
        LogoDrawable bmp = AccountUtils.getPersonImage(this, (IPEPerson) user, drawable -> setActionBarIcon(drawable));
        actionBarIcon.setImageDrawable(bmp);
        actionBarIcon.setVisibility(View.GONE);
        // Layouts without an app bar stop here, so the title color, background and offset listener
        // are set only for collapsing layouts.
        if (appBarLayout == null) { return; }
        appBarLayout.setVisibility(View.VISIBLE);
        actionBarTitle.setTextColor(appBarForegroundColor);
        int appBarBackgroundColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
        appBarLayout.setBackgroundColor(appBarBackgroundColor);
        AppBarLayout listenLayout = appBarLayout;
        if (listenLayout == null) { return; }
        // Registering this activity makes onOffsetChanged drive the cross-fade on every scroll of
        // the app bar.
        listenLayout.addOnOffsetChangedListener(this);
    }

    /**
     * Called from restoreState when the saved bundle is accepted; subclasses build their views
     * from it.
     */
    protected abstract void setUpContent(Bundle savedInstanceState);

    @Override
    public void onProgressDismissRequested() {
        // Dismisses only under the conditions checked in dismissProgressIfShowing, so a request
        // while paused does nothing.
        dismissProgressIfShowing();
    }

    /**
     * Register a request for a permission response.
     *
     * @param rationalePermissions The permissions to ask the user about.
     * @param callback             A callback for when the user responds to these permissions.
     */
    @Override
    public void requestPermissionsWithCallback(String[] rationalePermissions, PermissionUtil.PermissionRationaleCallback callback) {
        // The callback is stored before launching so getRationaleCallback can hand it to the
        // permission helpers when the result arrives.
        permissionCallback = callback;
        permissionLauncher.launch(rationalePermissions);
    }

    @Override
    public Context getContext() { return this; }

    @Override
    public ComponentActivity getActivity() { return this; }

    /**
     * @return The callback given with the last permission request.
     */
    @Override
    public PermissionUtil.PermissionRationaleCallback getRationaleCallback() { return permissionCallback; }

    @Override
    public ActivityResultLauncher<String[]> registerForResult(
            ActivityResultContracts.RequestMultiplePermissions contract, ActivityResultCallback<Map<String, Boolean>> callback
    ) {
        // Lets permission helpers register a launcher bound to this activity's lifecycle.
        return registerForActivityResult(contract, callback);
    }

    @Override
    public void onFragmentDismissed(BaseFragment fragment) {
        // Any dismissed fragment closes the whole activity.
        finish();
    }

    // Child activities can use this method to easily display patient's profile picture
    // in action bar
    protected void updateHeaderImage(WPPatient headerPatient, IWPPerson headerPerson) {
        // Requires the custom bar, an action bar and its icon view; otherwise nothing changes and
        // the icons keep their state.
        if (!usesCustomActionBar() || actionBar == null || customActionBarIcon == null)
            return;

        customActionBarIcon.setVisibility(View.VISIBLE);

        if (actionBarIcon != null) {
            actionBarIcon.setVisibility(View.VISIBLE);
        }

        // Half the general margin is applied as padding on all four sides of the custom icon.
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
        customActionBarIcon.setPadding(padding, padding, padding, padding);

        // Chooses the image source: a given patient's image first, otherwise the person's image,
        // otherwise the launcher icon. The returned drawable is shown at once and replaced by the
        // callback when the loader supplies another.
        if (headerPatient == null) {
            if (headerPerson == null) {
                customActionBarIcon.setImageResource(R.mipmap.branding_launcher_icon);
                if (actionBarIcon != null) {
                    actionBarIcon.setImageResource(R.mipmap.branding_launcher_icon);
                }
            } else {
                LogoDrawable bmp = AccountUtils.getPersonImage(this, (IPEPerson)headerPerson, drawable -> setHeaderIconFromPerson(drawable));
                customActionBarIcon.setImageDrawable(bmp);
                if (actionBarIcon != null) {
                    actionBarIcon.setImageDrawable(bmp);
                }
            }
        } else {
            LogoDrawable bmp = AccountUtils.getPatientImage(this, headerPatient, drawable -> setHeaderIcon(drawable));
            customActionBarIcon.setImageDrawable(bmp);
            if (actionBarIcon != null) {
                actionBarIcon.setImageDrawable(bmp);
            }
        }

        // Re-measures the title container because the icon's visibility and size changed.
        titleContainer.requestLayout();
    }

    /**
     * Callback for asynchronous patient images; it updates both icon views the same way the
     * immediate path does.
     */
    private void setHeaderIcon(LogoDrawable bmp) {
        customActionBarIcon.setImageDrawable(bmp);
        if (actionBarIcon != null) {
            actionBarIcon.setImageDrawable(bmp);
        }
    }

    /**
     * Callback for asynchronous person images, mirroring setHeaderIcon.
     */
    private void setHeaderIconFromPerson(LogoDrawable bmp) {
        customActionBarIcon.setImageDrawable(bmp);
        if (actionBarIcon != null) {
            actionBarIcon.setImageDrawable(bmp);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The preferences item is added only when the menu doesn't already have it and branding
        // enables it, so recreating the menu doesn't duplicate it.
        boolean shouldShowPreferences = menu.findItem(R.id.Menu_Preferences) == null
                && getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);
        if (shouldShowPreferences) {
            getMenuInflater().inflate(R.menu.wp_preferences, menu);
        }

        if (actionBar != null) {
            // Checked after the preferences item may have been added, so an enabled preferences
            // item hides the right spacer.
            if (!menu.hasVisibleItems()) {
                rightSpacer.setVisibility(View.VISIBLE);
            } else {
                rightSpacer.setVisibility(View.GONE);
            }

            titleContainer.invalidate();
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null) {
            theme = ThemeProvider.getInstance();
        }
        // Menu items are themed on every menu creation, using the same theme fallback as onCreate.
        UiUtil.applyThemeToMenu(this, menu, theme);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the preferences item; every other item goes to the superclass.
        if (item.getItemId() == R.id.Menu_Preferences) {
            openPreferences();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        //dismiss any currently shown retained progress dialogs
        if (progressDialogFragment != null && progressShowing.get()) {
            // Unlike dismissProgressIfShowing, this skips the resumed check, since resumed is
            // still true at this point.
            progressDialogFragment.dismiss();
        }

        // From here until onResume, progress dialogs are neither shown nor dismissed through the
        // guarded helpers.
        resumed.set(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference store is initialized on every resume, before the resumed flag allows
        // dialogs.
        PreferenceStore.initialize(this);
        resumed.set(true);
    }

    /**
     * Retains the state from {@link #getRetainedState()} across configuration changes.
     *
     * @return The retained state for this activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned object comes back through getLastCustomNonConfigurationInstance in
        // restoreState after a configuration change.
        return getRetainedState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Subclass state is added after the superclass has saved its view state, into the same
        // bundle that restoreState later reads.
        onSaveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Activities without the custom bar hide the action bar on every start, including when
        // returning from another screen.
        if (!usesCustomActionBar()) {
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch, key or trackball event resets the device timer, alongside the accessibility
        // path set up in onCreate.
        DeviceTimer.reset();
    }

    /**
     * Show a failure response to the user.
     *
     * @param error  The failure response generated from a controller classes.
     * @param finish Whether the activity finishes once the error is dismissed.
     */
    public void showErrorResponse(final MyChartError error, final boolean finish) {
        // Passes false so no progress dialog is shown during any organization fetch.
        handleError(error, finish, false);
    }

    /**
     * Show a {@link MyChartError} to the user.
     *
     * @param error              The {@link MyChartError} to show.
     * @param finish             Whether the activity finishes once the error is dismissed.
     * @param showProgressDialog Whether or not a progress dialog is shown while the organization info is fetched.
     */
    public void handleError(final MyChartError error, final boolean finish, final boolean showProgressDialog) {
        // A null error shows a short toast instead of a dialog and still honors finish.
        if (error == null) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();

            if (finish) {
                finish();
            }

            return;
        }

        // Exceptions are checked top down: a security error comes first, then runtime, class-cast,
        // XML parse and virtual machine errors become device errors, IO exceptions become network
        // errors, and anything else is unknown.
        if (error.hasException()) {
            if (error.isSecurityError()) {
                showBadSecurityError(finish, error);
            } else if (error.getException() instanceof ClassCastException || error.getException() instanceof RuntimeException || error.getException() instanceof XmlPullParserException ||
                    error.getException() instanceof VirtualMachineError) {
                showDeviceError(finish, error);
            } else if (error.getException() instanceof IOException) {
                showNetworkError(finish, error, showProgressDialog);
            } else {
                showUnknownError(finish, error, showProgressDialog);
            }
        } else {
            // Without an exception, the HTTP status decides. For example, 400 gives a device
            // error, 401 a security error, 403 or 404 a network error, 503 a server error, and 302
            // or 0 an unknown error.
            int responseCode = error.getResponseCode();
            if (responseCode >= 400 && responseCode < 600) { // Client ERROR 4** | Server ERROR 5**
                if (responseCode == 400) { // Client Error: Device Error
                    showDeviceError(finish, error);
                } else if (responseCode == 401) { // Client Error: Bad Security Error
                    showBadSecurityError(finish, error);
                } else if (responseCode < 500) { // Assume network error for 403, 404
                    showNetworkError(finish, error, showProgressDialog);
                } else { // Assume server error
                    showServerError(finish, error);
                }
            } else {
                showUnknownError(finish, error, showProgressDialog);
            }
        }
    }

    /**
     * Dismisses any currently shown progress dialog.
     */
    public void dismissProgressIfShowing() {
        // All three must hold: the activity is resumed, a fragment exists, and it has been marked
        // as showing.
        if (resumed.get() && progressDialogFragment != null && progressShowing.get()) {
            progressDialogFragment.dismiss();
        }
    }

    public void showMessageResId(int message) {
        // A zero title means no title, and the activity stays open after the message.
        showMessage(message, 0, false);
    }

    public void showWarning(int message){
        // Uses the generic warning title; showMessageWithTitle passes finish as true, so
        // acknowledging or cancelling the warning closes the activity.
        showMessageWithTitle(message, R.string.wp_generic_warning);
    }

    public void showPlainMessage(String message) {
        // Shows a cancelable progress dialog without a cancel listener, so cancelling it finishes
        // the activity through the fragment's onCancel fallback.
        showProgress(message,null,false, null);
    }

    public void showProgress(String message, DialogInterface.OnCancelListener cancelListener, boolean finish, DialogInterface.OnClickListener retryOnBackPress) {
        showProgressDialog(message, cancelListener, finish, retryOnBackPress, true);
    }

    public void showProgressDialog(final String message, DialogInterface.OnCancelListener cancelListener, final boolean finish,
                                   final DialogInterface.OnClickListener retryOnBackPress, boolean cancelableDialog) {
        // Does nothing unless resumed. The fragment is built once and reused until dismissed, and
        // its cancel button appears only when finish is true and a retry listener is given.
        if (resumed.get()) {
            if (progressDialogFragment == null) {
                MyChartDialogBuilder builder = new MyChartDialogBuilder(this);

                if (finish && retryOnBackPress != null) {
                    builder.setPositiveButton(R.string.wp_generic_cancel, retryOnBackPress);
                }
                builder.setShowProgress(true);
                builder.setMessage(message);
                builder.setCancelable(true);

                progressDialogFragment = RetainedDialogFragment.newInstance();
                progressDialogFragment.setBuilder(builder);
                // The fragment's cancelable flag comes from cancelableDialog, separately from the
                // builder, which is always set cancelable.
                progressDialogFragment.setCancelable(cancelableDialog);
                final DialogInterface.OnCancelListener finalCancelListener = cancelListener;
                progressDialogFragment.setListener(new RetainedDialogFragment.DismissListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling runs the caller's listener when there is one; otherwise it
                        // finishes the activity.
                        DialogInterface.OnCancelListener onCancelListener = finalCancelListener;
                        if (onCancelListener != null) {
                            onCancelListener.onCancel(dialog);
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing both lets the next call build and show a fresh dialog.
                        progressShowing.set(false);
                        progressDialogFragment = null;
                    }
                });
            }

            // getAndSet checks and marks showing in one step, so only the first of several calls
            // shows the fragment, and isAdded keeps an attached fragment from being shown twice.
            if (!progressShowing.getAndSet(true) && !progressDialogFragment.isAdded()) {
                progressDialogFragment.show(getSupportFragmentManager(), "epic.mychart.android.customactiviies.MyChartActivity#progressDialog");
            }
        }
    }

    public void showMessageWithTitle(int message, int messageTitle) {
        // Closes the activity when the alert is acknowledged or cancelled.
        showMessage(message, messageTitle, true);
    }

    @Override
    public void showProgressMessage(String text){
        showPlainMessage(text);
    }

    @Override
    public void showMessageFormatted(int message, int messageTitle, boolean finish, Object... args) {
        showMessage(message, messageTitle, finish, args);
    }

    public void showMessage(int message, int messageTitle, boolean finish, Object... args) {
        // args fill the format placeholders in the message resource; a zero title resource becomes
        // a null title.
        String messageText = getString(message, args);
        String messageTitleText = messageTitle != 0 ? getString(messageTitle) : null;
        showAlert(messageText, messageTitleText, finish);
    }

    /**
     * Like showAlert, but the caller chooses whether back or an outside touch can cancel it; when
     * not cancelable, only OK closes it.
     */
    public void showAlertWithCancel(String message, String title, final boolean finish, boolean cancelable) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(cancelable);
                builder.setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> finishOnOkClick(finish, dialog, which))
                .setOnCancelListener(dialog -> finishOnDismiss(finish, dialog));
        if (TextUtil.isNullOrEmpty(title)) {
            builder.setTitle("");
        } else {
            builder.setTitle(title);
        }
        Dialog dialog = builder.create();

        try {
            // If the window is no longer valid, show throws BadTokenException, and the dialog is
            // cancelled instead of letting the exception escape.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            dialog.cancel();
        }
    }

    /**
     * Returns without showing anything when the activity is finishing. OK and cancel both finish
     * the activity when finish is true.
     */
    public void showAlert(final String message, String title, final boolean finish) {
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> finishOnOkTapped(finish, dialog, which))
                .setOnCancelListener(dialog -> finishOnCancel(finish, dialog));
        if (TextUtil.isNullOrEmpty(title)) {
            builder.setTitle("");
        } else {
            builder.setTitle(title);
        }
        Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            dialog.cancel();
        }
    }

    @Override
    public void showDialog(String message, String title, boolean closeActivity) {
        showAlert(message, title, closeActivity);
    }

    @Override
    public void showError(MyChartError mychartError, boolean finish) {
        showErrorResponse(mychartError, finish);
    }

    public void showChoiceDialog(int message, int title, int positiveString, int negativeString, Object... args) {
        // The message is formatted before the finishing check. The positive button runs
        // onOkDismissed, the negative onRetryDismissed, and a cancel onErrorDismissed.
        String messageText = getString(message, args);
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(messageText)
                .setPositiveButton(positiveString, (dialog, which) -> dismissAndContinue(dialog, which))
                .setNegativeButton(negativeString, (dialog, which) -> dismissThenRetry(dialog, which))
                .setOnCancelListener(dialog -> onErrorDialogDismissed(dialog));

        if (title != 0) {
            builder.setTitle(title);
        } else {
            builder.setTitle("");
        }
        Dialog Dialog = builder.create();
        try {
            Dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Dialog.cancel();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The offset is zero when fully expanded and grows negative, down to minus the total
        // scroll range, as the bar collapses.
        this.appBarExpanded = i == 0;
        if (this.appBarLayout == null || this.actionBarTitle == null
                || this.actionBarIcon == null) { return; }
        // percent is the collapsed fraction p. The expanded title, icon and logo fade out as 1 -
        // 4p, clamped at 0, while the collapsed icon and title fade in as 4p - 1. At p = 0.25 both
        // groups are at 0, at p = 0.5 the collapsed views reach 1, and at p = 1 the app bar is
        // hidden.
        float percent = (float) Math.abs(i) / appBarLayout.getTotalScrollRange();
        if (percent == 1.0f) {
            this.appBarLayout.setVisibility(View.GONE);
        } else {
            this.appBarLayout.setVisibility(View.VISIBLE);
        }
        actionBarTitle.setAlpha(Math.max(1 - (percent * 4), 0));
        actionBarIcon.setAlpha(Math.max(1 - (percent * 4), 0));
        combinedLogo.setAlpha(Math.max(1 - (percent * 4), 0));
        customActionBarIcon.setAlpha((percent * 4) - 1);
        titleView.setAlpha((percent * 4) - 1);
    }

    /**
     * Each finish helper closes the activity only when the dialog was shown with finish set; the
     * dialog and button arguments are not used.
     */
    private void finishOnCancel(boolean finish, DialogInterface dialog) {
        if (finish) {
            finish();
        }
    }

    private void finishOnOkTapped(boolean finish, DialogInterface dialog, int which) {
        if (finish) {
            finish();
        }
    }

    /**
     * The dialog is dismissed before the subclass hook runs.
     */
    private void dismissAndContinue(DialogInterface dialog, int which) {
        dialog.dismiss();
        onOkDismissed();
    }

    /**
     * Dismisses the dialog, then runs the retry hook.
     */
    private void dismissThenRetry(DialogInterface dialog, int which) {
        dialog.dismiss();
        onRetryDismissed();
    }

    /**
     * A cancel skips an explicit dismiss and goes straight to the error hook.
     */
    private void onErrorDialogDismissed(DialogInterface dialog) {
        onErrorDismissed();
    }

    private void finishOnDismiss(boolean finish, DialogInterface dialog) {
        if (finish) {
            finish();
        }
    }

    private void finishOnOkClick(boolean finish, DialogInterface dialog, int which) {
        if (finish) {
            finish();
        }
    }

}
