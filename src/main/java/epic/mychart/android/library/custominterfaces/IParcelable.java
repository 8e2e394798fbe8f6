package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

/**
 * A model object that is read from the server's XML and passed between screens as a Parcelable.
 */
public interface IParcelable extends Parcelable, XmlDeserializable {
}
