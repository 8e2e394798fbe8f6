package epic.mychart.android.library.alerts.models;

import epic.mychart.android.library.springboard.WPAlertInfo;

/** An alert about a prescription refill; its KEY info value is the prescription. */
public class RefillAlert extends Alert {

    public String getPrescriptionId() {
        return getInfo().getValue(WPAlertInfo.InfoKey.KEY);
    }
}
