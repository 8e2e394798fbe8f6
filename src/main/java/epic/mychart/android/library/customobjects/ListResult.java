package epic.mychart.android.library.customobjects;

import java.util.ArrayList;

/** A list returned by a service. */
public class ListResult<T> extends ObjectList<T> {
    public ArrayList<T> getList() {
        return getItems();
    }
}
