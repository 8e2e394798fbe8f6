package com.brivitra.patientengagement.workflowstep.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Parcels a model as its JSON, the form it came in from the server: writeToParcel writes toJson(model) and this
 * creator reads it back.
 */
internal class JsonParcelCreator<T>(private val type: Class<T>) : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), type)

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>

    companion object {
        fun toJson(model: Any): String = Gson().toJson(model)
    }
}
