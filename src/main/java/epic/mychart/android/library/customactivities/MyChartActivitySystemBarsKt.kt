/*
 * Lets a MyChartActivity pass its top-level, scrolling, header and footer views to
 * applyThemeToLayouts, along with its supportActionBar. Java code calls it as a static method of
 * MyChartActivitySystemBarsKt.
 */
@file:JvmName("MyChartActivitySystemBarsKt")

package epic.mychart.android.library.customactivities

import android.view.View

import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.applyThemeToLayouts

fun MyChartActivity.applySystemBarInsets(
    topLevelView: View?,
    startingScrollView: View?,
    startingStickyHeaderView: View?,
    endingScrollView: View?,
    endingStickyFooterView: View?,
) {
    // endingScrollView is passed as null when the activity has no appBarLayout.
    applyThemeToLayouts(
        topLevelView,
        startingScrollView,
        startingStickyHeaderView,
        if (appBarLayout != null) endingScrollView else null,
        endingStickyFooterView,
        actionBar = supportActionBar
    )
}
