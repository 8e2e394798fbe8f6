/*
 * Declares the services the authentication component asks of the application that hosts it. These
 * cover biometric and passcode device logins, onboarding and feature flags, patient and login
 * callbacks, phonebook and theme loading, and launching sign-up and recovery workflows. Phonebook
 * and theme loads report back asynchronously, through OnWebServiceCompleteListener and the nested
 * IThemeListener. The static getInstance finds the implementation by looking up the MyChartRef
 * component API and returning it only when that object also implements this interface. Callers
 * must therefore expect null.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;

public interface IAuthenticationComponentHostingApplication {
    boolean hasUserViewedNotificationsOnboarding();
    boolean hasUserViewedLocationOnboarding();

    //region Biometric authentication
    boolean isBiometricLoginFeatureAvailable();
    /**
     * Can throw KeyPermanentlyInvalidatedException, which Android raises when a keystore key can
     * no longer be used, for example after biometric enrollment changes. Callers must handle it as
     * well as KeyStoreException.
     */
    Cipher getBiometricLoginCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException;
    boolean biometricTokenExists(String username);
    /**
     * Takes a Cipher along with the username. getBiometricLoginCipher is this interface's source
     * of one.
     */
    String getDeviceBiometricLoginToken(String username, Cipher biometricCipher);
    String getDeviceTokenLoginUsername(String token);
    void updateBiometricTokenAndSyncWithPasscodeToken(String token);
    //endregion

    //region Passcode authentication
    boolean isPasscodeLoginFeatureAvailable();
    String getDeviceLoginToken(String username);
    int tryPasscodeLogin(Context context, final String username, final String passcode);
    //endregion

    //region Secondary authentication
    boolean isSecondaryLoginFeatureAvailable();
    //endregion

    void performAsyncLoginTasks(Context context);

    void performLoadingBrandingTasks(Context context);

    /**
     * Unlike onPatientsUpdated, this callback receives no Context. Both require a non-null patient
     * list.
     */
    void onPatientsLoaded(@NonNull List<MyChartPatient> patients, String webServerURL);

    /***
     * Called when the patients for the current session are updated
     */
    void onPatientsUpdated(@NonNull List<MyChartPatient> patients, Context context, String webServerURL);

    void onInitialLoginCompleted(Context context, AuthenticateResponse response, IPEPhonebookEntry phonebookEntry, PushNotificationDetails pushNotificationDetails);

    boolean handleLoginCompleted(Context context, boolean forInitialLogin);

    IPEPhonebookEntry getCustomServerPhonebookEntry(Context context);

    boolean shouldHideOrgSelection(Context context);

    /**
     * Results arrive through the listener rather than as a return value, so the caller must not
     * expect entries when the call returns.
     */
    void loadMyChartCentralPhonebookEntries(Context context,
                                            OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener);

    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener);

    void setAllFeaturesAsDone();

    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String serverID);

    void launchPlayStoreForAppUpdate(Activity activity);

    boolean isWebSessionToolOn();

    void pendPostSignupDeepLink(Context context, String webServerURL);

    IPETheme convertLegacyCacheStringToTheme(String themeString);

    String getLegacyCacheStringForTheme(IPETheme iPETheme);

    Intent getOrgSelectionIntent(Context context);

    boolean isHeadlessAuthDisabled();

    boolean isUsingStandardRecoveryURLs(Context context, IPEPhonebookEntry pbe);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry pbe);

    void launchSignUpWorkflow(Context context, final IPEPhonebookEntry pbe, IPETheme theme, HashMap<String, String> urlParams);

    boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry pbe);

    void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry pbe, IPETheme theme);

    boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry pbe);

    void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry pbe, IPETheme theme);

    boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry pbe);

    void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry pbe, IPETheme theme);

    void launchAccountRecoveryWorkflow(Context context, IPEPhonebookEntry pbe, IPETheme theme);

    Intent getPasswordChangeExpireActivity(Context context);

    boolean isErrorLoggingForAuthDisabled();

    /**
     * The outcome is delivered to origListener as either onThemeLoaded with the theme or
     * onThemeFailed.
     */
    void loadLegacyThemeForServer(IPEPhonebookEntry webServer, boolean isDeepLinkAuth, String authURL, IThemeListener origListener);

    /**
     * Callback pair for loadLegacyThemeForServer: one method for success with the loaded theme,
     * one for failure.
     */
    interface IThemeListener {
        void onThemeLoaded(IPETheme theme);

        void onThemeFailed();
    }

    /**
     * Because of this default, implementers that keep no favorites need not override it.
     */
    default void clearFavoriteOrganizations() {
        // Do nothing by default.
    }

    /**
     * The consumer is nullable, so implementations must tolerate a caller that passes no callback.
     */
    void loadCustomStrings(@Nullable Consumer<Boolean> booleanConsumer);

    /**
     * Looks up the shared component API registered under the MyChartRef key.
     */
    static IAuthenticationComponentHostingApplication getInstance() {
        IMyChartRefComponentAPI MyChartRefAPI = (IMyChartRefComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // instanceof is false for null, so getInstance also returns null when no MyChartRef API is
        // registered, not only when it lacks this interface.
        if (MyChartRefAPI instanceof IAuthenticationComponentHostingApplication) {
            return (IAuthenticationComponentHostingApplication) MyChartRefAPI;
        }
        return null;
    }
}
