package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.customobjects.Result;

/**
 * A callback that receives either a result or an error.
 */
public interface AppointmentCallback {
    /**
     * Called with the result of the request.
     *
     * @param appointmentResult The result of the request.
     */
    void onResult(Result appointmentResult);
    /**
     * Called instead of onResult when the request fails, with the web service URL.
     */
    void onError(String webServiceUrl);
}
