package epic.mychart.general;

import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPXMLSerializer;

import java.io.IOException;

/**
 * A class that represents and can serialize an authentication request for a server.
 */
public class AuthenticateRequest {
    private final String username;
    private final String password;

    /**
     * Create an AuthenticateRequest.
     *
     * @param username The username.
     * @param password The password.
     */
    public AuthenticateRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Get a serialized version of the authentication request using XML.
     *
     * @param namespace The namespace for the serialized XML.
     *
     * @return The XML string.
     *
     * @throws IllegalArgumentException Argument is illegal.
     * @throws IllegalStateException    Illegal state during serialization.
     * @throws IOException              IO exception.
     */
    public String getXML(WPAsyncTask.Namespace namespace) throws IllegalArgumentException, IllegalStateException, IOException {
        // Steps run in a fixed order: start the document, open Authenticate, write Username then
        // Password, close Authenticate, then end the document. endDocument comes before toString
        // so the returned string holds the finished document.
        WPXMLSerializer xmlSerializer = new WPXMLSerializer(namespace);
        xmlSerializer.startDocument();
        xmlSerializer.startTag("Authenticate");
        xmlSerializer.writeTag("Username", username);
        xmlSerializer.writeTag("Password", password);
        xmlSerializer.endTag("Authenticate");
        xmlSerializer.endDocument();
        return xmlSerializer.toString();
    }
}
