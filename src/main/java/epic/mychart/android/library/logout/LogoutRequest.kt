package epic.mychart.android.library.logout

import epic.mychart.android.library.utilities.CustomAsyncTask
import epic.mychart.android.library.utilities.XmlWriter

/**
 * Body of the "Logout" request: the client time (server format) at which the user logged out.
 */
class LogoutRequest(private val time: String) {

    fun toXml(): String {
        val writer = XmlWriter(CustomAsyncTask.Namespace.MyChart_2018_Service)
        writer.startUtf8Document()
        writer.startTag("LogoutRequest")
        writer.writeTextElement("Time", time)
        writer.endTag("LogoutRequest")
        writer.endDocument()
        return writer.toString()
    }
}
