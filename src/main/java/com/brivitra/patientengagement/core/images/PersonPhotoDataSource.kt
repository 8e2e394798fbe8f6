package com.brivitra.patientengagement.core.images

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.session.IPEPerson

/**
 * The photo of a person: a bitmap already held, or a blob resource to fetch with its ticket.
 * The cache key depends on the person only, so that evicting with no ticket removes the loaded photo.
 */
class PersonPhotoDataSource @JvmOverloads constructor(
    private val person: IPEPerson?,
    val blobResourceTicket: String? = null,
    val bitmap: Bitmap? = null,
) : ICacheableImageDataSource {

    fun hasImageOnBlob(): Boolean = !blobResourceTicket.isNullOrEmpty()

    override fun getImageURL(): String? = person?.identifier?.let { "PersonPhoto|$it" }
}
