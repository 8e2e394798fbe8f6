package epic.mychart.android.library.customobjects;

import java.util.ArrayList;

/** The parsed response of the alerts service: the Alert items. */
public class AlertResponse extends ParsedResultList {
    public ArrayList getItems() {
        return (ArrayList) getObjectList();
    }
}
