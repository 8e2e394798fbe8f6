/*
 * Lists the messaging screens, each tied to a fixed path segment. Each value is made Parcelable by
 * writing only that segment, and reading a Parcel looks the value back up by the same segment.
 */
package com.brivitra.patientengagement.messaging

import android.os.Parcel
import android.os.Parcelable

/**
 * Enumerates various modes of operation for messaging. Each value includes a pathSegment,
 * which is also how the value is written to a Parcel.
 */
enum class MessagingMode(pathSegment: String) : Parcelable {
    LIST("commcenter"),
    DETAILS("conversation"),
    COMPOSE("askquestion"),
    MEDICAL_ADVICE("medicaladvice"),
    CUSTOMER_SERVICE("customerservice"),
    BILLING_CUSTOMER_SERVICE("billingcustsvc"),
    EDUCATION_QUESTION("educationquestion"),
    PRESCRIPTION("prescriptionmessage");

    val pathSegment = pathSegment

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MessagingMode> {
            override fun createFromParcel(parcel: Parcel): MessagingMode {
                val pathSegment = parcel.readString() ?: ""
                // The string read from the Parcel is matched against each value's pathSegment. A
                // null read becomes an empty string, which matches no value, so first throws
                // NoSuchElementException for a missing or unknown segment.
                return MessagingMode.values().first { it.pathSegment == pathSegment }
            }

            override fun newArray(size: Int): Array<MessagingMode?> {
                return arrayOfNulls<MessagingMode>(size)
            }
        }
    }

    override fun describeContents() = 0
    /**
     * Only the segment is written, so createFromParcel must read exactly one string to get the
     * value back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pathSegment)
    }
}
