package epic.mychart.springboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.PostLoginMyChartActivity;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * The adapter for the list of proxies that a user has
 */
public class ProxyListAdapter extends ArrayAdapter<AuthenticateResponse>
{
	/**
	 * The list of items to display in the list
	 */
	private List<AuthenticateResponse> items;
	
	/**
	 * The context this was created in
	 */
	private Context context;

	/**
	 * <summary>
	 * The constructor for the ProxyListAdapter
	 * </summary>
	 * 
	 * <param name="context">The context this adapter was created in</param>
	 * <param name="accounts">The list of accounts to display</param>
	 */
	public ProxyListAdapter(Context context, List<AuthenticateResponse> accounts, PostLoginMyChartActivity currentActivity) 
	{
		// The same layout is inflated in getView.
		super(context, R.layout.proxylist, accounts);
		
		// items is the same list handed to super, so positions line up with the adapter's count.
		this.items = accounts;
		this.context = context;
	}
		
	/**
	 * <summary>
	 * Get's a view for the given position in the ListView
	 * </summary>
	 * 
	 * <param name="position">The position in the ListView</param>
	 * @param view The view that was provided on the screen
	 * <return>Returns a view with the correct text and icon</return>
	 */
	public View getView(int position, View view, ViewGroup parent)
	{
		View v = view;
		
		if (v == null) 
		{ 
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null root, so the layout's root parameters are not resolved against
			// the list.
			v = vi.inflate(R.layout.proxylist, null);
		}
		
		AuthenticateResponse response = items.get(position);

		TextView textView = (TextView)v.findViewById(R.id.ProxyList_Name);
		textView.setText(response.getName());
		
		// Get the image and set the icon
		ImageView image = (ImageView)v.findViewById(R.id.ProxyList_Image);
		// context is cast to Activity, so the adapter must be built with an Activity or this
		// throws ClassCastException.
		WPUtil.setIcon((Activity) context, response.getAccountID(), image);
		
		// Get the user's colors given the user's ID (and set them on the image and the row background)
		int color = WPUtil.getUserColor(context, response.getAccountID(), R.array.UserColors);
		// Two palettes keyed by the same account ID: UserColors for the image, LightUserColors for
		// the row. Both are set on every bind so a recycled row drops the previous account's
		// colors.
		image.setBackgroundColor(color);
		color = WPUtil.getUserColor(context,  response.getAccountID(),  R.array.LightUserColors);
		v.setBackgroundColor(color);
		
		return v;
	}
}
