/*
 * Screen for managing the account's linked devices and notification settings. A headless
 * LoadingFragment fetches the preferences, current device and device list; once it reports loaded,
 * showCurrentFragment hides the loading container and adds the DevicesFragment to the frame.
 * Remove, remove-all and link share removeInProgress as a single in-flight guard, claimed with
 * getAndSet and released in each of their callbacks. The push-registration path adds
 * loginInProgress, cleared by its session callback or by the registration broadcast, whose
 * receiver is registered only between onResume and onPause when push is enabled.
 */
package epic.mychart.android.library.device;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.springboard.SpringboardItem;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that allows a user to manage their devices and change notification settings
 */
public class AccountSettingsActivity extends TitledMyChartActivity implements DevicesFragment.DevicesListener, LoadingFragment.LoadingListener
{
    /**
     * Hidden once the display fragment is added.
     */
    private View loadingContainer;
    private LoadingFragment loadingFragment;
    private DevicesFragment displayFragment;
    private BroadcastReceiver registrationReceiver;

    /**
     * Shared by remove, remove-all and link so only one such request runs at a time; each success,
     * failure and error callback sets it back to false.
     */
    private final AtomicBoolean removeInProgress = new AtomicBoolean();
    /**
     * True while a push-registration login runs; both the receiver and the session callback may
     * clear it.
     */
    private final AtomicBoolean loginInProgress = new AtomicBoolean();

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_devices;
    }

    @Override
    protected void loadContent()
    {
        setTitle(SpringboardItem.ACCOUNT_SETTINGS.getTitle(this));

        loadingContainer = findViewById(R.id.Loading_Container);
        View rootView = findViewById(R.id.wp_devices_root);
        if (rootView != null)
        {
            // Null-checked so a layout without this root still loads.
            rootView.setBackgroundColor(ContextProvider.getCurrentTheme().getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    protected void onContentFailed()
    {
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Handle the response to the push-notification registration attempt
        if (DeviceManager.isPushEnabled())
        {
            // Created only when push is enabled, matching the guarded register and unregister
            // calls in onResume and onPause.
            registrationReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Acts only when the token was not sent and a login is running; compareAndSet
                    // clears the flag, so a second broadcast does nothing.
                    if (!PreferenceStore.getBoolean("WPSentTokenToServer") && loginInProgress.compareAndSet(true, false))
                    {
                        AccountSettingsActivity.this.showMessageResId(R.string.wp_device_linkfailed);
                        clearSession();
                        refreshViews();
                    }
                }
            };
        }

        FragmentManager fm = getSupportFragmentManager();
        // The tag must match the one used in showCurrentFragment so a recreated activity reuses
        // the existing fragment instead of adding a second one.
        loadingFragment = (LoadingFragment)fm.findFragmentByTag(".device.AccountSettingsActivity#_loadingFragment");
        if (loadingFragment == null)
        {
            loadingFragment = LoadingFragment.newInstance();
        }

        displayFragment = (DevicesFragment)fm.findFragmentByTag(".device.AccountSettingsActivity#_displayFragment");
        if (displayFragment == null)
        {
            // A new instance is not added here; showCurrentFragment adds it once loading is done.
            displayFragment = DevicesFragment.newInstance();
        }
    }

    @Override
    protected void onContentReady()
    {
        showCurrentFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (displayFragment != null)
        {
            // Forwarded by hand so both fragments see results, such as the one from the
            // notification preferences screen.
            displayFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (loadingFragment != null)
        {
            loadingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (DeviceManager.isPushEnabled())
        {
            // Listens for the local WPRegistrationComplete action only while resumed.
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("WPRegistrationComplete"));
        }
    }

    @Override
    protected void onPause()
    {
        if (DeviceManager.isPushEnabled())
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        }
        super.onPause();
    }

    @Override
    public void onDevicesLoaded(Device device, List<Device> list)
    {
        // Both load callbacks only rerun showCurrentFragment, which switches to the list once
        // loading is marked done.
        showCurrentFragment();
    }

    protected boolean showsHomeButton()
    {
        return false;
    }

    @Override
    public void onPreferencesLoaded(GetPatientPreferencesResponse response)
    {
        showCurrentFragment();
    }

    @Override
    public GetPatientPreferencesResponse getPatientPreferences()
    {
        // Null until the loading fragment exists; getDevices gives an empty list instead of null
        // in that case.
        return (loadingFragment != null) ? loadingFragment.getPatientPreferences() : null;
    }

    @Nullable
    @Override
    public Device getCurrentDevice()
    {
        return (loadingFragment != null) ? loadingFragment.getCurrentDevice() : null;
    }

    @Override
    public List<Device> getDevices()
    {
        return (loadingFragment != null) ? loadingFragment.getDevices() : new ArrayList<Device>();
    }

    @Override
    public void onRemoveAllDevices()
    {
        // Make sure the user wants to remove all devices
        DialogHelper.showDialog(this, R.string.wp_device_removealltitle, R.string.wp_device_removeallbody,
                R.string.wp_device_removeallyes, R.string.generic_goback,
                new DialogHelper.DialogCallbacks()
                {
                    @Override
                    public void onPositive(DialogInterface dialog, int which)
                    {
                        // getAndSet claims the guard atomically; if another request holds it, the
                        // user gets a request-in-progress message instead.
                        if (!removeInProgress.getAndSet(true))
                        {
                            removeAllDevices();
                        }
                        else
                        {
                            AccountSettingsActivity.this.showMessageResId(R.string.wp_device_requestinprogress);
                        }
                    }

                    @Override
                    public void onNegative(DialogInterface dialog, int which)
                    {

                    }

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                    }
                }
        );
    }

    @Override
    public void onRemoveDevice(final Device device)
    {
        // Make sure the user wants to delete the device
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The device name fills the format placeholder in the message string.
        builder.setTitle(R.string.wp_device_removetitle)
               .setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()))
               .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface d, int i)
                   {
                       if (!removeInProgress.getAndSet(true))
                       {
                           removeDevice(device);
                       }
                       else
                       {
                           AccountSettingsActivity.this.showMessageResId(R.string.wp_device_requestinprogress);
                       }
                   }
               })
               .setNegativeButton(R.string.generic_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showCurrentFragment()
    {
        FragmentManager fm = getSupportFragmentManager();

        // If loading hasn't finished, add the loading fragment.
        if (!loadingFragment.isLoaded())
        {
            // Added without a container, so it shows no view in the frame; isAdded stops a second
            // add on repeated calls.
            if (!loadingFragment.isAdded())
            {
                fm.beginTransaction().add(loadingFragment, ".device.AccountSettingsActivity#_loadingFragment").commit();
            }
        }
        else if (!displayFragment.isAdded())
        {
            // Hidden just before the list fragment is placed in wp_devices_frame.
            loadingContainer.setVisibility(View.GONE);
            fm.beginTransaction().add(R.id.wp_devices_frame, displayFragment, ".device.AccountSettingsActivity#_displayFragment").commit();
        }
    }

    private void removeDevice(final Device device)
    {
        DeviceManager.unlinkDevice(device.getId(), device.getAppId(),
                new DeviceManager.UnlinkCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        // Updates the cached list first, then the displayed one.
                        loadingFragment.removeDevice(device);
                        displayFragment.onDeviceRemoved(device.getId());
                        removeInProgress.set(false);
                    }

                    @Override
                    public void onFailure()
                    {
                       AccountSettingsActivity.this.showMessageResId(R.string.wp_device_removedevicefailed);
                       displayFragment.onDeviceRemoveFailed(device.getId());
                       removeInProgress.set(false);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo)
                    {
                        // Unlike onFailure, the error path hands off to handleError and does not
                        // notify the display fragment.
                        AccountSettingsActivity.this.handleError(errorInfo, true, false);
                        removeInProgress.set(false);
                    }
                }
        );
    }

    private void removeAllDevices()
    {
        DeviceManager.unlinkAllDevices(
                new DeviceManager.UnlinkCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        // After all devices are unlinked, the saved push status for this user is
                        // forced to OFF.
                        Device.savePnStatus(Device.PnStatus.OFF);
                        loadingFragment.clearDevices();
                        displayFragment.onAllDevicesRemoved();
                        removeInProgress.set(false);
                    }

                    @Override
                    public void onFailure()
                    {
                        AccountSettingsActivity.this.showMessageResId(R.string.wp_device_allloginsfailedremoving);
                        displayFragment.onRemoveAllFailed();
                        removeInProgress.set(false);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo)
                    {
                        AccountSettingsActivity.this.handleError(errorInfo, true, false);
                        removeInProgress.set(false);
                    }
                }
        );
    }

    private void registerDevice()
    {
        // Links the device held by the loading fragment.
        DeviceManager.linkDevice(loadingFragment.getCurrentDevice(), false,
                new DeviceManager.LinkCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        // Records in the preference store, under this user's key, that the device
                        // is saved, so Device.isSaved returns true.
                        Device.setSaved(true);
                        loadingFragment.onDeviceLinked();
                        displayFragment.onDeviceLinked();
                        removeInProgress.set(false);
                    }

                    @Override
                    public void onFailure()
                    {
                        AccountSettingsActivity.this.showMessageResId(R.string.wp_device_linkfailed);
                        // A failed or erroring link makes the loading fragment reload its data.
                        clearSession();
                        removeInProgress.set(false);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo)
                    {
                        AccountSettingsActivity.this.showMessageResId(R.string.wp_device_linkfailed);
                        clearSession();
                        removeInProgress.set(false);
                    }
                }
        );
    }

    private void clearSession()
    {
        // Clearing the session here means asking the loading fragment to refresh.
        loadingFragment.refresh();
    }

    /**
     * Create an intent that launches account settings.
     *
     * @param context The context of the application.
     *
     * @return The intent for launching account settings.
     */
    @NonNull
    public static Intent createIntent(Context context)
    {
        return new Intent(context, AccountSettingsActivity.class);
    }

    @Override
    protected boolean isDataAvailable()
    {
        // These fixed returns leave all loading to LoadingFragment rather than to these hooks.
        return true;
    }

    @Override
    protected boolean hasCachedContent()
    {
        return true;
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected boolean handleSession(Object obj)
    {
        return true;
    }

    protected void refreshViews()
    {
    }

    @Override
    public void onLinkDevice()
    {
        // Claims the shared guard; every branch below releases it, directly or through a callback.
        if (!removeInProgress.getAndSet(true))
        {
            clearSession();
            String username = ThisDevice.loadUsername();
            String password = ThisDevice.getCurrentToken();
            // Without a saved username or token, a push-registration login runs instead of linking
            // directly.
            if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(password))
            {
                // If a login is already running, both flags are reset and the data refreshed, with
                // no new request sent.
                if (!loginInProgress.getAndSet(true))
                {
                    DeviceManager.registerForPushNotifications(this, true,
                            new DeviceManager.SessionCallback()
                            {
                                @Override
                                public void onComplete()
                                {
                                    clearSession();
                                    loginInProgress.set(false);
                                    removeInProgress.set(false);
                                }
                            }
                    );

                    // Notifications are set up right after the request starts when the push status
                    // is ON, without waiting for it to finish.
                    if (ThisDevice.getPnStatus() == Device.PnStatus.ON)
                    {
                        NotificationUtil.initializeNotifications(this);
                    }
                }
                else
                {
                    clearSession();
                    loginInProgress.set(false);
                    removeInProgress.set(false);
                }
            }
            else
            {
                // With credentials present, links directly; notification setup follows the same ON
                // check.
                registerDevice();

                if (ThisDevice.getPnStatus() == Device.PnStatus.ON)
                {
                    NotificationUtil.initializeNotifications(this);
                }
            }
        }
        else
        {
            AccountSettingsActivity.this.showMessageResId(R.string.wp_device_requestinprogress);
        }
    }

    @Override
    public void onEditNotificationPreferences()
    {
        // Opens notification preferences with the loaded email and phone; the result comes back
        // through onActivityResult, which passes it to both fragments.
        GetPatientPreferencesResponse patientPreferences = getPatientPreferences();
        startActivityForResult(
                NotificationPreferencesActivity.createIntent(this, patientPreferences.getEmailAddress(), patientPreferences.getPhoneNumber()),
                100);
    }
}
