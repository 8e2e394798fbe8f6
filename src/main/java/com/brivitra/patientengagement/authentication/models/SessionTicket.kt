/*
 * Keeps a session ticket as plain text plus a stored form that EncryptionUtil encrypts unless the
 * method is NO_ENCRYPTION, and updateTicket sets both together. Parceling writes only the plain
 * text and the method code, so unparceling rebuilds the stored form through the primary
 * constructor, and accessVersion is not carried.
 */
package com.brivitra.patientengagement.authentication.models

import android.os.Parcel
import android.os.Parcelable
import com.brivitra.patientengagement.core.utilities.EncryptionUtil
import com.brivitra.patientengagement.core.utilities.StringUtils

class SessionTicket : Parcelable {
    val encryptionMethod: TicketEncryptionMethod
    var value: String? = null
        private set

    var unencryptedValue: String? = null
        private set

    var accessVersion: String? = null

    fun updateTicket(newTicketValue: String?) {
        unencryptedValue = newTicketValue
        value = if (encryptionMethod != TicketEncryptionMethod.NO_ENCRYPTION) {
            EncryptionUtil.encrypt(newTicketValue)
        }
        else {
            newTicketValue
        }
    }

    constructor(unencryptedValue: String?, encryptionMethod: TicketEncryptionMethod?) {
        // A null method falls back to NO_ENCRYPTION, and then value equals the plain text.
        this.encryptionMethod = encryptionMethod ?: TicketEncryptionMethod.NO_ENCRYPTION
        // A null or empty ticket skips updateTicket, which leaves both value and unencryptedValue
        // null.
        if (!StringUtils.isNullOrEmpty(unencryptedValue)) {
            updateTicket(unencryptedValue)
        }
    }

    /**
     * The read order must match writeToParcel: the string first, then the method code.
     */
    constructor(`in`: Parcel) : this(
            `in`.readString(),
            TicketEncryptionMethod.getEnum(`in`.readInt())
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(unencryptedValue)
        dest.writeInt(encryptionMethod.value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SessionTicket> {
        override fun createFromParcel(`in`: Parcel): SessionTicket {
            return SessionTicket(`in`)
        }

        override fun newArray(size: Int): Array<SessionTicket?> {
            return arrayOfNulls(size)
        }
    }
}
