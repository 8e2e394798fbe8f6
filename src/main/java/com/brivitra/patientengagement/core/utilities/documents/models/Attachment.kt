/*
 * Holds one document attachment as Gson reads it from the JSON keys named below; any of its fields
 * may be null when its key is absent.
 */
package com.brivitra.patientengagement.core.utilities.documents.models

import com.google.gson.annotations.SerializedName

data class Attachment(

    @SerializedName("FileExtension")
    val fileExtension: String?,

    @SerializedName("Label")
    val label: String?,

    @SerializedName("Data")
    val data: ByteArray?,

    @SerializedName("DcsId")
    val dcsID: String?,

    @SerializedName("BlobResourceTicket")
    val blobResourceTicket: String?
)
