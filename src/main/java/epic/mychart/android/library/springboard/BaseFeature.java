package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.api.interfaces.IWPPatient;

/**
 * A feature the app can open: its name, its alert (the "alert" value the server sends with it), how it is launched,
 * whether a patient may use it and its icon.
 */
public abstract class BaseFeature implements Parcelable {
    private String name;
    private int alertType;

    protected BaseFeature(String name, int alertType) {
        this.name = name;
        this.alertType = alertType;
    }

    protected BaseFeature(Parcel in) {
        name = in.readString();
        alertType = in.readInt();
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAlertType() {
        return alertType;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    /** The intent that opens the feature, or null when it cannot be opened directly. */
    public abstract Intent buildLaunchIntent(Context context);

    public abstract boolean hasSecurityAccess(IWPPatient patient);

    public abstract Drawable getIcon(Context context);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(alertType);
    }
}
