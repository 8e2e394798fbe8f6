package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountErrorListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountInfoResponse
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountLoadListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountServices
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountSuccessListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.LinkExternalAccountResponse
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Loads, links and unlinks the selected patient's external accounts (Google Fit, Health Connect,
 * Bluetooth devices) through the ExternalAccount web services. Loaded info is kept in
 * ExternalAccountLookup.
 */
object ExternalAccountLinker {

    /**
     * Loads the account info for the source and stores it in ExternalAccountLookup before the
     * listener hears of it. Keeping the info current also keeps the Bluetooth organization map in
     * line with the server (ExternalAccountInfo.updateLinkState).
     */
    @JvmStatic
    fun loadAccountInfo(linkId: String?, source: FlowsheetReadingExternalSource, listener: ExternalAccountLoadListener?) {
        runService(ExternalAccountServices.getInstance().getExternalAccountInfo(
            WPUser.getSelectedPatientContext(), ThisDevice.getOrCreateDeviceId(), linkId, source.string),
            { response: ExternalAccountInfoResponse? ->
                if (response == null) {
                    listener?.handleFailure(MyChartError())
                } else {
                    response.setSource(source)
                    response.updateLinkState()
                    ExternalAccountLookup.setAccountInfo(source, response)
                    listener?.onLoaded()
                }
            },
            { error -> listener?.handleFailure(error) })
    }

    /** Refreshes the linked account of the source, so its stored link data follows the server. */
    @JvmStatic
    fun syncLinkedReadings(linkId: String?, source: FlowsheetReadingExternalSource) {
        loadAccountInfo(linkId, source, null)
    }

    /** Links this phone to the patient's account for the source; the listener gets the new link id. */
    @JvmStatic
    fun linkAccount(context: Context?, source: FlowsheetReadingExternalSource, listener: ExternalAccountErrorListener) {
        link(LinkedDevice.createForCurrentUser(source), listener, null)
    }

    /** Links a Bluetooth health device and records it in the linked organization map. */
    @JvmStatic
    fun linkHealthDevice(context: Context?, device: HealthDevice, listener: ExternalAccountErrorListener) {
        link(device, listener) { linkId -> LinkedOrganizationStorage.onDeviceLinked(device, linkId) }
    }

    /**
     * Unlinks this phone from the source's account. For Bluetooth the linked organization map is
     * dropped as well.
     */
    @JvmStatic
    fun unlinkAccount(context: Context?, source: FlowsheetReadingExternalSource, listener: ExternalAccountSuccessListener?) {
        unlink(ThisDevice.getOrCreateDeviceId(), source, listener) {
            if (source == FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY) {
                LinkedOrganizationStorage.unlinkMap()
            }
        }
    }

    /** Unlinks one linked device; a Bluetooth device also leaves the linked organization map. */
    @JvmStatic
    fun unlinkDevice(context: Context?, device: LinkedDevice, listener: ExternalAccountSuccessListener?) {
        unlink(device.id, device.source, listener) { LinkedOrganizationStorage.onDeviceUnlinked(device) }
    }

    private fun link(device: LinkedDevice, listener: ExternalAccountErrorListener, onLinked: ((String) -> Unit)?) {
        runService(ExternalAccountServices.getInstance().linkDevice(WPUser.getSelectedPatientContext(), device),
            { response: LinkExternalAccountResponse? ->
                val linkId = response?.linkId
                if (linkId.isNullOrEmpty()) {
                    listener.handleError(MyChartError())
                } else {
                    onLinked?.invoke(linkId)
                    listener.handleMessage(linkId)
                }
            },
            { error -> listener.handleError(error) })
    }

    private fun unlink(deviceId: String, source: FlowsheetReadingExternalSource, listener: ExternalAccountSuccessListener?, onUnlinked: () -> Unit) {
        runService(ExternalAccountServices.getInstance().unlinkDevice(WPUser.getSelectedPatientContext(), deviceId, source.string),
            { _: Any? ->
                onUnlinked()
                listener?.onSucceeded()
            },
            { error -> listener?.handleFailure(error) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> runService(service: IWebService<*>, onComplete: (T?) -> Unit, onError: (MyChartError) -> Unit) {
        (service as IWebService<T>)
            .setCompleteListener(OnWebServiceCompleteListener<T> { onComplete(it) })
            .setErrorListener { e -> onError(MyChartError(e)) }
            .run()
    }
}
