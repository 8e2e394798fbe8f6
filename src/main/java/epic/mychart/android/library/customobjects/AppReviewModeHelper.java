package epic.mychart.android.library.customobjects;

/** What an organization shows while app review mode is on (MyChartManager.isAppReviewModeEnabled). */
public final class AppReviewModeHelper {

    private AppReviewModeHelper() {
    }

    public static String getReviewServerUrl() {
        return AppReviewModeSettings.getServerUrl();
    }

    public static String getReviewWebsiteName() {
        return AppReviewModeSettings.getWebsiteName();
    }
}
