/*
 * Holds the billing document reply that Gson reads through the SerializedName keys: either inline
 * bytes or a ticket for fetching them, plus the file extension and decrypted id. Equality and
 * hashing use only blobResourceTicket, so two replies with different bytes but the same ticket are
 * equal, and so are two replies whose tickets are both null.
 */
package epic.mychart.android.library.billing

import com.google.gson.annotations.SerializedName

class GetBillingDocumentResponse (
    @SerializedName("Data")
    val data: ByteArray?,
    @SerializedName("FileExtension")
    val fileExtension: String?,

	/**
	 * If this ticket is not null or empty, the data is obtained from it through `GeneratedBlobResourceWebServiceAPI`.
	 */
	@SerializedName("BlobResourceTicket")
	val blobResourceTicket: String?,
    @SerializedName("DecryptedDocID")
    val decryptedDocID: String?
) {
        override fun equals(other: Any?): Boolean {
            return other is GetBillingDocumentResponse && blobResourceTicket == other.blobResourceTicket
        }

        override fun hashCode(): Int {
            return blobResourceTicket?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "GetBillingDocumentResponse(data=${data.contentToString()}, fileExtension=$fileExtension, blobResourceTicket=$blobResourceTicket, decryptedDocID=$decryptedDocID)"
        }
    }
