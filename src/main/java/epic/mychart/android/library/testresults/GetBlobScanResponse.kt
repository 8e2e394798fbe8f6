package epic.mychart.android.library.testresults

import android.util.Base64
import com.google.gson.annotations.SerializedName

/**
 * The answer of TestResults/getBlobScan: a result's scanned document, its bytes sent inline (base64) or apart,
 * under a blob resource ticket (Utilities/getBlobResource).
 */
class GetBlobScanResponse {
    @SerializedName("FileExtension")
    var fileType: String? = null
        private set

    @SerializedName("Data")
    private var data: String? = null

    @SerializedName("BlobResourceTicket")
    var generatedBlobId: String? = null
        private set

    /** The document's bytes when they came inline, else null. */
    val fileData: ByteArray?
        get() = data?.takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) }
}
