/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of the login methods and the steps after login, answered from the records in the data folder.
 */
package portal.stubserver;

final class LoginCalls {
    private LoginCalls() {}

    static void register(PortalStubServer server) {
    }
}
