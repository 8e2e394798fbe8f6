package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.springboard.Alert;

/** The parsed response of the alerts service: the Alert items. */
public class AlertResponse extends ParsedResultList<Alert> {
}
