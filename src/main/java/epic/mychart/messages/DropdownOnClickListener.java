/*
 * Holds an activity and a NoDefaultDropdown, and on each click calls the dropdown's own onClick
 * with that activity and the clicked view.
 */
package epic.mychart.messages;

import android.app.Activity;
import android.view.View;

import epic.mychart.customviews.NoDefaultDropdown;

/**
 * Forwards clicks to a NoDefaultDropdown so that its dropdown appears.
 *
 */
public class DropdownOnClickListener implements View.OnClickListener
{
	private NoDefaultDropdown button;
	private Activity activity;

	public DropdownOnClickListener(Activity activity, NoDefaultDropdown button)
	{
		this.button = button;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		button.onClick(activity, v);
	}
}
