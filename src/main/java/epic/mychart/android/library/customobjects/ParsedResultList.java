package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of parsing a server list: the objects read from its repeated element, and the
 * key/value pairs of its other elements.
 */
public class ParsedResultList<T> {
    private final ArrayList<T> objectList;
    private final Map<String, String> keyValueMap = new HashMap<>();

    public ParsedResultList() {
        objectList = new ArrayList<>();
    }

    public ParsedResultList(int initialCapacity) {
        objectList = new ArrayList<>(initialCapacity);
    }

    public ArrayList<T> getItems() {
        return objectList;
    }

    public List<T> getResults() {
        return objectList;
    }

    public Map<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    /** For a phonebook: the organization info sent beside the server list. */
    public Map<String, String> getOrgInfoMap() {
        return keyValueMap;
    }

    /** For a phonebook: whether it lists any server. */
    public boolean hasServers() {
        return !objectList.isEmpty();
    }
}
