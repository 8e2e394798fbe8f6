/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of billing, account settings, language and log out, answered from the records in the data folder.
 */
package portal.stubserver;

final class BillingSettingsCalls {
    private BillingSettingsCalls() {}

    static void register(PortalStubServer server) {
    }
}
