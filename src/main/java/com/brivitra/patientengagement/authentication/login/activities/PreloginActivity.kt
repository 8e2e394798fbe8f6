/*
 * Lets pre-login screens recolor the action bar. setActionBarColor sets the background and stores
 * a text color that setTitle then applies to later titles, so only titles set after that call are
 * colored.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.brivitra.patientengagement.core.general.CoreActivity

open class PreloginActivity : CoreActivity() {
    /**
     * Null means no custom color, so titles pass through unchanged.
     */
    private var actionBarTextColor: Int? = null

    @SuppressLint("DiscouragedApi")
    fun setActionBarColor(backgroundColor: Int, textColor: Int) {
        // Without an action bar, the background step is skipped but the text color is still
        // stored.
        supportActionBar?.setBackgroundDrawable(ColorDrawable(backgroundColor))
        this.actionBarTextColor = textColor
    }

    override fun setTitle(title: CharSequence?) {
        if (actionBarTextColor == null) {
            super.setTitle(title)
        } else {
            val ssb = SpannableString(title)
            // The span runs from 0 to the full length, coloring the whole title; the -1 fallback
            // is only there because a mutable property cannot be smart-cast.
            ssb.setSpan(
                ForegroundColorSpan(actionBarTextColor ?: -1),
                0,
                ssb.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            super.setTitle(ssb)
        }
    }

}
