/*
 * Combines XML parsing from WPObject with Android Parcelable, adding no members.
 */
package epic.mychart.customobjects;

import android.os.Parcelable;

public interface WPParcelable extends WPObject, Parcelable
{
}
