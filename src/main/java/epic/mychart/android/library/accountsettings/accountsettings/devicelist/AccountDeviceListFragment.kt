/*
 * Lists devices as cards in a Compose screen and lets the user forget one, asking for confirmation
 * only when it is the device in hand. createIntent may place a device array in the fragment's
 * arguments. On first composition readDevices uses that array or falls back to a server fetch, and
 * the result passes through DeviceListUtil into saveable state. A forget tap goes through
 * confirmRemoveDevice and then removeDevice. On success the list is fetched again; on failure a
 * toast is shown. A single boolean state drives a dimmed spinner overlay over the list during the
 * first load and during removals.
 */
package epic.mychart.android.library.accountsettings.accountsettings.devicelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.compat.getParcelableArrayCompat
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.ParsedResultList
import epic.mychart.android.library.utilities.LoginAvailability
import epic.mychart.android.library.utilities.ThisDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

class AccountDeviceListFragment : ComposableHostComponentFragment() {
    companion object {
        /**
         * Builds a fresh fragment and hands it to ComponentActivity.createIntent. A null list
         * leaves the key unset, so readDevices falls through to a server fetch. A non-null list,
         * even an empty one, is stored and later shown without any network call.
         */
        fun createIntent(context: Context, devices: List<Device?>?): Intent {
            val fragment: Fragment = AccountDeviceListFragment()

            val args = Bundle()
            if (devices != null) {
                args.putParcelableArray("EXTRA_DEVICE_LIST", devices.toTypedArray<Device?>())
            }
            fragment.setArguments(args)

            return ComponentActivity.createIntent(context, fragment)
        }

        /**
         * Wraps the callback-based removal request in two plain lambdas. The server error and the
         * refused-removal callback both end in onFailed, so callers cannot tell those two outcomes
         * apart.
         */
        fun removeDevice(
            context: Context,
            device: Device,
            onRemoved: () -> Unit,
            onFailed: () -> Unit
        ) {
            AccountSettingsRequests.removeDevice(device.id, device.appId, object : AccountSettingsRequests.RemoveDeviceCallback {
                override fun onRemoveSucceeded() {
                    // When the removed device equals ThisDevice's device, the local session and
                    // login availability are reset before onRemoved runs. Caller code therefore
                    // sees the cleared state.
                    if (device == ThisDevice.getDevice()) {
                        ThisDevice.clearSession()
                        LoginAvailability.clearAndInitialize(context)
                    }
                    onRemoved()
                }

                override fun onError(result: MyChartError) {
                    onFailed()
                }

                override fun onRemoveFailed() {
                    onFailed()
                }
            })
        }
    }

    @Composable
    override fun getTitle(): String {
        return LocalContext.current.getString(R.string.wp_account_settings_device_list)
    }

