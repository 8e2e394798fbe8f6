/*
 * Checks that the bottom bar tints each icon with the selected or the inactive colour when an
 * item's count is updated, and that filling the bar a second time replaces its item views.
 */
package com.brivitra.patientengagement.core.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bar's items keep their selection's colours. */
@RunWith(RobolectricTestRunner::class)
class BottomNavigationViewTest {

    /** An icon that remembers the colour it was last tinted with. */
    private class Icon : ColorDrawable(Color.GRAY) {
        /**
         * Holds the default colour of the last tint list, which is how the bar's colour choice
         * becomes visible.
         */
        var tintColor = 0
        override fun setTintList(tint: ColorStateList?) {
            tintColor = tint!!.defaultColor
        }
    }

    @Test
    fun updateItemCount_keepsAnUnselectedItemInItsInactiveColour() {
        val bar = BottomNavigationView(ApplicationProvider.getApplicationContext(), null)
        val home = Icon()
        val inbox = Icon()
        // Item 1 starts selected. RED is the selected colour and BLUE the inactive one, as the
        // assertions below show.
        bar.populateItems(listOf(BottomNavigationView.NavigationItem(1, home, "Home", 0),
            BottomNavigationView.NavigationItem(2, inbox, "Inbox", 0)), 1, Color.RED, Color.BLUE, false, false, 24)

        // Updating the unselected item's count must not repaint its icon in the selected colour.
        bar.updateItemCount(2, 3)
        assertEquals(Color.BLUE, inbox.tintColor)
        bar.updateItemCount(1, 4)
        assertEquals(Color.RED, home.tintColor)
    }

    @Test
    fun populateItems_again_replacesTheItemViews() {
        val bar = BottomNavigationView(ApplicationProvider.getApplicationContext(), null)
        val items = listOf(BottomNavigationView.NavigationItem(1, Icon(), "Home", 0),
            BottomNavigationView.NavigationItem(2, Icon(), "Inbox", 0))
        bar.populateItems(items, 1, Color.RED, Color.BLUE, false, false, 24)
        bar.populateItems(items, 2, Color.RED, Color.BLUE, false, false, 24)
        // Two children after two calls means the second call removed the first set of item views
        // instead of adding to them.
        assertEquals(2, bar.childCount)
    }
}
