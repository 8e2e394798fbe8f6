/*
 * Shows each WPProvider as one row of a single-choice list, writing its name into the row view; a
 * primary care provider's name is first run through a string template together with an indicator.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.WPProvider;

import java.util.List;

public class SchedulingProviderAdapter extends ListItemAdapter<WPProvider>
{
    public SchedulingProviderAdapter(Context context, List<WPProvider> providers)
    {
        // setView casts the whole row view to TextView, so the root of this layout must be a
        // TextView.
        super(context, R.layout.singlechoicelistitem, providers);
    }

    @Override
    protected void setView(int position, WPProvider provider, View v)
    {
        // Mark the primary care provider with the PCP indicator
        String name = provider.getName();
        // The template gets the name and the CustomStrings indicator, with "-PCP-" passed as its
        // default.
        if (provider.isPcp())
            name = v.getContext().getString(R.string.compose_templatepcp, name, CustomStrings.get(CustomStrings.StringType.PCP_INDICATOR, "-PCP-"));

        ((TextView) v).setText(name);
    }
}
