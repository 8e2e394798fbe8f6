package epic.mychart.android.library.accountsettings;

/**
 * The base class for account settings.
 */
public abstract class AccountSettingsBase
{
}
