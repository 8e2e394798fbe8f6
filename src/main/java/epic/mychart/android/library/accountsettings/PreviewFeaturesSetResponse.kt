package epic.mychart.android.library.accountsettings

import com.google.gson.annotations.SerializedName

/**
 * The response model from the set preview features status request.
 */
data class PreviewFeaturesSetResponse(
    /** `true` if the server saved the new opt-in status, `false` otherwise. */
    @SerializedName("Success")
    private val isSuccess: Boolean = false
) {
    fun isSuccess(): Boolean = isSuccess
}
