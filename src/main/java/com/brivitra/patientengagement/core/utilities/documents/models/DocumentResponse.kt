package com.brivitra.patientengagement.core.utilities.documents.models

import com.google.gson.annotations.SerializedName

/**
 * Document response
 */
data class DocumentResponse(

    @SerializedName("Attachment")
    var attachment: Attachment,
)
