package epic.mychart.customobjects;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class WPParcelableList<T extends WPParcelable> extends WPList<T>
{	
	private static final String PARCEL_OBJECTLIST = "Parcel objectList";
	private static final String PARCEL_EXTRAELEMENTS = "Parcel extraElements";
	
	
	public WPParcelableList(int size)
	{
		super(0);
	}
	
	public WPParcelableList()
	{
		super();
	}
	
	/**
	 * Reads the keys written by toBundle. Missing keys give null, which the setters ignore,
	 * leaving empty collections.
	 */
	public WPParcelableList(Bundle b)
	{
		super();
		@SuppressWarnings("unchecked")
		ArrayList<T> castArray = b.getParcelableArrayList(PARCEL_OBJECTLIST);
		this.setObjectList(castArray);
		this.setExtraElements((HashMap<String, String>) b.getSerializable(PARCEL_EXTRAELEMENTS));
	}
	
	public Bundle toBundle()
	{
		Bundle b = new Bundle();
		// The live list and map are placed in the Bundle.
		b.putSerializable(PARCEL_EXTRAELEMENTS, this.getExtraElements());
		b.putParcelableArrayList(PARCEL_OBJECTLIST, this.getObjectList());
		return b;
	}
	
}
