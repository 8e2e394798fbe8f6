package com.brivitra.patientengagement.workflowstep.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The wait time of the current step: its label and range, the last update and a delay the patient may not have seen,
 * and how the wait is worked out (learn more).
 */
class WaitTimeData : Parcelable {
    @SerializedName("WaitTimeText") var waitTimeText: String? = null
    @SerializedName("WaitTimeLabel") var waitTimeLabel: String? = null
    @SerializedName("WaitTimeRange") var waitTimeRange: String? = null
    @SerializedName("WaitTimeStatus") var waitTimeStatus: String? = null
    @SerializedName("LastUpdated") var lastUpdated: String? = null
    @SerializedName("DelayMessage") var delayMessage: String? = null
    @SerializedName("IsDelaySeen") var isDelaySeen: Boolean? = null
    @SerializedName("HowItWorks") var howItWorks: String? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(JsonParcelCreator.toJson(this))

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WaitTimeData> = JsonParcelCreator(WaitTimeData::class.java)
    }
}
