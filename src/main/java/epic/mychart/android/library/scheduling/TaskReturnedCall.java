/*
 * Callback that receives a single result of any type as an Object.
 */
package epic.mychart.android.library.scheduling;

public interface TaskReturnedCall
{
	public void onReturn(Object returned);
}
