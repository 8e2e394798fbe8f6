/*
 * Turns the result of a device save into the outcome of an onboarding enable-biometrics listener.
 * A successful save reports success. A failed save and an error report failure.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;

import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.customobjects.MyChartError;

class BiometricsEnableCallback implements AccountSettingsRequests.SaveDeviceCallback {
    /**
     * Set once by the constructor. Each save outcome is forwarded to it as success or failure.
     */
    final IOnboardingComponentAPI.IOnEnableBiometricsListener listener;

    BiometricsEnableCallback(
            MyChartRefComponentAPI api,
            IOnboardingComponentAPI.IOnEnableBiometricsListener iOnEnableBiometricsListener) {
        listener = iOnEnableBiometricsListener;
    }

    @Override
    public void onSaveSucceeded() {
        listener.onSucceeded();
    }

    @Override
    public void onSaveFailed() {
        listener.onFailed();
    }

    @Override
    public void onError(MyChartError error) {
        // The error's details are not passed on. The listener only learns that enabling did not
        // complete.
        listener.onFailed();
    }
}
