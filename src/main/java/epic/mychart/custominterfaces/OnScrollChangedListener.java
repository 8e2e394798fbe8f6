package epic.mychart.custominterfaces;

/**
 * New scroll coordinates come first, then the previous ones.
 */
public interface OnScrollChangedListener 
{
	/** Called when the scroll position of a view changes.
	 * 
	 * @param scrollX current X scroll position
	 * @param scrollY current Y scroll position
	 * @param oldX previous X coord
	 * @param oldY previous Y coord
	 */
	void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY);
}
