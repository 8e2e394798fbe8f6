package epic.mychart.android.library.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.open.IWPFeature;

/**
 * A feature shown on a host app's springboard: its title and its badge (the "alert" count the server sends with it).
 */
public abstract class SpringboardFeature implements IWPFeature, Parcelable {
    private String title;
    private int alertCount;

    protected SpringboardFeature(String title, int alertCount) {
        this.title = title;
        this.alertCount = alertCount;
    }

    protected SpringboardFeature(Parcel in) {
        title = in.readString();
        alertCount = in.readInt();
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlertCount(Integer alertCount) {
        this.alertCount = alertCount;
    }

    /** The alert count; BADGE_IS_BANG (-1) shows a bang instead of a number. */
    @Override
    public int getBadgeNum() {
        return alertCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(alertCount);
    }
}
