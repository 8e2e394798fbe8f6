/*
 * An abstract horizontal row that shows one status line: an icon, a primary text, an optional
 * subtext and an icon marking data from an outside organization. The constructor inflates the
 * layout from getLayoutId and caches the four child views, so subclasses can swap the layout as
 * long as it keeps the same ids. setStatus fills the text and icon and tints both with one
 * optional color. setOrg shows the outside-organization icon only for organizations flagged as
 * external. Tapping that icon opens a data-source dialog for that one organization through the
 * hosting activity's fragment manager.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CovidStatusHxStatusRow extends LinearLayout {

    private ImageView icon;
    private MyChartTextView primaryText;
    private MyChartTextView subtext;
    private ImageView externalIcon;

    public CovidStatusHxStatusRow(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The third argument attaches the inflated layout to this row, so rootView is this row itself
     * and every lookup below searches the row's own children.
     */
    private void initViews(Context context) {
        View rootView = View.inflate(context, getLayoutId(), this);
        icon = rootView.findViewById(R.id.wp_covid_status_hx_status_icon);
        primaryText = rootView.findViewById(R.id.wp_covid_status_hx_status_primary_text);
        subtext = rootView.findViewById(R.id.wp_covid_status_hx_status_subtext);
        externalIcon = rootView.findViewById(R.id.wp_external_data_icon);
    }

    /**
     * This is called from the constructor, before any subclass field initializers have run, so an
     * override must return a constant id. The layout it names must contain all four ids used in
     * initViews, or the matching field stays null.
     */
    int getLayoutId() {
        return R.layout.covid_status_hx_status_row;
    }

    public void setStatus(String primaryStatus, String statusSubtext, Integer iconNameId, @ColorInt Integer color) {
        primaryText.setText(primaryStatus);
        subtext.setText(statusSubtext);
        // A null, empty or whitespace-only subtext removes the subtext view from layout. Any other
        // value leaves its visibility as it is.
        if (StringUtils.isNullOrWhiteSpace(statusSubtext)) subtext.setVisibility(GONE);
        if (iconNameId != null) {
            icon.setImageResource(iconNameId);
        } else {
            // INVISIBLE keeps the icon's space in the row, so the text sits in the same place as
            // in rows that have an icon.
            icon.setVisibility(INVISIBLE);
        }
        // With a null color the layout's default text color is kept and the icon is not tinted.
        // Otherwise the same color is applied to both.
        if (color != null) {
            primaryText.setTextColor(color);
            icon.setColorFilter(color);
        }
    }

    public void setOrg(PEOrganizationInfo org) {
        if (org != null && org.isExternal()) {
            // The logo is loaded only when organization logos are enabled for the current
            // organization context. The content description, visibility and click handler are set
            // either way.
            if (ImageLoader.isOrgLogoEnabled(ContextProvider.getInstance().getOrganizationContext())) {
                ImageLoader.loadPortraitInto(getContext(), org, externalIcon);
            }
            externalIcon.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_name_label, org.getOrganizationName()));
            externalIcon.setVisibility(VISIBLE);
            // The lambda captures this row's org, so each row's icon opens a popup for its own
            // organization.
            externalIcon.setOnClickListener((v) -> this.onOrgIconClick(org, v));
        } else {
            externalIcon.setVisibility(GONE);
        }
    }
    private void onOrgIconClick(PEOrganizationInfo organization, View v) {
        showOrgPopup(getContext(), organization);
    }

    /**
     * Wraps the single organization in a list for the data-source dialog. If the context is not a
     * FragmentActivity, no fragment manager is found and nothing is shown, with no error.
     */
    public void showOrgPopup(Context context, PEOrganizationInfo organization) {
        List<PEOrganizationInfo> orgs = new ArrayList<>();
        orgs.add(organization);
        String orgNamePopupTitle = getResources().getString(R.string.wp_infection_control_information_from);
        DialogFragment popup = H2GDataSourceFragment.newInstance(orgs, orgNamePopupTitle, true, false);

        FragmentManager fm = null;
        if (context instanceof FragmentActivity) {
            fm = ((FragmentActivity) context).getSupportFragmentManager();
        }
        if (fm != null) {
            popup.show(fm, "h2g_pop_up");
        }
    }
}
