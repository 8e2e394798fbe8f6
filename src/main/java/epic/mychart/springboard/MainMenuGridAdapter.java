/*
 * Supplies one grid cell per WPFeature in the given list. Each cell shows the feature's icon and
 * caption, plus a badge count when its badge number is positive. Tapping a cell asks the feature
 * for an Intent and passes it to launchIntent. Inflated views are reused, and their child views
 * are held in a ViewHolder stored as the view's tag.
 */
package epic.mychart.springboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.utilities.WPUtil;

import java.util.List;

public class MainMenuGridAdapter extends BaseAdapter implements ListAdapter {
	
	private final List<WPFeature> buttons;
	private final Context context;
	private final MainActivity parentActivity;
	
	public MainMenuGridAdapter(MainActivity parent, List<WPFeature> buttons) {
		this.buttons = buttons;
		this.context = parent.getBaseContext();
		this.parentActivity = parent;
	}

	@Override
	public int getCount() {
		return buttons.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.mainmenubutton, null);
		}
		
		// A view inflated just above has no tag yet, so the holder is built once per inflated view
		// and reused on every later bind.
		ViewHolder vh = (ViewHolder) v.getTag();
		// Note that convertView is reused whenever item should go "offscreen". By using a viewholder we can avoid making unnessesary findViewById calls.
		if (vh == null) {
			vh = new ViewHolder();
			vh.imgIcon = (ImageView) v.findViewById(R.id.MainMenuButton_Image);
			vh.txtBadge = (TextView) v.findViewById(R.id.MainMenuButton_Badge);
			vh.txtCaption = (TextView) v.findViewById(R.id.MainMenuButton_Text);
			v.setTag(vh);
		}
		
		final WPFeature theButton = buttons.get(position);
		vh.imgIcon.setImageDrawable(theButton.getIcon(context));
		// A badge of zero or less hides the badge with GONE. This matters for reused views: a cell
		// that showed 3 for one feature must not keep showing it when rebound to a feature with 0.
		if(theButton.getBadgeNum() > 0) {
			vh.txtBadge.setText(Integer.toString(theButton.getBadgeNum()));
			vh.txtBadge.setVisibility(View.VISIBLE);
		} else {
			vh.txtBadge.setVisibility(View.GONE);
		}
		
		// Each bind sets a new listener that captures the button for the current position,
		// replacing the one left from the view's previous position.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = theButton.getIntent(context);
				launchIntent(theButton, intent);
			}
		});
		
		vh.txtCaption.setText(theButton.getTitle());
		v.setContentDescription(theButton.getTitle());

		return v;
	}
	
	public void launchIntent(WPFeature theButton, Intent intent) {
		// Only WPCustomFeature instances carry a feature type; every other feature is passed on as
		// UNKNOWN.
		WPCustomFeature.WPFeatureType type = WPCustomFeature.WPFeatureType.UNKNOWN;
		if (theButton instanceof WPCustomFeature)
			type = ((WPCustomFeature) theButton).getType();
		WPUtil.launchIntentOrPlayStore(parentActivity, intent, theButton.getTitle(), theButton.getCanTriggerBadgeUpdate(),
				7, type);
	}

	private class ViewHolder {
		public ImageView imgIcon;
		public TextView txtCaption;
		public TextView txtBadge;
	}

}
