package epic.mychart.android.library.general;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Holds which organization the app is working with.
 */
public final class AppInfo {

    /**
     * The organization ID last set, used while no server is selected.
     */
    private static String organizationId = "";

    private AppInfo() {
    }

    /**
     * Sets the organization ID the app is working with.
     */
    public static void setOrganizationId(String orgId) {
        organizationId = orgId;
    }

    /**
     * @return the current server's organization ID, or the one last set when no server is
     * selected.
     */
    public static String getCurrentOrgId() {
        WebServer server = WebServer.currentServer;
        return server != null ? server.getOrganizationId() : organizationId;
    }
}
