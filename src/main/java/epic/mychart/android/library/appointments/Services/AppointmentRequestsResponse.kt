/*
 * Holds a Gson-parsed appointment requests reply: the request list under Requests and the
 * schedulable count under NumSchedulableRequest.
 */
package epic.mychart.android.library.appointments.Services

import com.google.gson.annotations.SerializedName

import epic.mychart.android.library.appointments.Models.AppointmentRequest

import java.util.ArrayList

internal data class AppointmentRequestsResponse(@SerializedName("Requests") val appointmentRequests: ArrayList<AppointmentRequest>, @SerializedName("NumSchedulableRequest") val numSchedulableRequest: Int)
