/*
 * A LengthFilter that truncates input at the limit as usual. When it is built with a context and a
 * message, it also shows a centred toast each time an edit that inserts text would exceed the
 * limit.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

public class MaxLengthMessageFilter extends InputFilter.LengthFilter
{
	private int maxLength;
	private Toast toast;

	public MaxLengthMessageFilter(int max)
	{
		super(max);
		maxLength = max;
	}

	public MaxLengthMessageFilter(Context context, int max, String toastMessage)
	{
		super(max);
		maxLength = max;

		toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend)
	{
		// Example: a 10-char field with max 10, typing 3 chars over a 2-char selection, gives
		// added 1 and end length 11, so the toast shows.
		int sourceLength = end - start;
		int destReplaced = dend - dstart;
		int addedLength = sourceLength - destReplaced;
		int endLength = dest.length() + addedLength;

		// Deletions (empty source) never toast, even while the text is over the limit.
		if (toast != null && sourceLength != 0 && endLength > maxLength)
		{
			toast.show();
		}
		
		return super.filter(source, start, end, dest, dstart, dend);
	}
}
