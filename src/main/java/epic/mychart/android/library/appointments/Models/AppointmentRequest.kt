package epic.mychart.android.library.appointments.Models

import com.brivitra.patientengagement.core.utilities.DateUtil
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * An appointment request object
 */
data class AppointmentRequest(
        /**
         * The name of the Appointment request
         */
        @SerializedName("AppointmentRequestName")
        val name: String?,

        /**
         * The date that the appointment was ordered as a string
         */
        @SerializedName("OrderedDateISO")
        private val orderedDateISO: String?,

        /**
         * The status of the Appointment request
         */
        @SerializedName("AppointmentRequestStatus")
        val status: String?,

        /**
         * The phone number to contact for the appointment request
         */
        @SerializedName("RequestResponsiblePhone")
        val responsiblePhone: String?,

        /**
         * The fdi id of the Appointment request
         */
        @SerializedName("AdditionalActions")
        val fdiID: String?,

        /**
         * The order id of the Appointment request
         */
        @SerializedName("OrderID")
        val orderID: String?
) {

    // The ordered date parsed from its ISO string
    val orderedDate: Date?
        get() = DateUtil.parseIsoDate(orderedDateISO)
}
