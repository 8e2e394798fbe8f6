package com.brivitra.patientengagement.core.mychartweb.cache

/**
 * How a loaded web resource may be kept by the deep cache.
 */
enum class CacheType {
    /** Not kept for later requests. */
    NoCache,

    /** Kept in memory only, as the response is private to the session. */
    PrivateRAMOnly,

    /** Kept in memory and on disk. */
    FullCache
}
