/*
 * A SparseArray of strings, keyed by int, that can be passed through a Parcel. writeToParcel
 * writes the entry count and then each key and value pair in index order. The Parcel constructor
 * reads that count first, passes it in as the capacity, and appends that many pairs back.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class WPSparseStringArray extends SparseArray<String> implements Parcelable
{
    public static final Parcelable.Creator<WPSparseStringArray> CREATOR = new Parcelable.Creator<WPSparseStringArray>()
    {
        public WPSparseStringArray createFromParcel(Parcel source)
        {
            return new WPSparseStringArray(source);
        }
        
        public WPSparseStringArray[] newArray(int size)
        {
            return new WPSparseStringArray[size];
        }
    };
    
    /**
     * In the Parcel constructor this holds the entry count read from the Parcel, and that count
     * bounds the read loop. Otherwise it is simply the initial size hint, which defaults to 10.
     */
    private final int capacity;
    
    public WPSparseStringArray()
    {
        this(10);
    }
    
    public WPSparseStringArray(int capacity)
    {
        super(capacity);
        this.capacity = capacity;
    }
    
    public WPSparseStringArray(Parcel source)
    {
        // The first int in the Parcel is the size written by writeToParcel, so it tells the loop
        // how many pairs follow.
        this(source.readInt());
        for (int i = 0; i < capacity; i++)
        {
            // Pairs come back in the same ascending key order that keyAt produced, so each append
            // adds to the end of the array.
            this.append(source.readInt(), source.readString());
        }
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.size());
        for (int i = 0; i < this.size(); i++)
        {
            dest.writeInt(this.keyAt(i));
            dest.writeString(this.valueAt(i));
        }
    }
}
