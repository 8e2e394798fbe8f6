/*
 * A header row that names the proxies from whom the highlighted medications below are hidden, or
 * collapses when there is nothing to say.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;

import java.util.List;

/**
 * Above highlighted medications: they are hidden from the named proxies.
 */
public class MedAdminHiddenHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView label;

    public MedAdminHiddenHeaderViewHolder(View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.event_details_med_admin_hidden_header_label);
    }

    public void bindHiddenMeds(boolean highlightConfMeds, List proxies, IPETheme theme) {
        // Shown only with highlighting on and at least one proxy; the proxies are joined with ",
        // ", so two entries A and B read "A, B" in the string's slot.
        boolean show = highlightConfMeds && proxies != null && !proxies.isEmpty();
        label.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            label.setText(itemView.getContext().getString(R.string.wp_happening_soon_hidden_medications, TextUtils.join(", ", proxies)));
        }
    }
}
