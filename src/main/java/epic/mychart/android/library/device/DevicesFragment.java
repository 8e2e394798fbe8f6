/*
 * Renders everything from the host activity, which must implement DevicesListener; the fragment
 * keeps no device data of its own. bindViews() rebuilds every view from the listener's current
 * answers. It runs on resume and from each notification method the host calls after a link or
 * removal, so the host updates its data first and then notifies. Buttons only forward clicks;
 * results come back through those notification methods.
 */
package epic.mychart.android.library.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse;

/**
 * Shows whether this device is linked, the devices linked to the account with a remove button
 * each, and the entry to the notification preferences. The data and the actions belong to the
 * host.
 */
public class DevicesFragment extends Fragment
{
    public interface DevicesListener
    {
        GetPatientPreferencesResponse getPatientPreferences();
        Device getCurrentDevice();
        List<Device> getDevices();
        void onRemoveAllDevices();
        void onRemoveDevice(Device device);
        void onLinkDevice();
        void onEditNotificationPreferences();
    }

    private DevicesListener listener;
    private TextView currentStatusText;
    private View linkButton;
    private LinearLayout deviceList;
    private View emptyText;
    private View removeAllButton;
    private View editPreferencesButton;

    public static DevicesFragment newInstance()
    {
        return new DevicesFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement DevicesListener fails here with a ClassCastException.
        listener = (DevicesListener)context;
    }

    @Override
    public void onDetach()
    {
        // While this is null, bindViews returns without touching the views.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_devices_fragment, container, false);
        currentStatusText = view.findViewById(R.id.wp_devices_current_status);
        linkButton = view.findViewById(R.id.wp_devices_link_button);
        deviceList = view.findViewById(R.id.wp_devices_list);
        emptyText = view.findViewById(R.id.wp_devices_empty);
        removeAllButton = view.findViewById(R.id.wp_devices_remove_all);
        editPreferencesButton = view.findViewById(R.id.wp_devices_edit_preferences);

        // The lambdas read the field when clicked, so they reach whichever host is attached at
        // that moment.
        linkButton.setOnClickListener(v -> listener.onLinkDevice());
        removeAllButton.setOnClickListener(v -> listener.onRemoveAllDevices());
        editPreferencesButton.setOnClickListener(v -> listener.onEditNotificationPreferences());
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bindViews();
    }

    /**
     * The id is not used. The whole list is redrawn from what the host returns now, as are the
     * other notification methods below.
     */
    public void onDeviceRemoved(String deviceId)
    {
        bindViews();
    }

    public void onDeviceRemoveFailed(String deviceId)
    {
        bindViews();
    }

    public void onAllDevicesRemoved()
    {
        bindViews();
    }

    public void onRemoveAllFailed()
    {
        bindViews();
    }

    public void onDeviceLinked()
    {
        bindViews();
    }

    private void bindViews()
    {
        // The host may notify before onCreateView or after the view is gone; then there is nothing
        // to bind.
        if (listener == null || getView() == null)
        {
            return;
        }

        List<Device> devices = listener.getDevices();
        Device currentDevice = listener.getCurrentDevice();
        // "Linked" means the host's list contains this device, by Device.equals.
        boolean isLinked = currentDevice != null && devices.contains(currentDevice);
        currentStatusText.setText(isLinked ? R.string.wp_device_current_linked : R.string.wp_device_current_notlinked);
        // Shown only for a known device that is not linked yet; with no current device there is
        // nothing to offer to link.
        linkButton.setVisibility(isLinked || currentDevice == null ? View.GONE : View.VISIBLE);

        deviceList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Rows are rebuilt from scratch on each bind, so a removed device's row disappears and
        // none is duplicated.
        for (final Device device : devices)
        {
            // The current device's row shows its model through the "this device" format string;
            // other rows show the bare model.
            View row = inflater.inflate(R.layout.wp_device_row, deviceList, false);
            ((TextView)row.findViewById(R.id.wp_device_row_name)).setText(device.getName());
            ((TextView)row.findViewById(R.id.wp_device_row_model)).setText(device.equals(currentDevice)
                    ? getString(R.string.wp_device_thisdevice, device.getModel()) : device.getModel());
            row.findViewById(R.id.wp_device_row_remove).setOnClickListener(v -> listener.onRemoveDevice(device));
            deviceList.addView(row);
        }

        // An empty list shows the empty text and hides remove-all; a non-empty list does the
        // opposite.
        emptyText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        removeAllButton.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
        // The edit screen starts from the loaded email and phone, so it is offered only with them.
        editPreferencesButton.setVisibility(listener.getPatientPreferences() != null ? View.VISIBLE : View.GONE);
    }
}
