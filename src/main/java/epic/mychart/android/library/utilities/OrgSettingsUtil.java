package epic.mychart.android.library.utilities;

/**
 * Per-organization on/off settings, kept in the app's settings under the organization's id.
 */
final class OrgSettingsUtil {
    private static final String KEY_PREFIX = "OrgSetting_";

    private OrgSettingsUtil() {}

    static void update(String orgId, boolean enabled) {
        PreferenceStore.putBoolean(KEY_PREFIX + orgId, enabled);
    }
}
