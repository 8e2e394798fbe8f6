/*
 * Callbacks for a drag: a boolean start, position updates, and a start-to-end completion.
 */
package epic.mychart.custominterfaces;

public interface OnDragListener
{
	public boolean onStartDrag(int position);
	public void onKeepDragging(int currentPos);
	public void onEndDrag(int startPos, int endPos);
}
