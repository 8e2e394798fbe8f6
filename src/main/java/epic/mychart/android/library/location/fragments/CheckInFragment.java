/*
 * Builds the web view fragment for one appointment's self-arrival check-in; the class holds only
 * this static factory and cannot be instantiated.
 */
package epic.mychart.android.library.location.fragments;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.location.AppointmentArrivalWebViewManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * The self-arrival check-in web page for one monitored appointment, run by AppointmentArrivalWebViewManager.
 */
public final class CheckInFragment {

    private CheckInFragment() {
    }

    /**
     * Loads the self-arrival page with the same parameters as the appointment arrival check-in deep link.
     */
    public static MyChartWebViewFragment newInstance(PatientContext patientContext, CheckInData checkInData) {
        List<Parameter> parameters = new ArrayList<>();
        // The appointment is identified to the page by the monitored appointment's CSN.
        parameters.add(new Parameter("csn", checkInData.getMonitoredAppointment().getCsn()));
        // The check-in time is sent in ISO 8601 form.
        parameters.add(new Parameter("startTime", DateUtil.formatDateWithType(null, checkInData.getCheckInTime(), DateUtil.DateFormatType.ISO_8601)));
        // Each flag is the string "true" or "false"; at most one of the two is true, and both are
        // false for any other arrival mechanism.
        parameters.add(new Parameter("isInitiatedWithBeacons", String.valueOf(checkInData.getSelfArrivalMechanism() == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS)));
        parameters.add(new Parameter("isUserInitiated", String.valueOf(checkInData.getSelfArrivalMechanism() == WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED)));
        // The same patient context fills both patient arguments of the web arguments.
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext,
                DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN2.getFeatureString(), parameters);
        // The AppointmentArrivalWebViewManager is given the check-in data, and the page shows a
        // close button.
        return MyChartWebViewFragment.newWebInstance(webArgs, new AppointmentArrivalWebViewManager(checkInData), null,
                MyChartWebViewFragment.ButtonStyle.CLOSE);
    }
}