    @Composable
    override fun ComposableContent(topBarHeight: Float) {
        val devices: MutableState<List<Device>> = rememberSaveable { mutableStateOf(emptyList<Device>()) }
        val isRemovingDevice: MutableState<Boolean> = rememberSaveable { mutableStateOf(true) }
        val scope = rememberCoroutineScope()

        // Keyed on Unit, so it runs when this content enters composition and not on each
        // recomposition. Devices are written before the flag is cleared, so the overlay lifts only
        // after the list is filled. If the fetch fails, the list stays empty and the activity is
        // finished by fetchDevices.
        LaunchedEffect(Unit, {
            val devicesList = readDevices()
            setDevices(devices, DeviceListUtil.toDeviceList(devicesList))
            setRemoving(isRemovingDevice, false)
        })

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(
                    Color(
                        PEThemeProvider.getTheme().getBrandedColor(
                            LocalContext.current,
                            IPETheme.BrandedColor.BACKGROUND_COLOR
                        )
                    )
                )
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                state = expandBasedOnLazyList()
            ) {
                // A spacer as tall as topBarHeight is the first item, pushing the first card down
                // by the bar's height while still letting it scroll.
                item { Spacer(modifier = Modifier.height(topBarHeight.dp)) }

                // The devices state starts as an empty list, so this item is also present during
                // the initial load, hidden under the overlay.
                if (devices.value.isEmpty()) {
                    item { renderNoDevices() }
                }

                // Each card's forget tap flows from DeviceView, which supplies a context and the
                // device, to confirmRemoveDevice, which may show a dialog. The busy flag is set
                // before the request is sent.
                items(devices.value) { device ->
                    DeviceView(device) { context, removeDevice ->
                        confirmRemoveDevice(removeDevice) { remove ->
                            setRemoving(isRemovingDevice, true)
                            // On failure the flag is cleared and a short toast is shown, leaving
                            // the list untouched. On success the list is not edited locally; it is
                            // refreshed from the server instead.
                            AccountDeviceListFragment.removeDevice(
                                context,
                                remove,
                                onRemoved = {
                                    setRemoving(isRemovingDevice, true)
                                    scope.launch {
                                        // Runs in the composition's coroutine scope, so the
                                        // refresh is cancelled if this content leaves composition
                                        // before the fetch resumes.
                                        val devicesList = fetchDevices()
                                        setDevices(devices, DeviceListUtil.toDeviceList(devicesList))
                                        setRemoving(isRemovingDevice, false)
                                        // The announcement follows the list update and the flag
                                        // reset, so the screen already shows the new list when it
                                        // is read aloud.
                                        AccessibilityUtil.announceForAccessibility(
                                            context,
                                            context.getString(R.string.wp_account_settings_device_removed)
                                        )
                                    }
                                },
                                onFailed = {
                                    setRemoving(isRemovingDevice, false)
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.wp_account_settings_remove_device_failed),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                })
                        }
                    }
                }
            }

            // Drawn after the LazyColumn inside the same Box, so the 30% black layer and centered
            // spinner sit on top of the list.
            if (isRemoving(isRemovingDevice)) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(color = Color(0f, 0f, 0f, 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = Color(
                            PEThemeProvider.getTheme().getBrandedColor(
                                LocalContext.current,
                                IPETheme.BrandedColor.TINT_COLOR
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the list of devices passed in the arguments if there is one. Otherwise, queries the server
     * for the full list.
     */
    private suspend fun readDevices(): List<Device> {
        val args = getArguments()
        if (args != null) {
            val devices = args.getParcelableArrayCompat(
                "EXTRA_DEVICE_LIST",
                Device::class.java
            )

            if (devices != null) {
                // Each element is cast to Device and returned directly. Passed-in data skips the
                // server entirely.
                return devices.map { it as Device }
            }
        }

        return fetchDevices()
    }

    private suspend fun fetchDevices(): List<Device> {
        // suspendCoroutine bridges the callback API. Each callback path calls resume exactly once,
        // so the caller always gets a list back.
        return suspendCoroutine<List<Device>> { continuation ->
            AccountSettingsRequests.listDevices(object : AccountSettingsRequests.DeviceListCallback {
                override fun onDevicesLoaded(data: ParsedResultList<Device>) {
                    val deviceList: MutableList<Device> = mutableListOf()
                    for (device in data.items) {
                        deviceList.add(device!!)
                    }
                    // Items are copied into a new mutable list before resuming, so the caller gets
                    // a list built here rather than the parsed result's own collection.
                    continuation.resume(deviceList)
                }

                // On error the user sees a long toast and the caller receives an empty list. Both
                // readDevices and the post-removal refresh then store that empty list. The hosting
                // activity is finished after resuming, which closes the screen.
                override fun onError(info: MyChartError) {
                    Toast.makeText(requireContext(), R.string.wp_generic_failed_servererror, Toast.LENGTH_LONG)
                        .show()
                    continuation.resume(emptyList())
                    getActivity()?.finish()
                }
            })
        }
    }

    /**
     * Stores a list of device information to retain state.
     */
    private fun setDevices(
        storage: MutableState<List<Device>>,
        devices: List<Device>
    ) {
        storage.value = devices
    }

    /**
     * Set device remove as loading.
     */
    private fun setRemoving(
        storage: MutableState<Boolean>,
        removing: Boolean
    ) {
        storage.value = removing
    }

    /**
     * Check if device is loading.
     */
    private fun isRemoving(storage: MutableState<Boolean>): Boolean {
        // This is read during composition, so each write through setRemoving recomposes the
        // overlay check.
        return storage.value
    }

    /**
     * Confirms with the user if they wish to remove their current device. If not, just removes the device
     */
    private fun confirmRemoveDevice(device: Device, onRemoveDevice: (Device) -> Unit) {
        if (!DeviceListUtil.isCurrentDevice(device)) {
            onRemoveDevice(device)
            return
        }

        // Reached only for the current device. The positive button runs the removal. The negative
        // button has no listener, so it only dismisses the dialog and nothing is removed.
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.wp_account_settings_remove_current_device_title)
        builder.setMessage(R.string.wp_account_settings_remove_current_device_description)
        builder.setPositiveButton(
            R.string.wp_account_settings_remove_current_device_button,
            { _, _ -> onRemoveDevice(device) })
        builder.setNegativeButton(R.string.wp_generic_button_title_cancel, null)
        builder.create().show()
    }

    @Composable
    private fun DeviceView(device: Device, onRemove: (Context, Device) -> Unit) {
        MyChartCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            content = {
                Column(
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp)
                    ) {
                        // For the current device the name is wrapped by a formatted string
                        // resource that takes the raw name as its argument. Other devices show the
                        // name as is.
                        val isCurrentDevice: Boolean = DeviceListUtil.isCurrentDevice(device)
                        var deviceName: String = device.name
                        if (isCurrentDevice) {
                            deviceName = LocalContext.current.getString(
                                R.string.wp_account_settings_device_this_device,
                                device.name
                            )
                        }

                        MyChartText(
                            text = deviceName,
                            fontRamp = FontRamp.Body,
                        )

                        // The model line is shown only when it differs from the name. A device
                        // whose model and name are both the same text gets just one line.
                        if (device.model != device.name) {
                            MyChartText(
                                text = device.model,
                                fontRamp = FontRamp.Subtle,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // Divider line between the device details and the forget action
                    Spacer(
                        modifier = Modifier
                            .height(1.dp)
                            .background(Color.LightGray)
                            .fillMaxWidth()
                    )

                    // The context is captured here because LocalContext.current can only be read
                    // during composition, not inside the click lambda below.
                    val context = LocalContext.current
                    Row(
                        modifier = Modifier
                            .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)
                            .fillMaxWidth()
                            .clickable {
                                // The whole row is the tap target. Passing the context up lets the
                                // caller show toasts, dialogs and announcements from the card's
                                // own context.
                                onRemove(context, device)
                            }
                    ) {
                        // The icon is decorative (null content description), and the text beside
                        // it carries the meaning for screen readers.
                        Image(
                            painter = painterResource(R.drawable.action_x),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp, 24.dp),
                            colorFilter = ColorFilter.tint(Color.Gray)
                        )

                        MyChartText(
                            text = LocalContext.current.getString(R.string.wp_account_settings_device_forget),
                            modifier = Modifier.padding(start = 8.dp),
                            fontRamp = FontRamp.Link,
                        )
                    }
                }
            })
    }

    @Composable
    private fun renderNoDevices() {
        MyChartText(
            LocalContext.current.getString(R.string.wp_account_settings_device_list)
        )
    }

    /**
     * The user header is shown on this screen and the close button is hidden. The screen relies on
     * the host's other navigation to leave.
     */
    override val shouldShowUser: Boolean get() {
        return true
    }

    override val shouldShowCloseButton: Boolean get() {
        return false
    }
}
