package epic.mychart.custominterfaces;

/**	Represents any object that has a name. */
public interface NamedItem
{
	/**
	 * WPCategory returns the same value here and from toString.
	 */
	public String getName();
}
