package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import android.net.Uri
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.google.gson.annotations.SerializedName
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading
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
    fun refreshAccountInfo(linkId: String?, source: FlowsheetReadingExternalSource) {
        loadAccountInfo(linkId, source, null)
    }

    /** Links this phone to the patient's account for the source; the listener gets the new link id. */
    @JvmStatic
    fun linkAccount(context: Context?, source: FlowsheetReadingExternalSource, listener: ExternalAccountErrorListener) {
        link(LinkedDevice.createForCurrentUser(source), listener, null)
    }

    /**
     * Asks whether the device [deviceId] (named by a connect-device deep link) should send its
     * readings to the selected patient's account for [source], and links it on Connect. A failed
     * link shows the linking error toast.
     */
    @JvmStatic
    fun showLinkDeviceDialog(context: Context, deviceId: String, cancelable: Boolean, source: FlowsheetReadingExternalSource) {
        val sourceName = HealthConnectUtils.getSourceName(context, source)
        val device = LinkedDevice(deviceId, ThisDevice.getDeviceName(), source, ThisDevice.getDeviceModelName())
        AlertDialogHelper.showAlertDialog(context,
            context.getString(R.string.wp_bluetooth_device_connection_workflow_title, sourceName),
            context.getString(R.string.wp_ext_link_device_dialog_message, sourceName),
            context.getString(R.string.wp_bluetooth_device_connection_connect_button_text),
            context.getString(R.string.wp_generic_cancel),
            cancelable,
            object : AlertDialogHelper.DialogActionListener {
                override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                    link(device, object : ExternalAccountErrorListener {
                        override fun handleError(error: MyChartError?) {
                            Toast.makeText(context, R.string.wp_bluetooth_device_connection_linking_error_toast, Toast.LENGTH_SHORT).show()
                        }

                        override fun onLinkSucceeded(linkId: String?) {}
                    }, null)
                }

                override fun onNegativeClick(dialog: DialogInterface?, which: Int) {}

                override fun onDismiss(dialog: DialogInterface?) {}
            })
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
                    listener.onLinkSucceeded(linkId)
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

    /** Result of [postReadings]: the outcome for each row type that was posted. */
    fun interface PostReadingsCallback {
        fun onPosted(syncResults: Map<Int, FlowsheetReadingsSyncResult>)
    }

    /** The server's answer to a readings post: one status per row type. */
    class PostReadingsResponse {
        @SerializedName("Results")
        var results: List<RowResult>? = null

        class RowResult {
            @SerializedName("RowType")
            var rowType: Int = 0

            @SerializedName("Status")
            var status: String? = null
        }
    }

    /**
     * Posts the readings read from [source] under the link [linkedId] to the server at [serverUrl]
     * (the background sync has no signed-in session; the link id identifies the patient).
     * [isManualSync] is true for a sync the user started. Every posted row gets a result: the
     * server's status, or the failure of the whole request.
     */
    @JvmStatic
    fun postReadings(serverUrl: String?, linkedId: String?, readings: Map<Int, List<NewFlowsheetReading>>, isManualSync: Boolean,
                     source: FlowsheetReadingExternalSource, callback: PostReadingsCallback) {
        val service = WebService<PostReadingsResponse>(false)
        service.setUrl(Uri.parse(serverUrl ?: "").buildUpon().appendEncodedPath("Flowsheets/ExternalAccount/AddReadings").build().toString())
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
        service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
        service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, PostReadingsResponse::class.java))
        service.addParameter("LinkID", linkedId)
        service.addParameter("DeviceID", ThisDevice.getOrCreateDeviceId())
        service.addParameter("DevicePlatform", source.string)
        service.addParameter("IsManualSync", isManualSync)
        service.addParameter("Readings", readings.values.flatten())
        runService<PostReadingsResponse>(service,
            { response ->
                val results = HashMap<Int, FlowsheetReadingsSyncResult>()
                response?.results?.forEach { results[it.rowType] = FlowsheetReadingsSyncResult.toSyncResult(it.status) }
                // A posted row the server did not answer for was not saved.
                readings.keys.forEach { results.putIfAbsent(it, FlowsheetReadingsSyncResult.FAILURE) }
                callback.onPosted(results)
            },
            { error ->
                val result = when ((error.exception as? com.brivitra.patientengagement.core.webservice.WebServiceFailedException)?.type) {
                    WebServiceExceptionType.NoNetworkConnectionError -> FlowsheetReadingsSyncResult.NO_NETWORK
                    WebServiceExceptionType.WebClientConnectionError -> FlowsheetReadingsSyncResult.NETWORK_ERROR
                    WebServiceExceptionType.WebServerError -> FlowsheetReadingsSyncResult.SERVER_ERROR
                    else -> FlowsheetReadingsSyncResult.UNKNOWN_ERROR
                }
                callback.onPosted(readings.keys.associateWith { result })
            })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> runService(service: IWebService<*>, onComplete: (T?) -> Unit, onError: (MyChartError) -> Unit) {
        (service as IWebService<T>)
            .setCompleteListener(OnWebServiceCompleteListener<T> { onComplete(it) })
            .setErrorListener { e -> onError(MyChartError(e)) }
            .run()
    }
}
