/*
 * Loads two parts on their own, the device list and the preferences, each with its own loaded
 * flag; isLoaded() turns true only when both have arrived since the last refresh(). The instance
 * is retained and loads once, from its first onCreate. A result that arrives while no activity is
 * attached is still stored, and the host reads it through the getters. The device list is one
 * shared list that the host edits through removeDevice, clearDevices and onDeviceLinked.
 */
package epic.mychart.android.library.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * Headless fragment that loads the account's devices and the patient's contact preferences and
 * keeps them across configuration changes. The host is told as each part arrives.
 */
public class LoadingFragment extends Fragment
{
    public interface LoadingListener
    {
        void onDevicesLoaded(Device device, List<Device> list);
        void onPreferencesLoaded(GetPatientPreferencesResponse response);
    }

    private LoadingListener listener;
    private final List<Device> devices = new ArrayList<>();
    private GetPatientPreferencesResponse patientPreferences;
    private boolean devicesLoaded;
    private boolean preferencesLoaded;
    private boolean loadStarted;

    public static LoadingFragment newInstance()
    {
        return new LoadingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // loadStarted stops a second load should onCreate run again on this kept instance.
        setRetainInstance(true);
        if (!loadStarted)
        {
            refresh();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement LoadingListener fails here with a ClassCastException.
        listener = (LoadingListener)context;
    }

    @Override
    public void onDetach()
    {
        // With no listener, results are still stored; only the notification is skipped.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Saved notification preferences change the email and phone kept here.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            // Only the preferences are reloaded on this result; the device list is left as it is.
            loadPreferences();
        }
    }

    public boolean isLoaded()
    {
        // Errors set neither flag. After a failed request this stays false until refresh()
        // succeeds.
        return devicesLoaded && preferencesLoaded;
    }

    /**
     * Reloads the devices and the preferences from the server.
     */
    public void refresh()
    {
        // The flags are reset before the requests start, so isLoaded() is false while they run.
        loadStarted = true;
        devicesLoaded = false;
        preferencesLoaded = false;
        loadDevices();
        loadPreferences();
    }

    public GetPatientPreferencesResponse getPatientPreferences()
    {
        return patientPreferences;
    }

    /**
     * This device, as saved with the server when it is linked.
     */
    public Device getCurrentDevice()
    {
        return ThisDevice.getDevice();
    }

    public List<Device> getDevices()
    {
        // Returns the live list, not a copy. The methods below and the loaders change the same
        // list that callers hold.
        return devices;
    }

    public void removeDevice(Device device)
    {
        // Matches by Device.equals; a device that is not in the list is ignored.
        devices.remove(device);
    }

    public void clearDevices()
    {
        devices.clear();
    }

    public void onDeviceLinked()
    {
        Device device = getCurrentDevice();
        // The contains check keeps a repeated link from listing this device twice.
        if (device != null && !devices.contains(device))
        {
            devices.add(device);
        }
    }

    private void loadDevices()
    {
        AccountSettingsRequests.listDevices(new AccountSettingsRequests.DeviceListCallback()
        {
            @Override
            public void onError(MyChartError error)
            {
                showError(error);
            }

            @Override
            public void onDevicesLoaded(ParsedResultList<Device> parsedResultList)
            {
                // Replaced in place, so the list object handed out by getDevices() stays the same
                // one. A null result leaves it empty.
                devices.clear();
                if (parsedResultList != null && parsedResultList.getItems() != null)
                {
                    devices.addAll(parsedResultList.getItems());
                }
                devicesLoaded = true;
                if (listener != null)
                {
                    // The current device is reported with the list, so the host can tell whether
                    // this device is linked.
                    listener.onDevicesLoaded(getCurrentDevice(), devices);
                }
            }
        });
    }

    private void loadPreferences()
    {
        // The preferences are only read for the edit screen; without it there is nothing to load.
        if (!AccountSettingsRequests.isPreferencesEditEnabled())
        {
            // Counted as loaded with null preferences, so isLoaded() does not wait for a request
            // that is never made. DevicesFragment then hides its edit button.
            preferencesLoaded = true;
            if (listener != null)
            {
                listener.onPreferencesLoaded(null);
            }
            return;
        }

        DeviceManager.getPatientPreferences(new DeviceManager.PatientPreferencesListener()
        {
            @Override
            public void onGetPatientPreferences(GetPatientPreferencesResponse response)
            {
                patientPreferences = response;
                preferencesLoaded = true;
                if (listener != null)
                {
                    listener.onPreferencesLoaded(response);
                }
            }

            @Override
            public void onServerError(ErrorInfo error)
            {
                // On error the stored preferences and preferencesLoaded keep their earlier values:
                // false after refresh(), true after a reload from onActivityResult.
                showError(error);
            }
        });
    }

    private void showError(MyChartError error)
    {
        // Errors are shown only when the host is a MyChartActivity. Otherwise, and while detached
        // (getActivity() is null), they are dropped.
        if (getActivity() instanceof MyChartActivity)
        {
            ((MyChartActivity)getActivity()).handleError(error, true, false);
        }
    }
}
