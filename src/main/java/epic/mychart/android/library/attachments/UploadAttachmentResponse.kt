package epic.mychart.android.library.attachments

import com.google.gson.annotations.SerializedName

/**
 * Gson maps these JSON keys. Only Success and DcsId are read when an upload completes.
 */
class UploadAttachmentResponse(@SerializedName("Success") internal val wasSuccessful: Boolean,
                               @SerializedName("ErrorKey") private val errorKey: String, // This isn't used in the app.
                               @SerializedName("BlobKey") private val blobKey: String, // This isn't used in the app.
                               @SerializedName("DcsId") internal val dcsId: String)
