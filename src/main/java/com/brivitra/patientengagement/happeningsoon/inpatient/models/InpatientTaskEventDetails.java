package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The details of a nursing task event (TaskDetailsAdapter): what the task is, how often it is done and its status
 * (the status values of a medication administration: due, completed, skipped, canceled), with who completed it.
 */
public class InpatientTaskEventDetails {
    @SerializedName("Description")
    private String _description;
    @SerializedName("Frequency")
    private String _frequency;
    @SerializedName("Status")
    private InpatientMedAdminEventDetails.AdminStatusType _status;
    @SerializedName("ActionName")
    private String _actionName;
    @SerializedName("Reason")
    private String _reason;
    @SerializedName("InstantCompletedISO")
    private String _instantCompletedISO;
    @SerializedName("CompletedBy")
    private InpatientEventDetailsProvider _completedBy;

    public String getDescription() {
        return _description;
    }

    /**
     * How often the task is done (the frequency's name), or null.
     */
    public String getFrequencyText(Context context) {
        return StringUtils.isNullOrEmpty(_frequency) ? null : _frequency;
    }

    public InpatientMedAdminEventDetails.AdminStatusType getStatus() {
        return _status;
    }

    /**
     * A status other than unknown.
     */
    public boolean hasStatus() {
        return _status != null && _status != InpatientMedAdminEventDetails.AdminStatusType.UNKNOWN;
    }

    /**
     * A completed task: its action and the time it was completed ("Done at 6:10 AM"); otherwise the action, with the
     * reason when there is one; "" without an action.
     */
    public String getStatusText(Context context) {
        if (StringUtils.isNullOrEmpty(_actionName)) {
            return "";
        }
        Date completed = DateUtil.parseIsoDate(_instantCompletedISO);
        if (_status == InpatientMedAdminEventDetails.AdminStatusType.COMPLETED && completed != null) {
            return context.getString(R.string.wp_happening_soon_medication_completed, _actionName,
                    DateUtil.formatDate(completed, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
        }
        if (!StringUtils.isNullOrEmpty(_reason)) {
            return context.getString(R.string.wp_happening_soon_medication_not_given_with_reason, _actionName, _reason);
        }
        return _actionName;
    }

    public int getStatusIconResource() {
        return _status == InpatientMedAdminEventDetails.AdminStatusType.COMPLETED ? R.drawable.complete_task_or_med : R.drawable.incomplete_task_or_med;
    }

    public InpatientEventDetailsProvider getCompletedBy() {
        return _completedBy;
    }
}
