package epic.mychart.springboard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import epic.mychart.android.R;
import epic.mychart.customactivities.PostLoginMyChartActivity;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.utilities.WPUtil;

import java.util.List;

/**
 * <summary>
 * The adapter for the gallery of proxies that a user has
 * </summary>
 */
public class ProxyGalleryAdapter extends ArrayAdapter<AuthenticateResponse>
{
	/**
	 * The list of items to display in the gallery
	 */
	private List<AuthenticateResponse> items;
	
	/**
	 * The context this was created in
	 */
	private Context context;

	/**
	 * <summary>
	 * The constructor for the ProxyGalleryAdapter
	 * </summary>
	 * 
	 * <param name="context">The context this adapter was created in</param>
	 * <param name="accounts">The list of accounts to display</param>
	 */
	public ProxyGalleryAdapter(Context context, List<AuthenticateResponse> accounts, PostLoginMyChartActivity currentActivity) 
	{
		// The layout passed to super is not what getView inflates; this getView inflates its own
		// item layout.
		super(context, R.layout.proxylist, accounts);
		
		// items is the same list handed to super, so items.get(position) lines up with the
		// adapter's count.
		this.items = accounts;
		this.context = context;
	}
		
	/**
	 * <summary>
	 * Get's a view for the given position in the gallery
	 * </summary>
	 * 
	 * <param name="position">The position in the gallery</param>
	 * <param name="view">The view that was provided on the screen</param>
	 * <return>Returns a view with the correct icon and color</return>
	 */
	public View getView(int position, View view, ViewGroup parent)
	{
		View v = view;
		
		if (v == null) 
		{ 
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.proxygalleryitem, null);
		}
		
		AuthenticateResponse response = items.get(position);
		
		// Get the image and set the icon
		ImageView image = (ImageView)v.findViewById(R.id.ProxyGallery_Image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// context is cast to Activity, so the adapter must be built with an Activity or this
		// throws ClassCastException.
		WPUtil.setIcon((Activity) context, response.getAccountID(), image);
		
		int color = WPUtil.getUserColor(context, response.getAccountID(), R.array.UserColors);
		// Set on every bind, since a recycled view still carries the previous account's color.
		v.setBackgroundColor(color);
		
		return v;
	}
}
