/*
 * Carries whether appointments were just scheduled, in which mode and how many, so a snackbar can
 * report them. The details go out as string parameters through toParameterMap and come back
 * through fromParameters, or move between components as a Parcelable. The mode is written as its
 * ordinal in the map but by its name in the parcel, and each reader matches its own writer.
 */
package epic.mychart.android.library.appointments.Models

import android.os.Parcel
import android.os.Parcelable
import epic.mychart.android.library.webapp.Parameter

/**
 * Encapsulates details related to a scheduling event that should be displayed to the user via snackbar.
 */
internal data class JustScheduledDetails(var justScheduled: Boolean = false, var mode: ScheduleWebViewMode = ScheduleWebViewMode.Unknown, var numAppts: Int = 0) : Parcelable {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<JustScheduledDetails> {
            override fun createFromParcel(parcel: Parcel): JustScheduledDetails {
                // The values are read in writeToParcel order: a boolean stored as an int, the mode
                // name for valueOf, then the count.
                return JustScheduledDetails(
                        parcel.readInt() != 0,
                        ScheduleWebViewMode.valueOf(parcel.readString()!!),
                        parcel.readInt())
            }

            override fun newArray(size: Int): Array<JustScheduledDetails?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds and returns an instance of JustScheduledDetails with properties set from the Parameters in the List.
         */
        fun fromParameters(parameters: List<Parameter>): JustScheduledDetails {
            // Missing parameters keep their defaults: false, Unknown and 0. Names are matched
            // ignoring case.
            val details = JustScheduledDetails()

            for (parameter in parameters) {
                if (parameter.name.equals("justScheduledBoolean", ignoreCase = true)) {
                    // toBoolean gives true only for "true" in any case, so any other value gives
                    // false.
                    details.justScheduled = parameter.value.toBoolean()
                } else if (parameter.name.equals("justScheduledMode", ignoreCase = true)) {
                    details.mode = ScheduleWebViewMode.fromString(parameter.value)
                } else if (parameter.name.equals("justScheduledNumAppts", ignoreCase = true)) {
                    // A count that is not a number throws NumberFormatException.
                    details.numAppts = parameter.value.toInt()
                }
            }

            return details
        }
    }

    fun toParameterMap(): HashMap<String, String> {
        // The mode is sent as its ordinal, so Reschedule becomes "2", which fromString turns back
        // into Reschedule.
        return hashMapOf(
                Pair("justScheduledBoolean", justScheduled.toString()),
                Pair("justScheduledMode", mode.ordinal.toString()),
                Pair("justScheduledNumAppts", numAppts.toString()))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (justScheduled) 1 else 0)
        parcel.writeString(mode.name)
        parcel.writeInt(numAppts)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class ScheduleWebViewMode {
        Unknown, Schedule, Reschedule, ApptRequest;

        companion object {
            fun fromOrdinal(ordinal: Int): ScheduleWebViewMode{
                // An ordinal outside 0 to 3 falls back to Unknown.
                return ScheduleWebViewMode.values().find { it.ordinal == ordinal } ?: Unknown
            }

            fun fromString(value: String?): ScheduleWebViewMode{
                // A null value counts as 0, or Unknown. A non-numeric string throws
                // NumberFormatException.
                val intVal = value?.toInt() ?: 0
                return fromOrdinal(intVal)
            }
        }
    }
}
