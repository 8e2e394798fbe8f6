/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of appointments, visits, arrival and video visits, answered from the records in the data folder.
 */
package portal.stubserver;

final class AppointmentCalls {
    private AppointmentCalls() {}

    static void register(PortalStubServer server) {
    }
}
