/*
 * Checks that custom strings are scoped to the organization last loaded into CustomStrings' shared
 * state, which the @After hook empties for later tests.
 */
package epic.mychart.android.library.general

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CustomStringsTest {
    @After
    fun clear() = CustomStrings.removeAll()

    /** An organization's custom string wins over the default; another organization keeps the default. */
    @Test
    fun organizationStringsOverrideDefaults() {
        // Any string type serves: get finds the entry stored under its key uppercased.
        val type = CustomStrings.StringType.values().first()
        CustomStrings.loadForOrganization("NORTHWIND")
        CustomStrings.getStrings()[type.key().uppercase()] = "Northwind text"
        assertEquals("Northwind text", CustomStrings.get(type, "default"))
        // After another organization loads, the Northwind entry is no longer seen.
        CustomStrings.loadForOrganization("RIVERBEND")
        assertEquals("default", CustomStrings.get(type, "default"))
    }
}
