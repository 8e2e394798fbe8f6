package epic.mychart.android.library.accountsettings

import android.content.Context
import java.util.function.Consumer

import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.CryptoHelper
import epic.mychart.android.library.utilities.ThisDevice
import epic.mychart.android.library.utilities.XmlUtils

class BiometricLogin {
    companion object {
        /**
         * Registers this device for biometric login of the current user and stores the token
         * returned for it
         */
        @JvmStatic
        fun authenticateBiometric (context: Context,
                                   onBiometricCapabilityError: () -> Unit,
                                   onBiometricError: (MyChartError?) -> Unit,
                                   onBiometricSuccess: () -> Unit) {
            // Null when there is no current user; it is passed through unchanged to the request
            // and later to ThisDevice.
            val username = WPUser.getCurrentUser()?.username

            AccountSettingsRequests.addDevice(username, "", ThisDevice.getDevice(), BiometricAuthCallback(onBiometricError, onBiometricCapabilityError, username, context, onBiometricSuccess))
        }

        /**
         * Java entry point of [authenticateBiometric], with the same callbacks in the same order.
         */
        @JvmStatic
        fun promptToEnable(context: Context,
                           onBiometricCapabilityError: Runnable,
                           onBiometricError: Consumer<MyChartError?>,
                           onBiometricSuccess: Runnable) {
            authenticateBiometric(context, onBiometricCapabilityError::run, onBiometricError::accept, onBiometricSuccess::run)
        }

        /**
         * Exactly one of the three outcome callbacks runs per response: error, capability error or
         * success.
         */
        class BiometricAuthCallback(
                // Called when the add device request fails or does not succeed
                private val onBiometricError: (MyChartError?) -> Unit,
                // Called when the CryptoHelper keys can't be obtained
                private val onBiometricCapabilityError: () -> Unit,
                // Username of the user, stored once the token is received
                private val username: String?,
                // Context used to enable fingerprint login
                private val context: Context,
                // Called once everything succeeds
                private val onBiometricSuccess: () -> Unit): AccountSettingsRequests.AddDeviceCallback {

            override fun onError(info: MyChartError) {
                onBiometricError(info)
            }

            override fun onAddDeviceResponse(data: String) {
                // Ensure that we received a valid result, and not just an empty string
                if (data.length == 0) {
                    onBiometricError(null)
                    return
                }

                // Only a status of ADD_DEVICE_SUCCEEDED continues. Any other status reports an
                // error with no MyChartError.
                val response = XmlUtils.parseFirstObject(data, "AddDeviceResponse", AddDeviceResponse::class.java) as AddDeviceResponse
                // Ensure that we received a successful response
                if (response.status != AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                    onBiometricError(null)
                    return
                }

                // Both keys are obtained before anything is stored. If either fails, the username,
                // fingerprint flag and token stay unchanged.
                try {
                    CryptoHelper.getKey("MyChart_BiometricTokenKey", true)
                    CryptoHelper.getKey("MyChart_TokenKey", false)
                } catch (t: Throwable) {
                    onBiometricCapabilityError()
                    return
                }

                // Username and fingerprint are set before the token, and success is reported only
                // after all three are stored.
                ThisDevice.setUsername(username)
                ThisDevice.enableFingerprint(context)
                ThisDevice.setToken(response.token)

                onBiometricSuccess()
            }
        }
    }
}
