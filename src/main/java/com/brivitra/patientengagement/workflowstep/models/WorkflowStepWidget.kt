/*
 * Holds one widget of the workflow step as Gson reads it from the server's JSON, and parcels it as
 * that same JSON: writeToParcel writes the Gson string and CREATOR parses it back, so the
 * serialized names below serve both paths.
 */
package com.brivitra.patientengagement.workflowstep.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.brivitra.patientengagement.workflowstep.R
import com.google.gson.annotations.SerializedName

/**
 * A button under the current step (one a type): its title and subtitle, and the link it opens.
 */
class WorkflowStepWidget : Parcelable {
    /**
     * The server sends the type as the string "1" or "2", and Gson maps it to a constant by these
     * serialized names; widgetTitle is the string resource for that type's title.
     */
    enum class WidgetType(@StringRes val widgetTitle: Int) {
        @SerializedName("1") TestResults(R.string.wp_workflow_step_widget_test_results),
        @SerializedName("2") Medications(R.string.wp_workflow_step_widget_medications),
    }

    @SerializedName("Type") var type: WidgetType? = null
    @SerializedName("Title") var title: String? = null
    @SerializedName("Subtitle") var subtitle: String? = null
    @SerializedName("DeepLink") var deepLink: String? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(JsonParcelCreator.toJson(this))

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkflowStepWidget> = JsonParcelCreator(WorkflowStepWidget::class.java)
    }
}
