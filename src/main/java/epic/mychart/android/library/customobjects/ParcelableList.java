/*
 * Carries an ObjectList of Parcelable items and its extra key/value pairs across screens in a
 * Bundle: toBundle stores both under fixed keys, and the Bundle constructor reads them back.
 */
package epic.mychart.android.library.customobjects;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class ParcelableList<T extends Parcelable> extends ObjectList<T>
{	
	/**
	 * These keys tie toBundle to the Bundle constructor; changing one loses that part on reading.
	 */
	private static final String PARCEL_OBJECTLIST = "Parcel objectList";
	private static final String PARCEL_EXTRAELEMENTS = "Parcel extraElements";
	
	
	public ParcelableList(int size)
	{
		super(0);
	}
	
	public ParcelableList()
	{
		super();
	}
	
	public ParcelableList(Bundle bundle)
	{
		super();
		@SuppressWarnings("unchecked")
		ArrayList<T> castArray = bundle.getParcelableArrayList(PARCEL_OBJECTLIST);
		// A missing key keeps the empty list or map, since both setters ignore null.
		this.setObjectList(castArray);
		this.setExtraElements((HashMap<String, String>) bundle.getSerializable(PARCEL_EXTRAELEMENTS));
	}
	
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(PARCEL_EXTRAELEMENTS, this.getExtraElements());
		bundle.putParcelableArrayList(PARCEL_OBJECTLIST, this.getItems());
		return bundle;
	}
	
}
