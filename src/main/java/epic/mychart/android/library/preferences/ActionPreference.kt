/*
 * Runs one-off debug-settings actions chosen by this preference's key. It either shows a dialog or
 * clears part of the WebView cache and confirms with a short toast. Keys that have no action here
 * fall through and do nothing.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipSelectorFragment

/**
 * Preference used to perform an action
 */
open class ActionPreference(
    key: MyChartPreference,
    displayOrder: Int,
    titleRes: Int? = null,
    defaultValue: Boolean = true,
    vendorSubmittedValue: Boolean = true,
    selfSubmittedValue: Boolean = true
) : BasePreference(key, displayOrder, titleRes, defaultValue, vendorSubmittedValue, selfSubmittedValue) {

    /**
     * Dialogs are shown only when the context is an AppCompatActivity, because they need its
     * supportFragmentManager; with any other context these two keys silently do nothing.
     */
    open fun performAction(context : Context) {
        when(this.key) {
            MyChartPreference.About -> if (context is AppCompatActivity) AboutDialogFragment.newInstance().show(context.supportFragmentManager, "about")
            MyChartPreference.ToolTips -> if (context is AppCompatActivity) ToolTipSelectorFragment.newInstance().show(context.supportFragmentManager, "tool tips")
            // The three cache keys clear different amounts: ClearWebViewCache calls clearAll, the
            // RAM variant only clearConfigs and the disc variant only clearDiskCache, and each
            // then shows its own confirmation toast.
            MyChartPreference.ClearWebViewCache -> {
                WebViewDeepCache.clearAll()
                ToastUtil.makeText(context, "Cleared WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.ClearRamWebViewCache -> {
                WebViewDeepCache.clearConfigs()
                ToastUtil.makeText(context, "Cleared Ram WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.ClearDiscWebViewCache -> {
                WebViewDeepCache.clearDiskCache()
                ToastUtil.makeText(context, "Cleared Disc WebView Cache", Toast.LENGTH_SHORT).show()
            }
            else -> {}
        }
    }
}
