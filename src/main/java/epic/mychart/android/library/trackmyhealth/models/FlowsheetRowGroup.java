/*
 * Names one group of flowsheet rows and the ordered row ids it holds, filled from a server XML
 * element by parse or rebuilt from an Android Parcel. A group whose id equals DEFAULT_GROUP_ID is
 * the default group. Row ids live in one final list that parse fills, removeRowId shrinks and
 * getRowIds hands out live.
 */
package epic.mychart.android.library.trackmyhealth.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRowGroup implements IParcelable {
    /**
     * Id marking the default row group
     */
    static final String DEFAULT_GROUP_ID = "-1";
    private String id;
    /**
     * Order is kept, so indexOfRowId gives a row's position in the group, or -1 when the id is
     * absent.
     */
    private final List<String> rowIds = new ArrayList<>();
    private String name;

    public FlowsheetRowGroup() {
    }

    public FlowsheetRowGroup(Parcel data) {
        id = data.readString();
        name = data.readString();
        data.readStringList(rowIds);
    }

    public static final Parcelable.Creator<FlowsheetRowGroup> CREATOR = new Parcelable.Creator<FlowsheetRowGroup>() {
        @Override
        public FlowsheetRowGroup createFromParcel(Parcel in) {
            return new FlowsheetRowGroup(in);
        }

        @Override
        public FlowsheetRowGroup[] newArray(int size) {
            return new FlowsheetRowGroup[size];
        }
    };

    public int indexOfRowId(String rowId) {
        return rowIds.indexOf(rowId);
    }

    @Override
    public void parse(XmlPullParser parser, String tagName)
            throws IOException, XmlPullParserException {
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "id":
                        setId(parser.nextText());
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "rowids":
                        XmlUtils.readStrings(parser, level, rowIds, "RowIDs");
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    /**
     * Indices at or beyond the list size are ignored. Otherwise the id at that position is removed
     * and later ids move down by one; removing index 1 from [a, b, c] leaves [a, c].
     */
    public void removeRowId(int index) {
        if (index >= rowIds.size()) {
            return;
        }
        rowIds.remove(index);
    }

    /**
     * Compares by string equality, so only an id of exactly "-1" marks the default group.
     */
    public boolean isDefaultGroup() {
        return getId().equals(DEFAULT_GROUP_ID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    void setId(String id) {
        this.id = id;
    }

    public List<String> getRowIds() {
        return rowIds;
    }

    void setName(String name) {
        this.name = name;
    }

    String getId() {
        return id;
    }

    /**
     * Writes id, name and then row ids, the order in which the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeStringList(rowIds);
    }
}
