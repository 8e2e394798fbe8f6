/*
 * Carries a visit's display strings and flags as Gson fills them from JSON, with date and year
 * computed on every read instead of stored. Reading date fetches the IMyChartRefComponentAPI from
 * the shared ComponentAPIProvider under the MyChartRef key and parses the raw DateIso text with
 * it. If that API is not registered, or the text is null or empty, date is null. year builds on
 * date, preferring the parsed date's calendar year and falling back to the deserialized Year
 * value.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.google.gson.annotations.SerializedName

import java.util.Calendar
import java.util.Date

class VisitDisplayDetails {

    @SerializedName("IsTelehealth")
    var isTelehealth: Boolean = false
        private set

    @SerializedName("InstIso")
    var instIso: String? = null
        private set

    /**
     * Raw text kept private; callers read it parsed through date.
     */
    @SerializedName("DateIso")
    private var _dateIso: String? = null
    val date: Date?
        get() {
            val componentAPI = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            // The !! depends on the emptiness check just before it; text of only spaces still
            // reaches parseDate.
            return if (componentAPI != null && !StringUtils.isNullOrEmpty(_dateIso)) componentAPI.parseDate(_dateIso!!) else null
        }

    @SerializedName("DayDisplayText")
    var dayDisplayText: String? = null
        private set

    @SerializedName("MonthDisplayText")
    var monthDisplayText: String? = null
        private set

    @SerializedName("Year")
    private var _year: Int = 0
    val year: Int
        get() {
            // Without a parsed date this returns the stored Year, which stays 0 when the JSON
            // omits it.
            val date = date ?: return _year
            // Calendar.getInstance uses the device's default time zone, so an instant close to the
            // turn of a year can report a different year than in the visit's own zone.
            val calendar = Calendar.getInstance()
            calendar.time = date
            return calendar.get(Calendar.YEAR)
        }

    @SerializedName("YearDisplayText")
    var yearDisplayText: String? = null
        private set

    @SerializedName("WeekdayDisplayText")
    var weekdayDisplayText: String? = null
        private set

    @SerializedName("TimeDisplayText")
    var timeDisplayText: String? = null
        private set

    @SerializedName("DepartmentDisplayText")
    var departmentDisplayText: String? = null
        private set

    @SerializedName("ProviderDisplayText")
    var providerDisplayText: String? = null
        private set

    @SerializedName("IsInProgress")
    var isInProgress: Boolean = false
        private set

    @SerializedName("ArrivalInstIso")
    var arrivalInstIso: String? = null
        private set

    @SerializedName("ApproximateTimeNoteText")
    var approximateTimeNoteText: String? = null
        private set

    @SerializedName("ArrivalLocationDisplayText")
    var arrivalLocationDisplayText: String? = null
        private set
}
