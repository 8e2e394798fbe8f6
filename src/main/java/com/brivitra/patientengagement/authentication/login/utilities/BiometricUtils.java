/*
 * Runs a strong-biometric login prompt bound to a cipher from the hosting application and turns
 * its outcomes into calls on an IOnBiometricLogin listener. Callers use the Fragment or
 * FragmentActivity overload of showBiometricPrompt. Each one builds a BiometricPrompt on the
 * main-thread executor and hands it to the shared overload, which first makes sure the
 * organization has a biometric token and then authenticates with the crypto object. The MyChartRef
 * component tracks failures per organization: a success clears them, and an exception while
 * starting records one and decides between onMaxAttempts and onFailure.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import java.security.KeyStoreException;
import java.util.Optional;
import java.util.concurrent.Executor;

@SuppressWarnings("WeakerAccess")
public class BiometricUtils {

    /**
     * The prompt is tied to the fragment's lifecycle, and its callbacks run on the main executor.
     */
    private static BiometricPrompt createBiometricPrompt(Context context, Fragment fragment, IOnBiometricLogin callback, String organization) {
        Executor executor = getExecutor(context);
        BiometricPrompt.AuthenticationCallback authenticationCallback = getAuthenticationCallback(callback, organization);
        return new BiometricPrompt(fragment, executor, authenticationCallback);
    }

    /**
     * Returns without calling the listener when the fragment has no context. orgName only fills
     * the prompt title, while organization keys the token and the failure tracking.
     */
    public static void showBiometricPrompt(Fragment fragment, String orgName, IOnBiometricLogin callback, String organization){
        Context context = fragment.getContext();
        if (context == null){
            return;
        }
        BiometricPrompt prompt = createBiometricPrompt(context, fragment, callback, organization);
        showBiometricPrompt(context, prompt, callback, orgName, organization);
    }

    /**
     * Needs no context check, because the activity itself serves as the context.
     */
    public static void showBiometricPrompt(FragmentActivity activity, String orgName, IOnBiometricLogin callback, String organization){
        BiometricPrompt prompt = createBiometricPrompt(activity, callback, organization);
        showBiometricPrompt(activity, prompt, callback, orgName, organization);
    }

    private static BiometricPrompt createBiometricPrompt(FragmentActivity activity, IOnBiometricLogin callback, String organization) {
        Executor executor = getExecutor(activity);
        BiometricPrompt.AuthenticationCallback authenticationCallback = getAuthenticationCallback(callback, organization);
        return new BiometricPrompt(activity, executor, authenticationCallback);
    }

    public static void showBiometricPrompt(Context context, BiometricPrompt biometricPrompt, IOnBiometricLogin callback, String orgName, String organization){

        // Runs before the cipher is fetched, so an organization with no biometric token gets one
        // first.
        migrateLegacyBiometricKey(organization);

        BiometricPrompt.PromptInfo promptInfo = getPromptInfo(context, orgName);

        try{
            BiometricPrompt.CryptoObject crypto = getCryptoObject();
            // With no host application or no cipher, the call ends without any listener callback.
            if (crypto == null || crypto.getCipher() == null){
                return;
            }
            biometricPrompt.authenticate(promptInfo, crypto);
        } catch (KeyPermanentlyInvalidatedException ex){
            // The key was permanently invalidated, for example by newly enrolled biometrics. Login
            // for the current organization is reset if the MyChartRef component is registered, and
            // the listener is then told that biometrics changed.
            Optional.ofNullable((IMyChartRefComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class)).ifPresent(refApi -> refApi.resetLoginForCurrentOrg(context));
            callback.onBiometricsChanged();
        } catch (Exception e) {
            // Any other exception, such as KeyStoreException, records one failure. The listener
            // gets onMaxAttempts when the component is missing or recordBiometricFailure returns
            // true, and onFailure otherwise.
            if (shouldInvalidateBiometricTokenOnError(organization)) {
                callback.onMaxAttempts();
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * Only static helpers, so no instances.
     */
    private BiometricUtils(){

    }

    /**
     * Does nothing when the MyChartRef component is not registered.
     */
    public static void didSucceedBiometricLogin(String subEnv){
        IMyChartRefComponentAPI MyChartRef = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (MyChartRef == null) {
            return;
        }

        MyChartRef.clearBiometricFailures(subEnv);
    }

    private static BiometricPrompt.AuthenticationCallback getAuthenticationCallback(IOnBiometricLogin callback, String subEnv){
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // The three cancel codes map to onCancel, which does nothing by default. Temporary
                // lockout maps to onMaxAttempts, permanent lockout to onPermanentLockout, and
                // every other code to onFailure.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        callback.onCancel();
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT:
                        callback.onMaxAttempts();
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        callback.onPermanentLockout();
                        break;
                    default:
                        callback.onFailure();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // An unrecognized biometric is not passed to the listener; the system prompt stays
                // open so the user can retry.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Failures are cleared before the listener runs, so work done in onSuccess already
                // sees a cleared count.
                BiometricUtils.didSucceedBiometricLogin(subEnv);
                callback.onSuccess(result);
            }
        };
    }

    /**
     * Key exceptions from the host's cipher propagate to showBiometricPrompt, which maps them to
     * listener calls.
     */
    private static BiometricPrompt.CryptoObject getCryptoObject() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        IAuthenticationComponentHostingApplication app = IAuthenticationComponentHostingApplication.getInstance();
        if (app == null) {
            return null;
        }
        return new BiometricPrompt.CryptoObject(app.getBiometricLoginCipher());
    }

    private static Executor getExecutor(Context context){
        return ContextCompat.getMainExecutor(context);
    }

    /**
     * Device credentials are off and only BIOMETRIC_STRONG is allowed, matching
     * isBiometricAvailable. The negative Cancel button is therefore required, and it reports
     * ERROR_NEGATIVE_BUTTON, which becomes onCancel.
     */
    private static BiometricPrompt.PromptInfo getPromptInfo(Context context, String orgName){
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.wp_login_biometric_popup_title, orgName))
                .setSubtitle(context.getString(R.string.wp_login_biometric_popup_subtitle))
                .setNegativeButtonText(context.getString(R.string.wp_generic_cancel))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
    }

    /**
     * True only when a strong biometric can be used now. Any other status, such as none enrolled
     * or no hardware, gives false.
     */
    public static boolean isBiometricAvailable(Context context){
        return BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Acts only when a host application exists and has no token for this organization. In that
     * case it calls updateBiometricTokenAndSyncWithPasscodeToken.
     */
    private static void migrateLegacyBiometricKey(String organization) {
        IAuthenticationComponentHostingApplication app = IAuthenticationComponentHostingApplication.getInstance();
        if (app == null || app.biometricTokenExists(organization)) {
            return;
        }
        app.updateBiometricTokenAndSyncWithPasscodeToken(organization);
    }

    /**
     * Each call records a failure, so it changes state as well as answering. It returns true when
     * the MyChartRef component is absent.
     */
    public static boolean shouldInvalidateBiometricTokenOnError(String organization) {
        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefApi == null) {
            return true;
        }
        return myChartRefApi.recordBiometricFailure(organization);
    }

    /**
     * onFailure and onCancel default to no-ops. Implementers must handle success, both lockouts
     * and changed biometrics, but may ignore plain failures and cancels.
     */
    public interface IOnBiometricLogin {
        void onSuccess(BiometricPrompt.AuthenticationResult result);
        default void onFailure(){}
        void onMaxAttempts();
        void onPermanentLockout();
        default void onCancel(){}
        void onBiometricsChanged();
    }

}
