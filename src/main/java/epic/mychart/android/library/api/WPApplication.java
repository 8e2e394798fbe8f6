/*
 * Abstract application base that host apps extend to customize library behavior. Each override
 * here just returns the parent's value, so subclasses inherit the defaults unless they override
 * again.
 */
package epic.mychart.android.library.api;

import android.app.Activity;

import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.open.IWPButtonManager;
import epic.mychart.android.library.preferences.WPPreferencesFragmentActivity;

public abstract class WPApplication extends BaseApplication {

    // region Overridable Properties
    @Override protected boolean canTakeScreenshot() {
        // Returns the parent's screenshot setting unchanged; override to change it.
        return super.canTakeScreenshot();
    }

    // endregion

    // region Functions to Override

    @Override
    public Class<? extends IWPButtonManager> getButtonManagerClass() {
        return super.getButtonManagerClass();
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        // Defaults to the parent's main activity class; subclasses may return their own.
        return super.getMainActivityClass();
    }

    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        return super.getIdleTimeoutActivityClass();
    }

    @Override
    public Class<? extends WPPreferencesFragmentActivity> getPreferencesFragmentClass() {
        return super.getPreferencesFragmentClass();
    }

    // endregion
}
