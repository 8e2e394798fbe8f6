/*
 * Builds the body of a care team provider's dialog once, in the constructor, from one outpatient
 * provider: portrait, name, role and four action controls. Each control forwards its click to
 * whatever listener is set at the moment of the click, so setListener may be called after
 * construction, and clicks do nothing while no listener is set. Whether schedule, message and the
 * hide toggle show, and the toggle's label, are fixed at construction from the provider's state
 * then. A caller that wants them to reflect a new status has to build a new dialog.
 */
package com.brivitra.patientengagement.careteam.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;

/**
 * The content of a care team provider's dialog: portrait, name and role, and the actions the patient has with the
 * provider (schedule, message, view details, hide or show again), reported to the listener.
 */
public class ProviderDetailDialog {

    /**
     * Told which action the patient chose.
     */
    public interface ProviderDetailDialogListener {
        void onScheduleClicked(OutpatientProvider provider);

        void onMessageClicked(OutpatientProvider provider);

        void onViewDetailsClicked(OutpatientProvider provider);

        /**
         * Gets the same provider object the dialog was built from; the dialog doesn't change its
         * status, so the listener decides between hiding and showing again from getCareTeamStatus.
         */
        void onToggleHiddenClicked(OutpatientProvider provider);
    }

    /**
     * The caller places this view in its own dialog through getContentView.
     */
    private final View contentView;
    /**
     * Null until setListener; each click handler reads it when the click happens, not when the
     * dialog is built.
     */
    private ProviderDetailDialogListener listener;

    /**
     * @param canHideProvider Whether the hide (or show again) action is offered
     */
    public ProviderDetailDialog(Context context, OutpatientProvider provider, PatientContext patientContext, boolean canHideProvider) {
        // Inflated with no parent, so the layout's root layout parameters aren't applied; the
        // container the caller puts it in sets them.
        contentView = LayoutInflater.from(context).inflate(R.layout.wp_careteam_provider_detail_dialog, null);
        ProviderImageView portrait = contentView.findViewById(R.id.wp_careteam_provider_detail_image);
        portrait.loadPortraitWithColor(provider, provider.getName(), patientContext, provider.getTintColor(context), 2);
        ((TextView) contentView.findViewById(R.id.wp_careteam_provider_detail_name)).setText(provider.getName());
        ((TextView) contentView.findViewById(R.id.wp_careteam_provider_detail_role)).setText(provider.getRoleText(context));

        // Scheduling and messaging are offered as the provider's record allows them.
        View schedule = contentView.findViewById(R.id.wp_careteam_provider_detail_schedule);
        // GONE takes the button out of the layout entirely, so no gap is left where it would be.
        schedule.setVisibility(provider.canDirectSchedule() ? View.VISIBLE : View.GONE);
        schedule.setOnClickListener(v -> {
            if (listener != null) listener.onScheduleClicked(provider);
        });
        View message = contentView.findViewById(R.id.wp_careteam_provider_detail_message);
        message.setVisibility(provider.isMessagingEnabled() ? View.VISIBLE : View.GONE);
        message.setOnClickListener(v -> {
            if (listener != null) listener.onMessageClicked(provider);
        });
        contentView.findViewById(R.id.wp_careteam_provider_detail_details).setOnClickListener(v -> {
            if (listener != null) listener.onViewDetailsClicked(provider);
        });
        // A provider whose status is Hidden gets the unhide label; any other status, including
        // null, gets the hide label.
        TextView toggleHidden = contentView.findViewById(R.id.wp_careteam_provider_detail_toggle_hidden);
        toggleHidden.setText(provider.getCareTeamStatus() == ProviderCareTeamStatus.Hidden
                ? R.string.wp_care_team_unhide_provider : R.string.wp_care_team_hide_provider);
        // The label is still set when the toggle is hidden, so only canHideProvider decides
        // whether the patient can reach it.
        toggleHidden.setVisibility(canHideProvider ? View.VISIBLE : View.GONE);
        toggleHidden.setOnClickListener(v -> {
            if (listener != null) listener.onToggleHiddenClicked(provider);
        });
    }

    /**
     * Can be called again to replace the listener, or with null to stop forwarding clicks.
     */
    public void setListener(ProviderDetailDialogListener listener) {
        this.listener = listener;
    }

    public View getContentView() {
        return contentView;
    }
}
