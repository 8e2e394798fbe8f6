/*
 * Puts an EventDetailsHeaderView inside a RecyclerView row. The constructor adds a new header to
 * the row's LinearLayout container. bind paints the row with the current theme's background and
 * passes the item and theme on to the header.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.EventDetailsItem;

public class EventDetailsHeaderViewHolder extends RecyclerView.ViewHolder {
    private EventDetailsHeaderView headerView;
    private View rootView;

    public EventDetailsHeaderViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        // The row layout must contain this container, because a new header view is added to it
        // once for each holder.
        LinearLayout headerViewHolder = itemView.findViewById(R.id.event_details_header_view_holder);
        headerView = new EventDetailsHeaderView(itemView.getContext());
        headerViewHolder.addView(headerView);
    }

    public void bind(EventDetailsItem item) {
        // A null theme leaves both backgrounds unchanged, and applyDetails then skips its own
        // background as well.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        headerView.applyDetails(item, theme);
    }
}
