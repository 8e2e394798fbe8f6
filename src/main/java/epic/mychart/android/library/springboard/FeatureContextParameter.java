package epic.mychart.android.library.springboard;

/**
 * One piece of context sent with a feature's link request, such as the encounter ("CSN"), order ("ORD") or date
 * ("DAT") the feature opens for. An encrypted value is passed on as the server gave it.
 */
public class FeatureContextParameter {
    private final String index;
    private final String name;
    private final String value;
    private final boolean encrypted;

    public FeatureContextParameter(String index, String name, String value) {
        this(index, name, value, false);
    }

    public FeatureContextParameter(String index, String name, String value, boolean encrypted) {
        this.index = index;
        this.name = name;
        this.value = value;
        this.encrypted = encrypted;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
