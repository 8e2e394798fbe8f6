/*
 * Supplies the library's default classes for the superclass's button manager, main activity,
 * idle-timeout activity and preferences activity lookups, so a concrete subclass overrides only
 * the ones it replaces.
 */
package epic.mychart.android.library.open;

import android.app.Activity;

import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.preferences.WPPreferencesFragmentActivity;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import epic.mychart.android.library.springboard.MainActivity;

/**
 * An abstract base application class that supplies the library's default button manager,
 * main activity, idle timeout activity and preferences activity.
 */
public abstract class IWPApplication extends BaseApplication
{
    @Override
    public Class<? extends IWPButtonManager> getButtonManagerClass()
    {
        // WPButtonManager adds nothing of its own, so this yields the base IWPButtonManager
        // behaviour.
        return WPButtonManager.class;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass()
    {
        return MainActivity.class;
    }

    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass()
    {
        // An idle timeout reuses the login activity rather than a separate screen.
        return LoginActivity.class;
    }

    @Override
    public Class<? extends WPPreferencesFragmentActivity> getPreferencesFragmentClass()
    {
        return WPPrefFragmentActivity.class;
    }
}
