package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.BuildConfig;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * What kind of build this is, and the messages that go with a test build.
 */
public final class EnvironmentUtil {

    private EnvironmentUtil() {
    }

    /** True for an internal (test) build. */
    public static boolean isTestBuild() {
        return BuildConfig.IS_INTERNAL_BUILD;
    }

    /** An internal build signs in with the default app id instead of its package's own. */
    public static boolean shouldUseDefaultAppId() {
        return BuildConfig.IS_INTERNAL_BUILD;
    }

    public static String getTestBuildMessage() {
        return MyChartManager.applicationContext.getString(R.string.wp_environment_test_build);
    }

    public static String getLibraryExpiredMessage() {
        return MyChartManager.applicationContext.getString(R.string.wp_environment_library_expired);
    }
}
