package epic.mychart.android

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

/**
 * Stand-in for the device's biometric prompt (the system's BiometricPrompt), in place of Robolectric's shadow of
 * it, which answers a successful match without the crypto object the app asked to unlock. Here the prompt waits
 * until the test, playing the user, [match]es a finger or [cancel]s, and a match hands back the app's own
 * crypto object, as the system does once the user is recognised.
 */
@Implements(BiometricPrompt::class)
class BiometricPromptStandIn {
    companion object {
        private var pending: (() -> Unit)? = null
        private var cancelled: (() -> Unit)? = null

        /** Whether a prompt is showing. */
        val isShowing: Boolean get() = pending != null

        /** The user's finger is recognised. */
        fun match() { pending?.invoke(); pending = null; cancelled = null }

        /** The user dismisses the prompt. */
        fun cancel() { cancelled?.invoke(); pending = null; cancelled = null }
    }

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        pending = {
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
            executor.execute { callback.onAuthenticationSucceeded(result) }
        }
        cancelled = { executor.execute { callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") } }
    }
}
