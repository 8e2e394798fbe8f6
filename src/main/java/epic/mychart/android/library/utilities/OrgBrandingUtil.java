package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;

import epic.mychart.android.library.prelogin.PreLoginUtils;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The branding (theme) of the selected organization.
 */
final class OrgBrandingUtil {

    private OrgBrandingUtil() {}

    /**
     * @return true once the current organization's theme is configured.
     */
    static Boolean isBrandingLoaded(Context context) {
        WebServer server = WebServer.currentServer;
        return server != null && server.getThemeSettings() != null && server.getThemeSettings().isConfigured();
    }

    /**
     * Makes the entry (a WebServer) the current organization and loads and applies its branding;
     * completion is broadcast as the branding tasks always do.
     */
    static void applyBranding(Context context, IPEPhonebookEntry phonebookEntry) {
        if (phonebookEntry instanceof WebServer) {
            PreLoginUtils.setWebServer(context, (WebServer) phonebookEntry);
        }
        PreLoginUtils.performLoadingBrandingTasks(context);
    }
}
