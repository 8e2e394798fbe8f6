package epic.mychart.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import epic.mychart.android.R;

public class BrowserSpan extends ClickableSpan
{

	private String url;

	BrowserSpan(String url)
	{
		this.url = url;
	}

	@Override
	public void onClick(View widget)
	{
		Uri uri = Uri.parse(this.url);
		Intent i = new Intent("android.intent.action.VIEW", uri);
		Context context = widget.getContext();

		try
		{
			context.startActivity(i);
		}
		catch (Exception ex)
		{
			// Any failure to start the activity, including no app being able to handle the URL,
			// shows a short toast instead of crashing.
			Toast t = Toast.makeText(context, R.string.browserspan_cannotlaunch, Toast.LENGTH_SHORT);
			t.show();
		}

	}

}
