/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of messages, attachments, care team, documents and family access, answered from the records in the data folder.
 */
package portal.stubserver;

final class MessageCalls {
    private MessageCalls() {}

    static void register(PortalStubServer server) {
    }
}
