package epic.mychart.android.library.personalize;

/**
 * Actions taken from a person's row on the personalize screen.
 */
public interface PersonalPreferencesListener {
    void onEditPhoto(PersonalPreferences preferences);

    void onChangeShortcuts(PersonalPreferences preferences);

    /** A row's pending changes changed, so whether there is anything to save may have changed. */
    void onPreferencesChanged();
}
