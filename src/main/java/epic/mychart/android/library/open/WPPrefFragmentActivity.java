/*
 * Subclasses the preferences fragment activity under the open package without adding or overriding
 * anything.
 */
package epic.mychart.android.library.open;

import epic.mychart.android.library.preferences.WPPreferencesFragmentActivity;

public class WPPrefFragmentActivity extends WPPreferencesFragmentActivity {
}
