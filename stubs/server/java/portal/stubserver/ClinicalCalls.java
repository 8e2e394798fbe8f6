/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of medications, test results, health summary, track my health, to-do, infection control and bedside, answered from the records in the data folder.
 */
package portal.stubserver;

final class ClinicalCalls {
    private ClinicalCalls() {}

    static void register(PortalStubServer server) {
    }
}
