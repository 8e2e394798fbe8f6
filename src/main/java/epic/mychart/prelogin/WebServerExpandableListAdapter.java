package epic.mychart.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import epic.mychart.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/*
 * This class handles the organization of web servers into a list based on location.
 */
public class WebServerExpandableListAdapter extends BaseExpandableListAdapter {
	private final Context context;

	private final int layout;

	/**
	 * This is the list of all the children (web servers).
	 * There will be one list element per group. Each element is
	 * itself an ArrayList of the web servers associated with that element.
	 */
	private final List<ArrayList<WebServer>> children;
	/**
	 * Parallel to children: groups.get(i) is the title for children.get(i).
	 */
	private final List<String> groups;
	private final WebserverCellHandler handler;

	/**
	 * @param context        The context in which we create this Adapter.
	 * @param webservers     The web servers to display, keyed by location.
	 */
	public WebServerExpandableListAdapter(Context context, Map<String, ? extends List<WebServer>> webservers) {
		children = new ArrayList<ArrayList<WebServer>>();
		groups = new ArrayList<String>();

		this.context = context;

		this.layout = R.layout.webserverlistitem;
		this.handler = new WebserverCellHandler();

		ArrayList<String> keys = new ArrayList<String>(webservers.keySet());
		// The localized "Custom" key sorts first and a null key last. Other keys use
		// case-sensitive compareTo, so uppercase sorts before lowercase.
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String custom = WebServerExpandableListAdapter.this.context.getString(R.string.webservers_custom); // "Custom" would like to be first

				int result;
				if (custom.equalsIgnoreCase(lhs)) {
					result = -1;
				} else if (custom.equalsIgnoreCase(rhs)) {
					result = 1;
				} else if (lhs == null) {
					result = 1; // null keys go last
				} else if (rhs == null) {
					result = -1;
				} else {
					result = lhs.compareTo(rhs); // Sort the regular rows alphabetically
				}

				return result;
			}
		});

		for (String k : keys) {
			List<WebServer> v = webservers.get(k);
			// Locations with no servers get no group, which keeps both lists the same length.
			if (!v.isEmpty()) {
				int index = this.children.size();
				this.children.add(new ArrayList<WebServer>());
				this.groups.add(k);

				for (WebServer c : v) {
					this.children.get(index).add(c);
				}
			}
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		WebServer s = children.get(groupPosition).get(childPosition);
		// The id comes from the orgID hash, so servers sharing an orgID share an id. hasStableIds
		// returns false.
		return s.hashCode();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layout, null);
		}

		this.handler.setView(v, children.get(groupPosition).get(childPosition));

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groups.get(groupPosition) == null ? 0 : groups.get(groupPosition).hashCode();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = infalInflater.inflate(R.layout.expandablelist_group, null);
			// The title view is cached in the tag, so recycled rows skip findViewById.
			v.setTag(v.findViewById(R.id.ExpandableListGroup_Title));
		}

		TextView groupTitle = (TextView) v.getTag();
		groupTitle.setText(groups.get(groupPosition));

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
