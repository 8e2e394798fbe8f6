/*
 * LinkedDevice is a device record filled in one of three ways: by Gson through its SerializedName
 * fields, by XML pull parsing in parse, or by reading an Android Parcel. It is written back out
 * through writeToParcel. The source enum is never stored itself: it lives as its string in
 * platform, so every path reads and writes platform. The linked time arrives as server text and is
 * parsed into linkedInstant. Equality and hashing use id alone.
 */
package epic.mychart.android.library.externalaccounts.shared.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import epic.mychart.android.library.custominterfaces.IParcelable
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.utilities.ThisDevice
import epic.mychart.android.library.utilities.XmlUtils

import java.io.IOException
import java.util.Date

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * A device that is linked to the user.
 */
open class LinkedDevice(

        /**
         * The ID of this device.
         */
        @SerializedName("ID")
        var id: String,

        /**
         * The display name of this device.
         */
        @SerializedName("Name")
        var name: String,

        source: FlowsheetReadingExternalSource,

        /**
         * The info of this device.
         */
        @SerializedName("Info")
        var info: String? = null,

        /**
         * The paired client ID of this device.
         */
        @SerializedName("PairedClientID")
        var pairedClientId: String? = null
) : IParcelable {

    /**
     * Holds UNKNOWN until a constructor, parcel, XML or JSON value replaces it, and source is
     * derived from it on every read.
     */
    @SerializedName("Platform")
    private var platform: String = FlowsheetReadingExternalSource.UNKNOWN.string

    @SerializedName("LinkedInstantUTC")
    private var dateString: String? = null

    /**
     * Never written to a parcel; the Parcel constructor rebuilds it from the stored date text.
     */
    private var linkedInstant: Date? = null

    /**
     * The platform of this device, stored by its string value.
     */
    var source: FlowsheetReadingExternalSource
        get() = FlowsheetReadingExternalSource.getExternalSource(platform)
        set(value) {
            platform = value.string
        }

    init {
        // The init block runs after the property initializers, so this replaces the UNKNOWN
        // default in platform with the constructor argument.
        this.source = source
    }

    constructor() : this("", "", FlowsheetReadingExternalSource.UNKNOWN)

    /**
     * The reads must follow the order of the writes in writeToParcel. A null string becomes "" for
     * id and name, and UNKNOWN for platform.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        info = parcel.readString()
        platform = parcel.readString() ?: FlowsheetReadingExternalSource.UNKNOWN.string
        parseLinkedInstant(parcel.readString())
        pairedClientId = parcel.readString()
    }

    /**
     * Tries the format without seconds first, then the one with seconds. If both fail, dateString
     * is cleared to an empty string, so an unparsable value is never written to a parcel.
     */
    private fun parseLinkedInstant(dateString: String?) {
        linkedInstant = DateUtil.parseDate(dateString, DateUtil.DateFormatType.SERVER_WITH_TIMEZONE_WITHOUT_SECONDS)
        if (linkedInstant == null) {
            linkedInstant = DateUtil.parseDate(dateString, DateUtil.DateFormatType.SERVER_WITH_TIMEZONE)
        }

        if (linkedInstant == null) {
            this.dateString = ""
        } else {
            this.dateString = dateString
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(parser: XmlPullParser, startTag: String) {
        var tag: String?
        do {
            // The loop runs until XmlUtils.isInsideElement reports that the parser has left
            // startTag.
            val lastTag = parser.next()
            // The value 2 is XmlPullParser.START_TAG; all other events are skipped.
            if (lastTag == 2) {
                // Lowercasing makes tag matching case-insensitive, and unrecognized tags are
                // ignored.
                tag = TextUtil.toLowerCase(XmlUtils.getLocalName(parser))
                if (tag != null) {
                    when (tag) {
                        "id" -> { id = parser.nextText() }
                        "info" -> { info = parser.nextText() }
                        "name" -> { name = parser.nextText() }
                        "pairedclientid" -> { pairedClientId = parser.nextText() }
                        "linkedinstantutc" -> { parseLinkedInstant(parser.nextText()) }
                        "platform" -> { platform = parser.nextText() }
                    }
                }
            }
        } while (XmlUtils.isInsideElement(parser, lastTag, startTag))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkedDevice) return false

        // Two devices with the same id are equal even when their names or platforms differ, which
        // matches hashCode.
        return other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(info)
        dest.writeString(platform)
        dest.writeString(dateString)
        dest.writeString(pairedClientId)
    }

    companion object {
        /**
         * Android uses this to rebuild an instance through the Parcel constructor.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<LinkedDevice> {
            override fun createFromParcel(parcel: Parcel): LinkedDevice {
                return LinkedDevice(parcel)
            }

            override fun newArray(size: Int): Array<LinkedDevice?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Creates a [LinkedDevice] describing this phone.
         */
        fun createForCurrentUser(source: FlowsheetReadingExternalSource): LinkedDevice {
            val deviceId = ThisDevice.getOrCreateDeviceId()
            val deviceName = ThisDevice.getDeviceName()
            val deviceModel = ThisDevice.getDeviceModelName()
            // The device model name is passed as info.
            return LinkedDevice(deviceId, deviceName, source, deviceModel)
        }
    }
}
