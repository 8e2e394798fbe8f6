package com.brivitra.patientengagement.core.utilities.documents.models

import com.google.gson.annotations.SerializedName

/**
 * Blob scan response.
 */
data class BlobScanResponse (

    @SerializedName("Data")
    val data: ByteArray,

    @SerializedName("FileExtension")
    val fileExtension: String,

    @SerializedName("BlobResourceTicket")
    val blobResourceTicket: String
)
