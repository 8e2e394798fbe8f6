/*
 * Checks that the org-to-org jump holder keeps a token-login link, ignores other links, and hands
 * the kept link out through a single consume call.
 */
package com.brivitra.patientengagement.core.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An org-to-org jump is kept only for a token-login deep link, and handed out once. */
@RunWith(RobolectricTestRunner::class)
class MyChartOrgToOrgJumpManagerTest {
    @Test
    fun onlyATokenLoginLinkIsKeptAndItIsConsumedOnce() {
        val link = "epichttp://TokenLogin?oauthtoken=t1&orgid=42"
        MyChartOrgToOrgJumpManager.setJumpToken(link)
        // A link without the TokenLogin host is not kept and does not replace the link already
        // held, so the first link survives.
        MyChartOrgToOrgJumpManager.setJumpToken("epichttp://appointments?orgid=42")

        val uri = MyChartOrgToOrgJumpManager.consumePendingJumpUri()
        assertEquals(link, uri.toString())
        assertEquals("t1", uri?.getQueryParameter("oauthtoken"))
        assertNull(MyChartOrgToOrgJumpManager.consumePendingJumpUri())
    }
}
