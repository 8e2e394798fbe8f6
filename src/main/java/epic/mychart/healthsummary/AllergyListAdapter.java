/*
 * Binds one Allergy to a shared list row holder. The name goes in the main text, the reactions as
 * one joined line in the detail text, and the date view is hidden. getHolder reuses the holder
 * stored in the view's tag when there is one.
 */
package epic.mychart.healthsummary;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customadapters.ListItemAdapter;
import epic.mychart.customadapters.ListItemHolder;
import epic.mychart.general.CustomStrings;

import java.util.List;

/**
 * Adapter class for allergies list
 */
public class AllergyListAdapter extends ListItemAdapter<Allergy>
{
    public AllergyListAdapter(Context context, List<Allergy> objects)
    {
        super(context, objects);
    }

    @Override
    protected Object getHolder(View view)
    {
        ListItemHolder listHolder = (ListItemHolder)view.getTag();
        // A view with no tag gets a fresh ListItemHolder built from that view.
        return listHolder == null ? new ListItemHolder(view) : listHolder;
    }

    @Override
    protected void setViewFromHolder(int position, Allergy object, Object viewHolder, Context context)
    {
        ListItemHolder holder = (ListItemHolder)viewHolder;

        TextView nameView = holder.text;
        nameView.setEllipsize(null);
        nameView.setSingleLine(false);
        nameView.setText(object.getName());

        StringBuilder reactionsString = new StringBuilder("");
        if (object.getReactions().size() > 0) {
            // The separator goes only between entries: reactions "Hives" and "Rash" with the
            // default separator give "Hives, Rash", and a single reaction gives just its name.
            for (int i = 0; i < object.getReactions().size(); i++) {
                reactionsString.append(object.getReactions().get(i));

                if (i < object.getReactions().size() - 1)
                {
                    // A configured list separator is used when there is one; otherwise the
                    // fallback is ", ".
                    String sep = CustomStrings.get(CustomStrings.StringType.ListSeparatorPrimary, ", ");
                    reactionsString.append(sep);
                }
            }

            holder.detailedText.setVisibility(View.VISIBLE);
            holder.detailedText.setText(String.format(context.getResources().getString(R.string.allergies_reactions), reactionsString.toString()));
            holder.detailedText.setSingleLine(false);
            holder.detailedText.setEllipsize(null);
        } else {
            // With no reactions the detail line is hidden entirely rather than left as an empty
            // label.
            holder.detailedText.setVisibility(View.GONE);
        }

        // This list has no date column, so the date view is always hidden.
        holder.date.setVisibility(View.GONE);
    }
}
