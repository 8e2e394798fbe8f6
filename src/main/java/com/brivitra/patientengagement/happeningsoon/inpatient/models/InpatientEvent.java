/*
 * One inpatient schedule event. Gson fills it, and Android passes it between components as a
 * Parcelable. As an EventDetailsItem it supplies the day, time, title, user note and icon shown
 * for the event. Each time text first parses the ISO string with DateUtil.parseIsoDate and falls
 * back to the Date instant when parsing gives null. writeToParcel and the parcel constructor must
 * keep the same field order, because the values are read back purely by position.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.EventDetailsItem;
import com.brivitra.patientengagement.happeningsoon.models.TimePrecision;
import com.brivitra.patientengagement.happeningsoon.utilities.EventTimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientEvent implements EventDetailsItem, Parcelable
{
    @SerializedName("CreatingUser")
    private final String _creatingUser;
    @SerializedName("CreatingUserName")
    private final String _creatingUserName;
    @SerializedName("DisplayName")
    private final String _displayName;
    @SerializedName("Type")
    private final InpatientEventType _type;
    /**
     * Both ISO strings are preferred over the matching instants whenever they parse.
     */
    @SerializedName("EndISOTime")
    private final String _endISOTime;
    @SerializedName("Precision")
    private final TimePrecision _precision;
    @SerializedName("StartISOTime")
    private final String _startISOTime;
    @SerializedName("EventId")
    private final String _ID;
    /**
     * Not final, because the parcel constructor assigns it twice.
     */
    @SerializedName("EndInstant")
    private Date _end;
    @SerializedName("StartInstant")
    private final Date _start;
    /**
     * In getUserNote this chooses the "last modified" wording over the "created" wording.
     */
    @SerializedName("IsPtEditedEvent")
    private final boolean _isPtEditedEvent;

    /**
     * The ISO start is used when it parses; otherwise the start instant is used.
     */
    @Override
    public String getDayText(Context context) {
        Date date = DateUtil.parseIsoDate(_startISOTime);
        if (date == null)
            date = _start;
        return EventTimeFormatter.formatDay(date, context);
    }

    @Override
    public void loadIcon(final Context context, final IPEPerson person, final IconCallback callback) {
        // Only the listed icon types set this. USER_EVENT and any unlisted type leave it at 0, so
        // the resource load at the end is skipped.
        int resId = 0;
        switch (_type) {
            case APPOINTMENT:
            case HOV_APPOINTMENT:
                resId = R.drawable.event_schedule;
                break;
            case MEDICATION_ADMINISTRATION:
                resId = R.drawable.event_medication;
                break;
            case NURSING_TASK:
                resId = R.drawable.event_nursing;
                break;
            case SURGERY:
                resId = R.drawable.event_surgery;
                break;
            case USER_EVENT:
                // The initial is the nickname's first character, or a space when the nickname is
                // null or empty.
                final char initial;
                String nickname = person.getNickname();
                if (nickname != null && !nickname.isEmpty())
                    initial = nickname.charAt(0);
                else
                    initial = ' ';
                final int color = person.getColor(context);
                // If the photo loads, the listener wraps the loaded bitmap in a new circular
                // drawable with the same initial and color, then calls the callback again. A
                // failed load does nothing, so the first drawable stays.
                Bitmap photoBitmap = person.getPhoto(context, new IImageLoaderListener() {
                    @Override
                    public void onImageLoadFailed(IImageDataSource dataSource) {

                    }

                    @Override
                    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                        Drawable circularDrawable = new CircularBitmapDrawable(context, drawable.getBitmap(), initial, color, 2.0f);
                        callback.onIconLoaded(circularDrawable);
                    }
                });
                // Shown right away; replaced once the photo has loaded
                Drawable drawable = new CircularBitmapDrawable(context, photoBitmap, initial, color, 2.0f);
                // This is the last case, so control leaves the switch with resId still 0.
                callback.onIconLoaded(drawable);
        }

        if (resId > 0) {
            callback.onIconLoaded(ContextCompat.getDrawable(context, resId));
        }
    }

    /**
     * Returns null unless this is a user event with a creating user and the component API, user
     * context and current user are all available. If the current user created the event, a fixed
     * message is returned. If someone else did, their name is formatted into the message, and null
     * is returned when that name is empty. A patient-edited event uses the "last modified" strings
     * instead of "created".
     */
    @Override
    public String getUserNote(Context context) {
        // Only user events may have a usernote
        if (_type != InpatientEventType.USER_EVENT) {
            return null;
        }
        if (StringUtils.isNullOrEmpty(_creatingUser)) {
            return null;
        }
        // Components
        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (componentAPI == null) {
            return null;
        }
        // Context
        UserContext userContext = componentAPI.getUserContext();
        if (userContext == null) {
            return null;
        }
        // User
        IPEPerson currentUser = userContext.getUser();
        if (currentUser == null) {
            return null;
        }
        // Happening Soon message
        else if (StringUtils.areEqual(currentUser.getIdentifier(), _creatingUser)) {
            if (_isPtEditedEvent) {
                return context.getString(R.string.wp_happening_soon_user_event_last_modified_by_current_user);
            }
            return context.getString(R.string.wp_happening_soon_user_event_created_by_current_user);
        } else if (!StringUtils.isNullOrEmpty(_creatingUserName)) {
            if (_isPtEditedEvent) {
                return context.getString(R.string.wp_happening_soon_user_event_last_modified_by_other_user, _creatingUserName);
            }
            return context.getString(R.string.wp_happening_soon_user_event_created_by_other_user, _creatingUserName);
        }
        return null;
    }

    @Override
    public String getTitle(Context context) {
        // Every medication administration shares one localized title. All other types show their
        // display name.
        if (_type == InpatientEventType.MEDICATION_ADMINISTRATION) {
            return context.getString(R.string.wp_happening_soon_medications);
        }
        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public Date getEnd() {
        return _end;
    }

    public String getEndISOTime() {
        return _endISOTime;
    }

    public String getID() {
        return _ID;
    }

    public Date getStart() {
        return _start;
    }

    public String getStartISOTime() {
        return _startISOTime;
    }

    public InpatientEventType getType() {
        return _type;
    }

    /**
     * Start and end each prefer the ISO string over the instant. A missing end, or an end not
     * after the start, gives a single time. For example, 9:00 to 9:00 shows "9:00"-style text,
     * while 9:00 to 10:00 shows a range.
     */
    @Override
    public String getTimeRangeText(Context context) {
        Date start = DateUtil.parseIsoDate(_startISOTime);
        if (start == null)
            start = _start;
        Date end = DateUtil.parseIsoDate(_endISOTime);
        if (end == null)
            end = _end;
        if (end == null || !end.after(start))
            return EventTimeFormatter.formatTime(start, _precision, context);
        else
            return EventTimeFormatter.formatTimeRange(start, end, _precision, context);
    }

    @Override
    public String getStartTimeText(Context context) {
        Date start = DateUtil.parseIsoDate(_startISOTime);
        if (start == null)
            start = _start;
        return EventTimeFormatter.formatTime(start, _precision, context);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The start is always rebuilt as
     * a Date, even when the stored value is 0.
     */
    private InpatientEvent(Parcel parcel)
    {
        _ID = parcel.readString();
        _displayName = parcel.readString();
        _start = new Date(parcel.readLong());
        _end = new Date(parcel.readLong());
        // A written 0 marks a missing end
        if (_end.getTime() == 0) {
            _end = null;
        }
        // valueOf expects the names written with toString in writeToParcel. It throws
        // IllegalArgumentException for any string that is not a constant name.
        _precision = TimePrecision.valueOf(parcel.readString());
        _type = InpatientEventType.valueOf(parcel.readString());
        _startISOTime = parcel.readString();
        _endISOTime = parcel.readString();
        _creatingUser = parcel.readString();
        _creatingUserName = parcel.readString();
        // The flag travels as "TRUE" or "FALSE". Any other string reads as false.
        _isPtEditedEvent = "TRUE".equals(parcel.readString());
    }

    /**
     * All eleven fields are written in the order the parcel constructor reads them. The start,
     * precision and type are dereferenced here, so they must be non-null.
     */
    @Override
    public void writeToParcel(Parcel dest, int resId)
    {
        dest.writeString(_ID);
        dest.writeString(_displayName);
        dest.writeLong(_start.getTime());
        if (_end != null) {
            dest.writeLong(_end.getTime());
        } else {
            // The parcel constructor turns this 0 back into a null end.
            dest.writeLong(0);
        }
        dest.writeString(_precision.toString());
        dest.writeString(_type.toString());
        dest.writeString(_startISOTime);
        dest.writeString(_endISOTime);
        dest.writeString(_creatingUser);
        dest.writeString(_creatingUserName);
        dest.writeString(_isPtEditedEvent ? "TRUE" : "FALSE");
    }

    /**
     * Android calls this to rebuild events from a parcel through the private constructor.
     */
    public static final Parcelable.Creator<InpatientEvent> CREATOR = new Parcelable.Creator<InpatientEvent>()
    {
        public InpatientEvent createFromParcel(Parcel dest) {
            return new InpatientEvent(dest);
        }

        public InpatientEvent[] newArray(int size) {
            return new InpatientEvent[size];
        }
    };
}
