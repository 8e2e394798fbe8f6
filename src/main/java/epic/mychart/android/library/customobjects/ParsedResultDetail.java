/*
 * Carries a parsed result's objects and key/value pairs through a Bundle: toBundle writes them
 * under two fixed keys, and the Bundle constructor reads them back into the inherited, initially
 * empty collections.
 */
package epic.mychart.android.library.customobjects;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The result of parsing a single element wrapper (XmlUtils.readObjectWrapper), which a parcelable
 * model keeps: its objects must be Parcelable.
 */
public class ParsedResultDetail extends ParsedResultList {
    /**
     * Both keys must match between toBundle and the Bundle constructor, or that part is lost when
     * the Bundle is read back.
     */
    private static final String KEY_OBJECTS = "ParsedResultDetail#objects";
    private static final String KEY_VALUES = "ParsedResultDetail#values";

    public ParsedResultDetail() {
    }

    /** Reads what toBundle wrote. */
    @SuppressWarnings("unchecked")
    public ParsedResultDetail(Bundle bundle) {
        ArrayList<Parcelable> objects = bundle.getParcelableArrayList(KEY_OBJECTS);
        // A missing key gives null, which leaves the list empty instead of failing.
        if (objects != null) {
            getItems().addAll(objects);
        }
        Map<String, String> values = (Map<String, String>) bundle.getSerializable(KEY_VALUES);
        if (values != null) {
            getKeyValueMap().putAll(values);
        }
    }

    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_OBJECTS, new ArrayList<Parcelable>(getItems()));
        // The map is copied into a HashMap because putSerializable needs a Serializable value, and
        // getKeyValueMap returns a plain Map.
        bundle.putSerializable(KEY_VALUES, new HashMap<>(getKeyValueMap()));
        return bundle;
    }
}
