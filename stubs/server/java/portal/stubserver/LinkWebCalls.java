/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of deep links, push notifications, web pages and debug tools, answered from the records in the data folder.
 */
package portal.stubserver;

final class LinkWebCalls {
    private LinkWebCalls() {}

    static void register(PortalStubServer server) {
    }
}
