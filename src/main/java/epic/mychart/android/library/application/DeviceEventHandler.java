/*
 * Restores background work after the device boots or the app package is replaced, and reschedules
 * arrival alarms when the exact-alarm permission state changes. A boot, quick power-on or
 * package-replaced broadcast reschedules the appointment arrival alarms. It also restarts the
 * Bluetooth device service, but only when a linked organization map is stored and the whole
 * Bluetooth permission group is granted. On Android S and later, the exact-alarm permission
 * broadcast reschedules the alarms only if exact alarms can be scheduled at that moment.
 */
package epic.mychart.android.library.application;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services.BluetoothDeviceService;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.utilities.LocationUtil;

public class DeviceEventHandler extends BroadcastReceiver {

    @Override
    public void onReceive(@Nullable final Context context, @Nullable final Intent intent) {
        // With no context or no intent there is nothing to act on, so the broadcast is dropped.
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        // A null or empty action matches none of the branches below, so it returns early.
        if (StringUtils.isNullOrEmpty(action)) {
            return;
        }

        // Action names are compared ignoring case here, while the permission branch below uses an
        // exact comparison.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action) ||
                    "android.intent.action.QUICKBOOT_POWERON".equalsIgnoreCase(action) ||
                    Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)) {
            // The following services should be resubscribed upon device reboot or app update
            // Re-schedule clinic arrival notification alarms
            AppointmentArrivalMonitoringManager.scheduleAlarms(context);

            // Restart the Bluetooth device service for the linked organization
            LinkedOrganizationMap linkedOrganizationMap = LinkedOrganizationStorage.getMap();
            // The service is started for the organization ID held by the stored map; with no map
            // or a missing permission, nothing is restarted.
            if (linkedOrganizationMap != null && PermissionUtil.isGroupGranted(context, PermissionGroup.BLUETOOTH_ALL)) {
                BluetoothDeviceService.Companion.start(context, linkedOrganizationMap.getOrgId(), null);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && StringUtils.areEqual(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, action)) {
            // Alarms are rescheduled only when exact alarms are allowed right now; otherwise this
            // broadcast is ignored.
            if (LocationUtil.canScheduleExactAlarms(context)) {
                AppointmentArrivalMonitoringManager.scheduleAlarms(context);
            }
        }
    }
}
