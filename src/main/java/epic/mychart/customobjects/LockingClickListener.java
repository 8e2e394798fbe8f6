package epic.mychart.customobjects;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ignores clicks while a previous click is still being handled.
 */
public abstract class LockingClickListener implements View.OnClickListener
{
	private final AtomicBoolean isLocked = new AtomicBoolean(false);
	private final boolean isManual;
	
	/** Create a LockingClickListener that automatically unlocks after onExecute is completed. */
	public LockingClickListener()
	{
		this(false);
	}
	
	/** Create a LockingClickListener with manual unlocking.
	 * 	@param manualUnlock If true, unlocking will be called manually rather than automatically after onExecute is returned.
	 */
	public LockingClickListener(boolean manualUnlock)
	{
		isManual = manualUnlock;
	}
	
	@Override
	public void onClick(View v) 
	{
		// getAndSet checks and locks in one step, so a second tap arriving during onExecute is
		// dropped.
		if(!isLocked.getAndSet(true))
		{
			onExecute(v);
			// In manual mode the caller must call unlock, or every later click is ignored. An
			// exception from onExecute also skips this unlock.
			if (!isManual)
			{
				unlock();
			}
		}
	}
	
	public void unlock()
	{
		isLocked.set(false);
	}
	
	public abstract void onExecute(View v);

}
