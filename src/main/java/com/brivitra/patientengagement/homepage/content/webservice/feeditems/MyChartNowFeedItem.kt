/*
 * Holds the display text for a "now" appointment. Gson fills private nullable fields by their
 * serialized names, and plain getters expose them read-only, so values come only from parsing. The
 * item also names three layouts, for the compact promoted, promoted and standard views of the same
 * data.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

/**
 * Represents a feed item containing information about a MyChart "now appointment".
 */
class MyChartNowFeedItem : FeedItem() {
    /**
     * Gson sets each field by reflection and bypasses the missing setters; a key absent from the
     * payload leaves the field null.
     */
    @SerializedName("DepartmentDisplayText")
    private var departmentDisplayText: String? = null

    @SerializedName("EndDateDisplayText")
    private var endDateDisplayText: String? = null

    /**
     * An identifier rather than display text, unlike the other fields here.
     */
    @SerializedName("NowContextId")
    private var nowContextId: String? = null

    @SerializedName("EncounterReasonDisplayText")
    private var encounterReasonDisplayText: String? = null

    @SerializedName("StartDateDisplayText")
    private var startDateDisplayText: String? = null

    @SerializedName("WhatsNewDisplayText")
    private var whatsNewDisplayText: String? = null

    /**
     * Each getter returns the parsed value unchanged, so callers must handle null for any field
     * the server omitted.
     */
    fun getDepartmentDisplayText(): String? {
        return departmentDisplayText
    }

    fun getEndDateDisplayText(): String? {
        return endDateDisplayText
    }

    fun getNowContextId(): String? {
        return nowContextId
    }

    fun getEncounterReasonDisplayText(): String? {
        return encounterReasonDisplayText
    }

    fun getStartDateDisplayText(): String? {
        return startDateDisplayText
    }

    fun getWhatsNewDisplayText(): String? {
        return whatsNewDisplayText
    }

    /**
     * The layout is fixed whatever fields are set, so a view bound to it must cope with empty
     * text.
     */
    override fun getCompactPromotedViewHolderLayoutId(): Int = R.layout.wp_hmp_feed_promoted_mychart_now_compact

    override fun getPromotedViewHolderLayoutId(): Int = R.layout.wp_hmp_feed_promoted_mychart_now

    override fun getStandardViewHolderLayoutId(): Int = R.layout.wp_hmp_feed_mychart_now
}
