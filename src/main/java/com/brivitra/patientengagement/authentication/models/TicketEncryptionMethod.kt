/*
 * Lists the ticket encryption methods with integer codes, which are used in parcels and, through
 * the SerializedName strings, in Gson JSON.
 */
package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

enum class TicketEncryptionMethod(val value: Int) {
    @SerializedName("1")
    NO_ENCRYPTION(1),

    @SerializedName("2")
    AES128_ENCRYPTION(2),

    @SerializedName("3")
    OAUTH2_WITH_AES128(3);

    companion object {
        fun getEnum(input: Int): TicketEncryptionMethod {
            // An unknown code, such as 7, maps to NO_ENCRYPTION.
            return entries.firstOrNull { it.value == input } ?: NO_ENCRYPTION
        }
    }
}
