/*
 * Models one scheduled occurrence of a task. Gson fills it from server JSON, and it also carries
 * client-side state such as expansion, viewed flag, patient context and time zones. Static helpers
 * map a task type and status to colors, icons and watermarks for display. Instance methods derive
 * the due date through TaskHelper's time-zone adjustment and combine the server's actionable flag
 * with TaskHelper.canTakeAction. From these they decide whether an action is needed. Parceling
 * writes and reads the fields in one fixed order, and equality is defined through isEquivalentTo.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task.TaskStatus;
import com.brivitra.patientengagement.todo.models.Task.TaskType;
import com.brivitra.patientengagement.todo.utilities.TaskHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TaskInstance implements ItemEquivalence, Parcelable {

    /**
     * Fields tagged with SerializedName are filled by Gson from the matching JSON keys; the
     * untagged fields below are client-side state.
     */
    @SerializedName("IsActionable")
    private boolean _actionable;
    @SerializedName("AppointmentCSN")
    private String _apptCSN;
    @SerializedName("AssignedQnrID")
    private String _assignedQnrID;
    @SerializedName("Bucket")
    private NotificationGroup _bucket;
    @SerializedName("DueTime")
    private Date _dueTime;
    @SerializedName("GroupID")
    private String _groupID;
    @SerializedName("ProgressValue")
    private String _progressValue;
    @SerializedName("TaskInstant")
    private String _taskInstant;
    @SerializedName("TaskStatus")
    private Category _taskStatus;

    private boolean expanded;
    private PatientContext patientContext;
    private TaskDetails taskSource;
    /**
     * Both zones start at TaskHelper's default and change only through setTimeZoneSetting; every
     * due-date getter passes them to TaskHelper.adjustDueTime.
     */
    private TimeZoneInfo displayTimeZone = TaskHelper.getDefaultTimeZone();
    private TimeZoneInfo timeZone = TaskHelper.getDefaultTimeZone();
    private boolean viewed;

    // For Parcelable
    public static final Parcelable.Creator<TaskInstance> CREATOR = new Parcelable.Creator<TaskInstance>() {
        public TaskInstance createFromParcel(Parcel in) {
            return new TaskInstance(in);
        }

        public TaskInstance[] newArray(int size) {
            return new TaskInstance[size];
        }
    };

    /**
     * Fields are read in the same order writeToParcel writes them. The patient context, viewed
     * flag and time zones are not in the parcel, so a restored instance has a null patient context
     * and the default zones.
     */
    public TaskInstance(Parcel parcel) {
        taskSource = parcel.readParcelable(TaskDetails.class.getClassLoader());
        Date due = TaskHelper.readDate(parcel);
        // The stored value is the date writeToParcel wrote, which is the result of getDueDate.
        setDueTime(due);
        _taskInstant = parcel.readString();
        _groupID = parcel.readString();
        // Two booleans travel in one array, with the actionable flag at index 0 and the expanded
        // flag at index 1.
        boolean[] bools = new boolean[2];
        parcel.readBooleanArray(bools);
        _actionable = bools[0];
        expanded = bools[1];
        _bucket = parcel.readParcelable(NotificationGroup.class.getClassLoader());
        // The status is rebuilt as a new Category that holds only the integer value written by
        // writeToParcel.
        _taskStatus = new Category();
        _taskStatus.setValue(parcel.readInt());
        _progressValue = parcel.readString();
        _assignedQnrID = parcel.readString();
        _apptCSN = parcel.readString();
    }

    public TaskInstance() {
    }

    public static int getTextColorForStatus(TaskStatus status) {
        // Switching on a null status throws NullPointerException, as it does in the other status
        // switches here. INCOMPLETE and unlisted statuses return 0 instead of a color resource.
        switch (status) {
            case SKIPPED:
                return R.color.wp_todo_skipped_task_text_color;
            case INCOMPLETE:
                return 0;
            case COMPLETED:
                return R.color.wp_todo_completed_task_text_color;
            default:
                return 0;
        }
    }

    public static int getBackgroundColor(TaskType type, TaskStatus status, EducationPoint.EducationType subtype) {
        // Each type gets the clear color resource; status and subtype do not change the result.
        switch (type) {
            default:
                return R.color.wp_Clear;
        }
    }

    public static int getStatusIcon(TaskType type, TaskStatus status, EducationPoint.EducationType subtype) {
        switch (type) {
            case GENERIC:
            case LINK:
            case MAR:
            case APPOINTMENT:
            case QUESTIONNAIRE:
            case EDUCATION:
            case FLOWSHEET:
                // Listed types show the completed icon only for COMPLETED and the not-done icon
                // for any other status; unlisted types return 0.
                if (status == TaskStatus.COMPLETED) {
                    return R.drawable.wp_icon_completed_task;
                }
                return R.drawable.wp_icon_not_done;
            default:
                return 0;
        }
    }

    public static int getIconForStatus(TaskType type, TaskStatus status) {
        // Passes a null subtype, which getStatusIcon does not read.
        return getStatusIcon(type, status, null);
    }

    public static int getIconForType(TaskType type) {
        // Only GENERIC and MAR tasks get the confirm icon; every other type returns 0.
        if (type == TaskType.GENERIC || type == TaskType.MAR) {
            return R.drawable.wp_icon_confirm;
        }
        return 0;
    }

    public static int getWatermark(TaskType type) {
        int resId;
        switch (type) {
            case QUESTIONNAIRE:
                resId = R.drawable.questionnaire_task_watermark;
                break;
            case EDUCATION:
                resId = R.drawable.education_task_watermark;
                break;
            case FLOWSHEET:
                resId = R.drawable.flowsheet_task_watermark;
                break;
            case MAR:
                resId = R.drawable.medication_task_watermark;
                break;
            case APPOINTMENT:
                resId = R.drawable.appointment_task_watermark;
                break;
            // GENERIC, LINK and any other unlisted type fall back to the generic watermark.
            default:
                resId = R.drawable.generic_task_watermark;
        }

        return resId;
    }

    public static int getUndoIconColor(TaskStatus status) {
        // Both resolved statuses share the undo color, INCOMPLETE uses the negative button color,
        // and anything else returns 0.
        switch (status) {
            case INCOMPLETE:
                return R.color.wp_button_negative;
            case COMPLETED:
            case SKIPPED:
                return R.color.wp_todo_undo_icon_color;
            default:
                return 0;
        }
    }

    public static int getCompletedColor(TaskStatus status) {
        switch (status) {
            case COMPLETED:
                return R.color.wp_todo_completed_task_color;
            case SKIPPED:
                return R.color.wp_todo_skipped_task_color;
            default:
                return 0;
        }
    }

    public static int getActionIcon(boolean actionable, TaskStatus status, TaskType type) {
        int resID = 0;
        // Status is checked before actionability, so a COMPLETED LINK task gets the undo icon even
        // when actionable is false. An unresolved task gets the cancel icon only when it is
        // actionable and of type MAR or GENERIC; every other case returns 0.
        if (status == TaskStatus.COMPLETED || status == TaskStatus.SKIPPED) {
            switch (type) {
                case LINK:
                case MAR:
                case GENERIC:
                    resID = R.drawable.wp_icon_undo;
                    break;
                default:
                    break;
            }
        } else if (actionable) {
            switch (type) {
                case MAR:
                case GENERIC:
                    resID = R.drawable.wp_icon_cancel;
                    break;
                default:
                    break;
            }
        }

        return resID;
    }

    public static int getButtonColor(TaskStatus status) {
        int color = 0;
        // Only INCOMPLETE gets a button color; other statuses return 0.
        if (status == TaskStatus.INCOMPLETE) {
            color = R.color.wp_button_positive;
        }

        return color;
    }

    public static String getStatusLabel(Context context, TaskType type, TaskStatus status) {
        return null;
    }

    public Date getAdjustedDueDate() {
        // Computed on each call from the raw due time, the bucket and both time zones; getDueDate
        // performs the same computation.
        return TaskHelper.adjustDueTime(_dueTime, getBucket(), timeZone, displayTimeZone);
    }

    public NotificationGroup getBucket() {
        return _bucket;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getApptCsn() {
        return _apptCSN;
    }

    public Date getDueDate() {
        return TaskHelper.adjustDueTime(_dueTime, getBucket(), timeZone, displayTimeZone);
    }

    public String getGroupId() {
        return _groupID;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public String getProgressValue() {
        return _progressValue;
    }

    public TaskType getTaskType() {
        // taskSource must be set before calling this, since it is read without a null check.
        return taskSource.getType();
    }

    public TaskDetails getTaskSource() {
        return taskSource;
    }

    public String getTaskInstant() {
        return _taskInstant;
    }

    public TaskStatus getStatus() {
        // _taskStatus must be non-null; an instance built with the no-argument constructor needs
        // setStatus or Gson data first.
        return TaskStatus.fromLongValue(_taskStatus.getValue());
    }

    public TimeZoneSetting getTimeZoneSetting() {
        // Builds a new setting object on each call from the current display zone and task zone.
        return new TimeZoneSetting(displayTimeZone, timeZone);
    }

    public String getQuestionnaireKey() {
        String key;
        // With no series the key is an empty string. When the assigned questionnaire ID is blank
        // or the series has no ID, the series builds the key from the task title and instant.
        // Otherwise the two IDs are joined with an underscore, so "A12" and "S3" give "A12_S3".
        QuestionnaireSeries series = this.taskSource.getQuestionnaireSeries();
        if (series != null) {
            if (StringUtils.isNullOrWhiteSpace(_assignedQnrID) || series.getSeriesId() == null) {
                key = series.getInstanceKey(this.taskSource.getTitle(), _taskInstant);
            } else {
                key = _assignedQnrID + '_' + series.getSeriesId();
            }
        } else {
            key = "";
        }
        return key;
    }

    public String getDescription(Context context) {
        return null;
    }

    public String getDisplayName(Context context) {
        return null;
    }

    public String getStatusText(Context context) {
        // Only completed education tasks use education-type text, and a completed GENERIC
        // education task returns null; all other tasks show the source subtitle.
        if(getTaskType() == TaskType.EDUCATION && getStatus() == TaskStatus.COMPLETED) {
            if(getEducationType() == EducationPoint.EducationType.QUESTIONS) {
                return context.getString(R.string.wp_todo_education_status_questions);
            } else if(getEducationType() == EducationPoint.EducationType.UNDERSTAND) {
                return context.getString(R.string.wp_todo_education_status_understanding);
            } else {
                return null;
            }
        } else {
            return taskSource.getSubtitle();
        }
    }

    public EducationPoint.EducationType getEducationType() {
        // Falls back to GENERIC when there is no source or no education point, so callers always
        // get a non-null type.
        if(this.taskSource != null
                && this.taskSource.getEducationPoint() != null) {
            return this.taskSource.getEducationPoint().getEducationType();
        }

        return EducationPoint.EducationType.GENERIC;
    }

    /***
     * Return for task instance is for doing or completing
     */
    public boolean isActionable() {
        // The server's IsActionable flag and TaskHelper's check against the patient context must
        // both pass.
        return _actionable && TaskHelper.canTakeAction(this.taskSource, this.patientContext);
    }

    /***
     * Return actionable by generic or mar
     */
    public boolean isGenericOrMarActionable() {
        return isActionable() && (getTaskType() == TaskType.GENERIC || getTaskType() == TaskType.MAR);
    }

    /***
     * Return if taskinstance need action
     */
    public boolean isActionRequired() {
        // An unresolved task needs action only when it is actionable and is GENERIC or MAR. A
        // resolved task needs action whenever it is GENERIC, MAR or LINK, the same types that
        // getActionIcon gives the undo icon.
        if (getStatus() != TaskStatus.COMPLETED && getStatus() != TaskStatus.SKIPPED) {
            return isActionable() && (getTaskType() == TaskType.GENERIC || getTaskType() == TaskType.MAR);
        } else {
            return getTaskType() == TaskType.GENERIC || getTaskType() == TaskType.MAR || getTaskType() == TaskType.LINK;
        }
    }

    public boolean isFinished() {
        // Holds for the same two statuses as isResolved.
        return (this.isSkipped() || this.getStatus() == TaskStatus.COMPLETED);
    }

    /***
     * Return if task is resolved
     */
    public boolean isResolved() {
        return (getStatus() == TaskStatus.COMPLETED || getStatus() == TaskStatus.SKIPPED);
    }

    public boolean isDueToday() {
        // Truncates the adjusted due date to the start of its day before asking DateUtil whether
        // that day is today.
        return DateUtil.isToday(DateUtil.getStartOfDay(getDueDate()));
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isPast() {
        // A task counts as past once DateUtil no longer reports its adjusted due date as in the
        // future.
        return !DateUtil.isInFuture(getAdjustedDueDate());
    }

    public boolean isSkipped() {
        return getStatus() == TaskStatus.SKIPPED;
    }

    public boolean isViewed() {
        return this.viewed;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setPatientContext(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    public void setStatus(TaskStatus status) {
        // A null status is stored as INCOMPLETE; in both branches the long status value is
        // narrowed to int for the new Category.
        if (status == null) {
            this._taskStatus = new Category();
            _taskStatus.setValue((int) TaskStatus.INCOMPLETE.getLongValue());
        } else {
            this._taskStatus = new Category();
            this._taskStatus.setValue((int) status.getLongValue());
        }
    }

    public void setTimeZoneSetting(TimeZoneSetting timeZoneSetting) {
        // The setting must be non-null, since both of its zones are read without a check.
        this.displayTimeZone = timeZoneSetting.getDisplayTimeZone();
        this.timeZone = timeZoneSetting.getTimeZone();
    }

    public void setTaskSource(TaskDetails taskSource) {
        this.taskSource = taskSource;
    }

    public void setDueTime(Date dueTime) {
        this._dueTime = dueTime;
    }

    public void setActionable(boolean actionable) {
        _actionable = actionable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor. The date written is the
        // adjusted result of getDueDate, not the raw _dueTime field.
        dest.writeParcelable(this.taskSource, flags);
        TaskHelper.writeDate(dest, this.getDueDate());
        dest.writeString(_taskInstant);
        dest.writeString(_groupID);
        boolean[] bools = new boolean[2];
        bools[0] = _actionable;
        bools[1] = expanded;
        dest.writeBooleanArray(bools);
        dest.writeParcelable(_bucket, flags);
        // _taskStatus must be non-null here, as in getStatus.
        dest.writeInt(_taskStatus.getValue());
        dest.writeString(_progressValue);
        dest.writeString(_assignedQnrID);
        dest.writeString(_apptCSN);
    }

    public String getTaskSourceId() {
        // Only education-backed tasks have a source ID; every other case returns null.
        if (this.taskSource != null && this.taskSource.getEducationPoint() != null) {
            return this.taskSource.getEducationPoint().getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // A non-ItemEquivalence argument becomes null, which fails the instanceof test in
        // isEquivalentTo and yields false.
        ItemEquivalence other = null;
        if (obj instanceof ItemEquivalence) {
            other = (ItemEquivalence) obj;
        }
        return isEquivalentTo(other);
    }

    @Override
    public int hashCode() {
        // Built from the same values that isEquivalentTo compares.
        Date due = getDueDate();
        int result = due != null ? due.hashCode() : 0;
        result = 31 * result + (_taskInstant != null ? _taskInstant.hashCode() : 0);
        Object title = taskSource != null ? taskSource.getTitle() : null;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isEquivalentTo(ItemEquivalence other) {
        boolean equal = false;
        // Two instances match when their adjusted due dates, instants and source titles are equal.
        // This instance's due date and instant, and its source title, must be non-null, because
        // they are dereferenced. A missing source on either side yields false.
        if (other instanceof TaskInstance) {
            TaskInstance otherTi = (TaskInstance) other;
            equal = getDueDate().equals(otherTi.getDueDate())
                    && _taskInstant.equals(otherTi._taskInstant)
                    && taskSource != null
                    && otherTi.taskSource != null
                    && taskSource.getTitle().equals(otherTi.taskSource.getTitle());
        }
        return equal;
    }
}
