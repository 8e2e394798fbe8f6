/*
 * Holds one task attached to a message: name, object id, numeric type, completion flag and ticket
 * id. parse fills the fields from the child elements of an XML element, and the Parcelable half
 * writes and reads the same fields in one fixed order so instances can travel between Android
 * components.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageTask implements XmlDeserializable, Parcelable {

    private String name;
    private String objectId;
    private int type;
    private boolean completed;
    private String ticketId;

    public MessageTask() {
        super();
    }

    private void setTicketId(String id) {
        ticketId = id;
    }

    @Override
    public void parse(XmlPullParser xmlParser, String parentElement) throws IOException,
            XmlPullParserException {
        int event = xmlParser.next();

        // Loops over events until the parent element closes; tag names are compared ignoring case,
        // and elements with other names are passed over.
        while (XmlUtils.isInsideElement(xmlParser, event, parentElement)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(xmlParser);

                if (tag.equalsIgnoreCase("Name"))
                    this.setName(xmlParser.nextText());
                else if (tag.equalsIgnoreCase("ObjectID"))
                    this.setObjectId(xmlParser.nextText());
                else if (tag.equalsIgnoreCase("IsCompleted"))
                    this.setCompleted(Boolean.valueOf(xmlParser.nextText()));
                else if (tag.equalsIgnoreCase("Type")) {
                    // Non-numeric types are ignored and leave the type unchanged
                    try {
                        // The type stays at its default of 0 when the Type element is missing or
                        // not a whole number.
                        this.setType(Integer.parseInt(xmlParser.nextText()));
                    } catch (NumberFormatException e) {
                        //Don't care
                    }
                } else if (tag.equalsIgnoreCase("TicketId")) {
                    this.setTicketId(xmlParser.nextText());
                }

            }

            event = xmlParser.next();
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int describeContents() {
        return 0;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTicketId() {
        return ticketId;
    }

    public int getType() {
        return type;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * The write order here must match the read order in MessageTask(Parcel); the flag goes as a
     * one-element boolean array.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeInt(type);
        dest.writeBooleanArray(new boolean[] { completed });
        dest.writeString(ticketId);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them; changing one side without the
     * other shifts every later field.
     */
    public MessageTask(Parcel in) {
        name = in.readString();
        objectId = in.readString();
        type = in.readInt();

        boolean[] completedCheck = new boolean[1];
        in.readBooleanArray(completedCheck);
        this.completed = completedCheck[0];
        ticketId = in.readString();
    }

    /**
     * Lets Android rebuild MessageTask objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MessageTask> CREATOR = new Parcelable.Creator<MessageTask>() {
        public MessageTask createFromParcel(Parcel in) {
            return new MessageTask(in);
        }

        public MessageTask[] newArray(int size) {
            return new MessageTask[size];
        }
    };
}
