package epic.mychart.android.library.customobjects;

import java.util.ArrayList;

/** A list of objects returned by a service. */
public class ObjectListResponse<T> extends ObjectList<T> {
    public ArrayList<T> getObjectList() {
        return getItems();
    }
}
