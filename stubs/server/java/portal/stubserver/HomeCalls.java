/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of the home page (header, menus, feed, alerts, custom features, personalize), answered from the records in the data folder.
 */
package portal.stubserver;

final class HomeCalls {
    private HomeCalls() {}

    static void register(PortalStubServer server) {
    }
}
