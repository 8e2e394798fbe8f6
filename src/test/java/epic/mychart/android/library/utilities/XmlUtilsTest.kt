package epic.mychart.android.library.utilities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmlUtilsTest {
    private val response = """<s:Envelope xmlns:s="urn:x"><s:Body><GetResponse><Status>OK</Status>
        |<Name>A &amp; B</Name><List><Item>1</Item></List></GetResponse></s:Body></s:Envelope>""".trimMargin()

    /** Server answers are read by local name, ignoring prefix and case; an element holding elements gives "". */
    @Test
    fun elementTextByLocalName() {
        assertEquals("OK", XmlUtils.getElementText(response, "status"))
        assertEquals("A & B", XmlUtils.getElementText(response, "Name"))
        assertEquals("", XmlUtils.getElementText(response, "List"))
        assertEquals("", XmlUtils.getElementText(response, "Missing"))
    }

    /** Key/value dictionaries (custom strings) parse into a map; entities survive a round trip. */
    @Test
    fun dictionariesAndEntities() {
        val map = XmlUtils.parseStringMap("dict", "key", "string",
            "<dict><key>LOGINTITLE</key><string>Sign in</string><key>X</key><string>&lt;b&gt;</string></dict>", null)
        assertEquals(mapOf("LOGINTITLE" to "Sign in", "X" to "<b>"), map)
        val text = "a < b & \"c\""
        assertEquals(text, XmlUtils.convertXmlEntities(XmlUtils.convertXmlEntities(text, false), true))
    }
}
