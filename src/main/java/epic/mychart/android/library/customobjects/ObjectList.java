package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container that holds all objects which can be provided by a service.
 */
public class ObjectList<T>
{
	private ArrayList<T> objectList;
	private HashMap<String, String> extraElements = new HashMap<String, String>();
	
	public ObjectList()
	{
		// objectList and extraElements are never null: both are created up front, and the setters
		// ignore null.
		objectList = new ArrayList<T>();
	}
	
	public ObjectList(int size)
	{
		objectList = new ArrayList<T>(size);
	}

	/**
	 * Gets a {@link HashMap} of key-value pairs parsed from the results.
	 * @return Returns the object parsed from the retrieved data.
	 */
	public HashMap<String, String> getExtraElements()
	{
		// Returns the live map, so callers' changes affect this list.
		return this.extraElements;
	}

	/**
	 * Gets the requested objects
	 * @return An {@link ArrayList} of objects that this class currently contains.
	 */
	public ArrayList<T> getItems()
	{
		// Returns the live list, not a copy.
		return this.objectList;
	}

	/**
	 * Sets the provided {@link HashMap} as the hashMap data loaded into this
	 * instance.
	 * 
	 * @param extraElements
	 *            The {@link HashMap} of values to set as this instance's data.
	 */
	public void setExtraElements(HashMap<String, String> extraElements)
	{
		if (extraElements != null)
		{
			this.extraElements = extraElements;
		}
	}

	/**
	 * Sets the provided {@link ArrayList} as the object list data loaded into
	 * this instance.
	 * 
	 * @param objectList
	 *            The {@link ArrayList} of values to set as this instance's data.
	 */
	public void setObjectList(ArrayList<T> objectList)
	{
		if (objectList != null)
		{
			this.objectList = objectList;
		}
	}
	
	/**
	 * Checks whether the base key-value pairs contain any values.
	 *
	 * @return Returns {@code true} if any values exist in the {@link HashMap};
	 *         otherwise, {@code false}.
	 */
	public boolean containsExtraElements()
	{
		return (this.extraElements != null && this.extraElements.size() > 0);
	}

	/**
	 * Checks whether this class contains any list objects in its structure.
	 * 
	 * @return Returns {@code true} if objects exist in the class's {@link ArrayList}
	 *         ; otherwise, {@code false}.
	 */
	public boolean containsListObjects()
	{
		return (this.objectList != null && this.objectList.size() > 0);
	}
}
