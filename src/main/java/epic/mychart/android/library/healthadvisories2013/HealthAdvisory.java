/*
 * Holds one health advisory and moves it between its XML form, read by parse, and an Android
 * Parcel, written by writeToParcel and read back by the Parcel constructor through CREATOR. The
 * raw status code is kept as text and turned into an AdvisoryStatus only on the first getStatus
 * call, which then caches it. Advisories order by priorityKey through compareTo. parse pushes a
 * missing or zero key to Integer.MAX_VALUE, so such advisories sort after keyed ones.
 */
package epic.mychart.android.library.healthadvisories2013;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseParser;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Health Advisory item.
 */
public class HealthAdvisory implements IParcelable, Comparable{
    /**
     * Values for all displayed statuses.
     */
    public enum AdvisoryStatus{
        /**
         * Unknown is the fallback getStatus gives for any code it doesn't recognize.
         */
        Unknown,
        Overdue,
        Due,
        DueSoon,
        Postponed,
        NotDue,
        Addressed,
        Completed,
        AgedOut,
        Excluded,
    }

    private String name;
    private Date lastDoneDate;
    private Date postponedDate;
    private Date dueDate;
    /**
     * Raw code from the Status element; getStatus maps it to an AdvisoryStatus.
     */
    private String statusCode;
    private String statusText;
    /**
     * Filled lazily by getStatus and not written to a parcel, so a copy read from a Parcel works
     * it out again from statusCode.
     */
    private AdvisoryStatus cachedStatus;
    private String dueDateOverride;
    /**
     * Lower keys sort first; after parse the value is never 0.
     */
    private int priorityKey;
    /**
     * The topic's identifiers, with which a topic is marked complete (HealthAdvisoryMarkCompleteActivity).
     */
    private String id;
    private String topicCode;
    private String actionIds;

    @Override
    public int compareTo(@NonNull Object another){
        // Because of the cast, comparing with anything other than a HealthAdvisory throws
        // ClassCastException.
        return this.comparePriority((HealthAdvisory)another);
    }

