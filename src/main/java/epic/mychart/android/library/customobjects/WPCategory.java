/*
 * Models a category with a text ID, an optional numeric form of that ID, and a display name. It
 * can be filled from an XML pull parser, written to and rebuilt from a Parcel, and written back
 * out as XML. setIdText is the single place where the ID is stored, and the parser routes every ID
 * tag through it. Equality and hashing depend only on the text ID, so two categories with the same
 * ID but different names count as equal.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Nameable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WPCategory implements IParcelable, Nameable
{
    public static Parcelable.Creator<WPCategory> CREATOR = new Parcelable.Creator<WPCategory>() {
        
        @Override
        public WPCategory createFromParcel(Parcel source) {
            return new WPCategory(source);
        }
        
        @Override
        public WPCategory[] newArray(int size) {
            return new WPCategory[size];
        }
        
    };
    
    /**
     * Stays -1 until setIdText receives text that parses as a long. For example, "42" sets it to
     * 42, while "A7" leaves it at -1.
     */
    private long numericId = -1;
    private String idText = "";
    private String name = "";
    /**
     * Set to true only when a parse in setIdText succeeds. It travels through the Parcel together
     * with the other fields.
     */
    private boolean hasNumericId;
    
    public String getIdText()
    {
        return idText;
    }
    
    public long getNumericId()
    {
        return numericId;
    }
    
    public void setIdText(String idText)
    {
        this.idText = idText;
        
        // If we're able to get numeric ID, save that too
        try
        {
            // Long.parseLong throws NumberFormatException for null, empty or non-digit text. The
            // catch below absorbs that, so only idText changes in those cases.
            this.numericId = Long.parseLong(idText);
            hasNumericId = true;
        }
        catch(Exception ignored)
        {
            // The ID is not numeric; keep only the text form
        }
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    @Override
    public void parse(XmlPullParser xpp, String closingTagName) throws XmlPullParserException, IOException, NumberFormatException
    {
        // Cycle through child nodes
        int eventType = xpp.next();
        // Loops until the parser reaches the end tag named closingTagName. Start tags other than
        // the ones checked below are passed over without reading their text.
        while (XmlUtils.isInsideElement(xpp, eventType, closingTagName))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String xppName = XmlUtils.getLocalName(xpp);
                    // Four different tag names all feed the one ID. If more than one of them
                    // appears, the last one read wins.
                    if (xppName.equals("Index") || xppName.equals("Value") || xppName.equals("ID") || xppName.equals("ObjectID"))
                    {
                        setIdText(xpp.nextText());
                    }
                    else if (xppName.equals("Name"))
                    {
                        setName(xpp.nextText());
                    }
                    break;
            }
            eventType = xpp.next();
        }
    }
    
    public WPCategory()
    {
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the order in which the Parcel constructor reads: long,
        // string, string, then a one-element boolean array.
        dest.writeLong(numericId);
        dest.writeString(idText);
        dest.writeString(name);
        boolean[] bools = { hasNumericId };
        dest.writeBooleanArray(bools);
    }
    
    public WPCategory(Parcel source) {
        boolean[] bools = new boolean[1];
        
        numericId = source.readLong();
        idText = source.readString();
        name = source.readString();
        // Uses a one-element array because the flag was written with writeBooleanArray, which also
        // records the array length.
        source.readBooleanArray(bools);
        hasNumericId = bools[0];
    }
    
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        
        if (o != null)
        {
            // Check for reference equality
            if (o == this)
            {
                equals = true;
            }
            // Instance of check will also check for null
            else if (o instanceof WPCategory)
            {
                WPCategory cat = (WPCategory)o;
                // Compares only the text IDs and ignores name and numericId. This matches
                // hashCode, which is also built from idText alone.
                equals = cat.getIdText().equals(this.idText);
            }
        }
        
        return equals;
    }
    
    @Override
    public int hashCode() {
        // The value comes from idText only, so objects that are equal under equals always produce
        // the same hash.
        return (155 + idText.hashCode());
    }
    
    public void appendXml(String tag, String idTag, StringBuilder sb, boolean appendName)
    {
        // If we are not intended to include the name in the xml,
        // use an empty string
        String name = "";
        // When appendName is false, the Name element is still written, but with empty text.
        if (appendName)
        {
            name = this.name;
        }
        
        sb.append(XmlUtils.openTag(tag))
            .append(XmlUtils.buildSimpleElement(idTag, idText))
            .append(XmlUtils.buildSimpleElement("Name", name))
            .append(XmlUtils.closingTag(tag));
    }
    
    @Override
    public String toString()
    {
        // Returns only the name, so any text rendering of a category shows the name rather than
        // the ID.
        return name;
    }
}
