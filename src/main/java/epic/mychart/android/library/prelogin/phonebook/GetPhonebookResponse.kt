package epic.mychart.android.library.prelogin.phonebook

import com.google.gson.annotations.SerializedName

/**
 * A representation of the response from calling the GetPhonebook WebService.
 **/
internal data class GetPhonebookResponse(
    /** A value indicating whether the cached data is valid. */
    @SerializedName("CacheValid")
    val cacheValid: Boolean = false,

    /** A value indicating whether the cache should be cleared. */
    @SerializedName("ClearCache")
    val clearCache: Boolean = false,

    /** The date the phonebook was last updated. */
    @SerializedName("DateUpdated")
    val dateUpdated: String? = null,

    /** The XML of the contained webservers as markup text. */
    @SerializedName("ArrayOfWebserver")
    val arrayOfWebserverXml: String? = null,

    /** The extra data, stored as name value pairs. */
    @SerializedName("ExtraElements")
    val extraElements: Map<String, String>? = null
)
