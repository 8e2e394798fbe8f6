/*
 * Lazily builds one shared OkHttpClient: the volatile field is read without a lock, then rechecked
 * inside synchronized.
 */
package com.brivitra.patientengagement.core.okhttp

import okhttp3.OkHttpClient

object OkHttpClientSingleton {
    @Volatile
    private var client: OkHttpClient? = null

    @JvmStatic
    fun getClient(): OkHttpClient {
        return client ?: synchronized(this) {
            client ?: OkHttpClient()
                .also {
                    client = it
                }
        }
    }
}
