package epic.mychart.android.library.preferences;

import android.preference.PreferenceFragment;

/**
 * The default preferences fragment that WPPreferencesFragmentActivity puts into its content view.
 */
public class WPPreferencesFragment extends PreferenceFragment {
}
