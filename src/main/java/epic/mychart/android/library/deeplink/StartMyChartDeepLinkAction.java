package epic.mychart.android.library.deeplink;

import java.util.function.Supplier;

/**
 * Settings of web pages that a deep link opens in MyChart.
 */
public final class StartMyChartDeepLinkAction {

    /**
     * Whether a file download from such a page uses the whole link with the organization's ID appended, instead
     * of the link's path on the page's own server. Off unless a host overrides it.
     */
    private static final Supplier<Boolean> myChartDownloadOverrideSupplier = () -> false;

    private StartMyChartDeepLinkAction() {}

    public static Supplier<Boolean> getMyChartDownloadOverrideSupplier() {
        return myChartDownloadOverrideSupplier;
    }
}
