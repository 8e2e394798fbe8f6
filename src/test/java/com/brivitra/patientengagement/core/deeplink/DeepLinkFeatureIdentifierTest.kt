/*
 * Checks DeepLinkFeatureIdentifier.fromString against every entry's own feature string and against
 * inputs that differ from a known path only slightly. The first test pins which entries lose their
 * string to an earlier entry. The second shows that no trimming, case folding or query stripping
 * happens.
 */
package com.brivitra.patientengagement.core.deeplink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Deep-link paths are looked up whole and case-sensitively; a path shared by two features finds the first. */
class DeepLinkFeatureIdentifierTest {
    @Test
    fun everyFeatureStringFindsItsOwnFeatureExceptTheDocumentedSharedOnes() {
        // An entry counts as shadowed when looking up its own feature string returns a different
        // entry.
        val shadowed = DeepLinkFeatureIdentifier.entries.filter { DeepLinkFeatureIdentifier.fromString(it.featureString) != it }
        // The set must match exactly, so a new entry that reuses an existing string fails here
        // until it is listed.
        assertEquals(setOf(DeepLinkFeatureIdentifier.DEBUG_BUTTON_SANDBOX, DeepLinkFeatureIdentifier.SVG_THEME_LIBRARY,
            DeepLinkFeatureIdentifier.TEST_ERROR_PAGE, DeepLinkFeatureIdentifier.TEST_ERROR_OLD_PAGE), shadowed.toSet())
        assertEquals(DeepLinkFeatureIdentifier.BUTTON_SANDBOX, DeepLinkFeatureIdentifier.fromString("button_sandbox"))
    }

    @Test
    fun lookupMatchesTheWholeStringWithItsQueryAndCase() {
        assertEquals(DeepLinkFeatureIdentifier.ALLERGIES2, DeepLinkFeatureIdentifier.fromString("clinical/allergies"))
        // The query "?overdue=true" is part of the lookup key rather than being stripped.
        assertEquals(DeepLinkFeatureIdentifier.TODO_OVERDUE, DeepLinkFeatureIdentifier.fromString("todo?overdue=true"))
        // Only the exact lower-case form "clinical/allergies" is known, so this different-case
        // string finds nothing.
        assertNull(DeepLinkFeatureIdentifier.fromString("Allergies"))
        assertNull(DeepLinkFeatureIdentifier.fromString("standardreport"))
        // A trailing slash is not ignored, so this gives null.
        assertNull(DeepLinkFeatureIdentifier.fromString("allergies/"))
    }
}
