package epic.mychart.android.library.customobjects;

import java.util.HashMap;

/** A list returned by a service, with the attributes sent beside it (e.g. a paging token). */
public class ListResponse<T> extends ObjectList<T> {
    public HashMap<String, String> getAttributes() {
        return getExtraElements();
    }
}
