/*
 * A row view that shows one organization's name with a status icon and an optional warning line.
 * The constructor inflates the layout into the row itself and keeps the three child views in
 * fields, so bindOrganization can be called again and again to refill them. The layout id is read
 * through getLayoutId, which is package-visible and not final.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;

public class VaccineSyncOrganizationRow extends LinearLayout {

    private ImageView icon;
    private MyChartTextView titleView;
    private MyChartTextView warningView;

    public VaccineSyncOrganizationRow(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context){
        View root = View.inflate(context, getLayoutId(), this);

        icon = root.findViewById(R.id.covid_vaccine_sync_row_icon);

        titleView = root.findViewById(R.id.covid_vaccine_sync_row_title);

        warningView = root.findViewById(R.id.covid_vaccine_sync_row_warning);
    }

    /**
     * Returns before touching any child when the view has no context, so the row keeps whatever
     * was bound before.
     */
    public void bindOrganization(QueryAndSyncOrganizationInfo organizationInfo) {
        // Avoid any NPE.
        Context context = getContext();
        if(context == null) {
            return;
        }

        titleView.setText(organizationInfo.getOrganizationName());

        // Unreconciled vaccines switch the row to the warning state: warning icon with a spoken
        // description, plus a visible warning line.
        if (organizationInfo.hasUnreconciledVaccines()) {
            icon.setImageResource(R.drawable.warning_banner_icon);
            icon.setContentDescription(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));

            warningView.setText(context.getString(R.string.wp_infection_control_update_sources_warning_unreconciled_vaccines));
            warningView.setVisibility(VISIBLE);
        } else {
            // Otherwise the check icon gets no content description, and the warning text is
            // cleared and removed from layout, so a row rebound after the warning state resets
            // fully.
            icon.setImageResource(R.drawable.wp_icon_circle_check_outline);
            icon.setContentDescription(null);

            warningView.setText("");
            warningView.setVisibility(GONE);
        }
    }

    int getLayoutId() {return R.layout.vaccine_sync_enabled_organization_row;}
}
