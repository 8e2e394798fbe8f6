package com.brivitra.patientengagement.homepage.auxiliary

import android.content.Context
import android.util.Pair
import android.view.View
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.homepage.menu.MenuFeature
import java.lang.ref.WeakReference

/**
 * Menu item for the MyChart Now home page. The cell is held weakly so that this item does not keep its card view alive.
 */
internal class MyChartNowMenuItem(cellReference : MyChartNowCardViewProvider) : MenuFeature {
    private val cellReference : WeakReference<MyChartNowCardViewProvider> = WeakReference(cellReference)

    override val displayText: CharSequence? get() = null

    override fun getIcon(context: Context): IImageDataSource? { return null }

    override val id: String get() = "mychart_now_home_id"

    override val launchUri: String get() = "epichttp://MyChartNow/Home"

    override val synonyms: Array<String> get() = emptyArray()

    /**
     * Returns the shared element used to animate into the MyChart Now page, or null if the card view is not available.
     */
    fun getSharedElements(): Array<Pair<View, String>>? {
        val myChartNowCardView = cellReference.get()?.myChartNowCardView
        // Null when the cell has been collected or has no card view. Callers then launch without a
        // shared element.
        return if (myChartNowCardView == null) {
            null
        } else {
            // The transition name must match the shared element name on the MyChart Now page, or
            // the expansion animation has no pair.
            arrayOf(Pair.create<View, String>(myChartNowCardView, "myChartNowCardExpansion"))
        }
    }
}