    /**
     * Leaves every field unset, with priorityKey at 0, until parse fills it.
     */
    public HealthAdvisory(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them, taking the three dates through
     * readDate, so a field added to one must go in the same place in the other; cachedStatus is
     * not read.
     */
    public HealthAdvisory(Parcel src){
        name = src.readString();
        lastDoneDate = readDate(src);
        postponedDate = readDate(src);
        dueDate = readDate(src);
        statusCode = src.readString();
        statusText = src.readString();
        dueDateOverride = src.readString();
        priorityKey = src.readInt();
        id = src.readString();
        topicCode = src.readString();
        actionIds = src.readString();
    }

    public String getName(){
        return this.name;
    }

    public Date getLastDoneDate(){
        return this.lastDoneDate;
    }

    public Date getPostponedDate(){
        return this.postponedDate;
    }

    public Date getDueDate(){
        return this.dueDate;
    }
    
    public AdvisoryStatus getStatus(){
        // Codes match ignoring case, and the enum name need not echo the code: 700_SATISFIED maps
        // to Completed. A code that matches none of these, for example 1000_OTHER, becomes
        // Unknown.
        if (cachedStatus == null) {
            if (statusCode.equalsIgnoreCase("100_OVERDUE")) {
                cachedStatus = AdvisoryStatus.Overdue;
            } else if (statusCode.equalsIgnoreCase("200_DUE")) {
                cachedStatus = AdvisoryStatus.Due;
            } else if (statusCode.equalsIgnoreCase("300_DUESOON")) {
                cachedStatus = AdvisoryStatus.DueSoon;
            } else if (statusCode.equalsIgnoreCase("400_POSTPONED")) {
                cachedStatus = AdvisoryStatus.Postponed;
            } else if (statusCode.equalsIgnoreCase("500_NOTDUE")) {
                cachedStatus = AdvisoryStatus.NotDue;
            } else if (statusCode.equalsIgnoreCase("600_ADDRESSED")) {
                cachedStatus = AdvisoryStatus.Addressed;
            } else if (statusCode.equalsIgnoreCase("700_SATISFIED")) {
                cachedStatus = AdvisoryStatus.Completed;
            } else if (statusCode.equalsIgnoreCase("800_AGED_OUT")) {
                cachedStatus = AdvisoryStatus.AgedOut;
            } else if (statusCode.equalsIgnoreCase("900_EXCLUDED")) {
                cachedStatus = AdvisoryStatus.Excluded;
            } else {
                cachedStatus = AdvisoryStatus.Unknown;
            }
        }
        return cachedStatus;
    }

    public String getStatusText(){
        return this.statusText;
    }

    public String getDueDateOverride(){
        return this.dueDateOverride;
    }

    public String getId(){
        return this.id;
    }

    public String getTopicCode(){
        return this.topicCode;
    }

    public String getActionIds(){
        return this.actionIds;
    }
    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Starts on the event after the advisory's own start tag and loops until an end tag named
        // endTag, compared ignoring case.
        int eventType = xpp.next();
        String element = ResponseParser.getElementName(xpp);

        while (eventType != XmlPullParser.END_TAG || !element.equalsIgnoreCase(endTag)) {
            // Only start tags of known elements are read. nextText consumes the text and moves to
            // that element's end tag, so the next xpp.next() continues after it. Other elements
            // are stepped over event by event.
            if (eventType == XmlPullParser.START_TAG) {
                if (element.equalsIgnoreCase("Name")) {
                    this.name = xpp.nextText();
                } else if (element.equalsIgnoreCase("LastDoneDate")) {
                    this.lastDoneDate = DateUtil.parseServerDate(xpp.nextText());
                } else if (element.equalsIgnoreCase("PostponedDate")) {
                    this.postponedDate = DateUtil.parseServerDate(xpp.nextText());
                } else if (element.equalsIgnoreCase("DueDate")) {
                    this.dueDate = DateUtil.parseServerDate(xpp.nextText());
                } else if (element.equalsIgnoreCase("Status")) {
                    this.statusCode = xpp.nextText();
                } else if (element.equalsIgnoreCase("StatusText")) {
                    this.statusText = xpp.nextText();
                } else if (element.equalsIgnoreCase("DueDateOverride")) {
                    this.dueDateOverride = xpp.nextText();
                } else if (element.equalsIgnoreCase("ID")) {
                    this.id = xpp.nextText();
                } else if (element.equalsIgnoreCase("TopicCode")) {
                    this.topicCode = xpp.nextText();
                } else if (element.equalsIgnoreCase("ActionIDs")) {
                    this.actionIds = xpp.nextText();
                } else if (element.equalsIgnoreCase("PriorityKey")){
                    try {
                        this.priorityKey = Integer.parseInt(xpp.nextText());
                    }
                    catch (NumberFormatException ignore){
                        // Leave priority key as 0 for no defined value
                    }
                }
            }

            eventType = xpp.next();
            element = ResponseParser.getElementName(xpp);
        }

        // Advisories without a priority key sort last
        if (this.priorityKey == 0){
            // A key parsed as 0 is treated like a missing one: with keys 0 and 5, the first
            // becomes Integer.MAX_VALUE and sorts after the second.
            this.priorityKey = Integer.MAX_VALUE;
        }

    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Dates go in as epoch milliseconds, with -1 written for null so that readDate can restore
        // the null.
        dest.writeLong(lastDoneDate == null ? -1 : lastDoneDate.getTime());
        dest.writeLong(postponedDate == null ? -1 : postponedDate.getTime());
        dest.writeLong(dueDate == null ? -1 : dueDate.getTime());
        dest.writeString(statusCode);
        dest.writeString(statusText);
        dest.writeString(dueDateOverride);
        // The key is written as stored, so an Integer.MAX_VALUE set by parse survives the round
        // trip.
        dest.writeInt(priorityKey);
        dest.writeString(id);
        dest.writeString(topicCode);
        dest.writeString(actionIds);

    }

    /**
     * A negative result means this advisory sorts first. For keys 3 and 7 it returns -4. For 3
     * against an unkeyed advisory at Integer.MAX_VALUE it returns a large negative, putting the
     * keyed one first.
     */
    public int comparePriority(@NonNull HealthAdvisory another){
        return this.priorityKey - another.priorityKey;
    }

    /**
     * Required by Parcelable. createFromParcel and newArray go through readAdvisory and
     * newAdvisoryArray, which use the Parcel constructor and a plain array.
     */
    public static final Parcelable.Creator<HealthAdvisory> CREATOR = new Parcelable.Creator<HealthAdvisory>() {
        @Override
        public HealthAdvisory createFromParcel(Parcel parcel) {
            return readAdvisory(parcel);
        }

        @Override
        public HealthAdvisory[] newArray(int i) {
            return newAdvisoryArray(i);
        }

        public HealthAdvisory readAdvisory(Parcel src){
            return new HealthAdvisory(src);
        }

        public HealthAdvisory[] newAdvisoryArray(int size){
            return new  HealthAdvisory[size];
        }
    };

    /**
     * Reads a date stored in a parcel as a long, where -1 stands for no date.
     */
    private Date readDate(Parcel src){
        long savedTime = src.readLong();
        return savedTime != -1 ? new Date(savedTime) : null;
    }


}
