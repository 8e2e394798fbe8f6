/*
 * A small feature descriptor (id, label, icon) that can be filled from XML and passed between
 * Android components as a Parcelable. The properties can be set only through the constructor, the
 * XML parser or the parcel. All three default to empty strings.
 */
package epic.mychart.android.library.appointments.Models

import android.os.Parcel
import android.os.Parcelable
import epic.mychart.android.library.custominterfaces.XmlDeserializable
import epic.mychart.android.library.utilities.XmlUtils
import java.io.IOException
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class FeatureDetails(featureId: String = "", label: String = "", icon: String = "") : Parcelable, XmlDeserializable {

    var featureId: String = featureId
        private set

    var label: String = label
        private set

    var icon: String = icon
        private set

    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(xpp: XmlPullParser, elementName: String?) {
        //While in the element, setup each of the fields
        var eventType = xpp.next()
        // The loop reads events until the parser leaves elementName. Unknown child tags are
        // skipped. When a tag appears twice, the later value wins.
        while (XmlUtils.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased, so "FeatureId" and "featureid" match the same way.
                when (XmlUtils.getLocalName(xpp).lowercase(Locale.US)) {
                    "featureid" -> featureId = xpp.nextText()
                    "label" -> label = xpp.nextText()
                    "icon" -> icon = xpp.nextText()
                }
            }
            eventType = xpp.next()
        }
    }

    /**
     * The fields are read in the same order writeToParcel writes them. A null string would throw
     * here.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(featureId)
        parcel.writeString(label)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FeatureDetails> {
        override fun createFromParcel(parcel: Parcel): FeatureDetails {
            return FeatureDetails(parcel)
        }

        override fun newArray(size: Int): Array<FeatureDetails?> {
            return arrayOfNulls(size)
        }
    }
}
