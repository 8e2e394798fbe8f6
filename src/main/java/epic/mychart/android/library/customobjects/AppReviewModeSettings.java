package epic.mychart.android.library.customobjects;

/**
 * The server URL and website name that app review mode uses in place of an organization's,
 * as the phonebook's organization info last gave them (held for the life of the process).
 */
public final class AppReviewModeSettings {
    private static String serverUrl = "";
    private static String websiteName = "";

    private AppReviewModeSettings() {
    }

    /** A null value (not in the phonebook) is kept as "". */
    public static synchronized void update(String reviewServerUrl, String reviewWebsiteName) {
        serverUrl = reviewServerUrl == null ? "" : reviewServerUrl;
        websiteName = reviewWebsiteName == null ? "" : reviewWebsiteName;
    }

    static synchronized String getServerUrl() {
        return serverUrl;
    }

    static synchronized String getWebsiteName() {
        return websiteName;
    }
}
