/*
 * Declares builders for the three external account web services: reading account info, linking a
 * device and unlinking one, each built for the PatientContext it is given.
 */
package epic.mychart.android.library.externalaccounts.shared.interfaces;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;

/**
 * Builds the web services that read, link and unlink the patient's external accounts.
 */
public interface ExternalAccountRequestFactory {
    IWebService getExternalAccountInfo(PatientContext context, String deviceId, String linkId, String devicePlatform);

    IWebService linkDevice(PatientContext context, LinkedDevice device);

    /**
     * Unlinking needs no LinkedDevice, only the device id and platform.
     */
    IWebService unlinkDevice(PatientContext context, String deviceId, String devicePlatform);
}
