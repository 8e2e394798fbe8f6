/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of Health Connect, Google Fit and Bluetooth health devices, answered from the records in the data folder.
 */
package portal.stubserver;

final class HealthDeviceCalls {
    private HealthDeviceCalls() {}

    static void register(PortalStubServer server) {
    }
}
