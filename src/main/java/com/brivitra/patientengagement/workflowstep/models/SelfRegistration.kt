package com.brivitra.patientengagement.workflowstep.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * An offer to register oneself for the visit: its title and message, and the site's page (url) that does it.
 */
class SelfRegistration : Parcelable {
    @SerializedName("Title") var title: String? = null
    @SerializedName("Message") var message: String? = null
    @SerializedName("Url") var url: String? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(JsonParcelCreator.toJson(this))

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SelfRegistration> = JsonParcelCreator(SelfRegistration::class.java)
    }
}
