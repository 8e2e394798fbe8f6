package epic.mychart.android.library.customadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The single-choice rows of a custom list (the options of a flowsheet row), one row an option. */
public class CustomListAdapter extends ArrayAdapter<Object> {
    @SuppressWarnings("unchecked")
    public CustomListAdapter(Context context, List options) {
        super(context, android.R.layout.simple_list_item_single_choice, (List<Object>) options);
    }
}
