/*
 * Sets up the messaging web screen in DETAILS mode with an optional message type. The type is
 * stored in the args Bundle at construction and read back in setArgs, so it survives a round trip
 * through the Bundle, and it alone decides launchesH2GContextLocally.
 */
package com.brivitra.patientengagement.messaging

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.brivitra.patientengagement.core.compat.getBundleValueCompat

/**
 * Use this class to help create and launch the message details screen as a WebFragment.
 * Include a MessageType if you know what kind of message is to be opened.
 */
class OutpatientConversationDetailsWebFragmentManager(
    private var messageType: MessageType? = null
) : OutpatientConversationWebViewFragmentManager(MessagingMode.DETAILS) {

    enum class MessageType(val code: Int) : Parcelable {
        CONVERSATION(0),
        LEGACY_MESSAGE(1);

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(code)
        }

        companion object CREATOR : Parcelable.Creator<MessageType> {
            override fun createFromParcel(parcel: Parcel): MessageType {
                val code = parcel.readInt()
                // Looks the value up by the int code that writeToParcel wrote; an unknown code
                // makes first throw NoSuchElementException.
                return entries.first { it.code == code }
            }

            override fun newArray(size: Int): Array<MessageType?> {
                return arrayOfNulls<MessageType>(size)
            }
        }
    }

    companion object {
        private const val messageTypeKey = "KEY_MESSAGE_TYPE"
    }

    init {
        // A null messageType is put under the key as a null Parcelable.
        getArgs().putParcelable(messageTypeKey, messageType)
    }

    /**
     * Only CONVERSATION gives true; LEGACY_MESSAGE and a null type both give false, replacing the
     * parent's rule based on isExternal.
     */
    override fun launchesH2GContextLocally(): Boolean =
        (messageType == MessageType.CONVERSATION)

    override fun setArgs(args: Bundle?) {
        super.setArgs(args)
        if (args != null) {
            // The let only runs on a non-null value, so the current type is kept when the Bundle
            // has nothing under the key.
            args.getBundleValueCompat(messageTypeKey, MessageType::class.java)?.let { messageType = it }
        }
    }
}
