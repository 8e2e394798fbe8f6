/*
 * A clickable text span that opens its url with an ACTION_VIEW intent from the clicked view's
 * context. If starting the activity fails, it shows a short toast instead.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import epic.mychart.android.library.R;

public class LinkSpan extends ClickableSpan
{

	private String url;

	LinkSpan(String url)
	{
		this.url = url;
	}

	@Override
	public void onClick(View widget)
	{
		Uri uri = Uri.parse(this.url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		Context context = widget.getContext();

		// Any exception from starting the activity, such as no installed app handling the uri,
		// falls back to the toast.
		try
		{
			context.startActivity(i);
		}
		catch (Exception ex)
		{
			Toast t = Toast.makeText(context, R.string.wp_linkspan_cannotlaunch, Toast.LENGTH_SHORT);
			t.show();
		}

	}

}
