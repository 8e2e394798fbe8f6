/*
 * Collects task instances that are shown together and derives group-level facts from them: status
 * counts, reminder state, due dates and patient context. The first instance added sets the shared
 * notification group, due date and details. Later instances only add to the list, switch on the
 * reminder flag and replace the time zones. Status is computed on demand from the instances' own
 * statuses. The group can be sent through a Parcel with its instances, but the time zones are not
 * part of the Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskGroup implements ItemEquivalence, Parcelable {

    protected NotificationGroup notificationGroup;
    protected List taskInstances = new ArrayList();
    /**
     * The zones are replaced by each added instance's settings, so they reflect the most recent
     * instance. They are not parceled, so after unparceling they hold these defaults.
     */
    private TimeZoneInfo timeZone = com.brivitra.patientengagement.todo.utilities.TaskHelper.getDefaultTimeZone();
    private TimeZoneInfo secondaryTimeZone = com.brivitra.patientengagement.todo.utilities.TaskHelper.getDefaultTimeZone();
    protected Date dueDate;
    protected TaskDetails taskDetails;
    /**
     * Becomes true once any actionable instance is added and is never cleared, even after that
     * instance is completed; countReminders gives the live count.
     */
    protected boolean hasReminder;
    protected boolean flagged;

    public TaskGroup() {
        dueDate = null;
        taskDetails = null;
        hasReminder = false;
        flagged = false;
        notificationGroup = null;
    }

    public TaskGroup(TaskInstance instance) {
        dueDate = null;
        taskDetails = null;
        hasReminder = false;
        flagged = false;
        notificationGroup = null;
        addInstance(instance);
    }

    /**
     * The read order must match writeToParcel exactly: notification group, details, due date, the
     * two flags, then the instances.
     */
    public TaskGroup(Parcel in) {
        notificationGroup = in.readParcelable(NotificationGroup.class.getClassLoader());
        taskDetails = in.readParcelable(TaskDetails.class.getClassLoader());
        dueDate = com.brivitra.patientengagement.todo.utilities.TaskHelper.readDate(in);
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        hasReminder = flags[0];
        flagged = flags[1];
        in.readTypedList(taskInstances, TaskInstance.CREATOR);
    }

    /**
     * Each null-guarded field is filled from the first instance that supplies a value and kept
     * after that; instance must not be null because its methods are called directly.
     */
    public void addInstance(TaskInstance instance) {
        taskInstances.add(instance);
        if (instance.isActionable()) {
            hasReminder = true;
        }
        if (notificationGroup == null) {
            notificationGroup = instance.getBucket();
        }
        if (dueDate == null) {
            dueDate = instance.getDueDate();
        }
        if (taskDetails == null) {
            taskDetails = instance.getTaskSource();
        }
        timeZone = instance.getTimeZoneSetting().getTimeZone();
        secondaryTimeZone = instance.getTimeZoneSetting().getSecondaryTimeZone();
    }

    public boolean isFinished() {
        Task.TaskStatus status = getStatus();
        return status == Task.TaskStatus.COMPLETED || status == Task.TaskStatus.SKIPPED;
    }

    public boolean isOverdue() {
        // Overdue means not in the future, so a due time equal to now already counts as overdue.
        // The check uses the time-zone adjusted date from getLocalDueDate.
        return !DateUtil.isInFuture(getLocalDueDate());
    }

    public boolean isToday() {
        // Unlike isOverdue, this uses the raw due date converted to a display date, not the
        // time-zone adjusted one.
        return DateUtil.isToday(DateUtil.toDisplayDate(getDueDate()));
    }

    public boolean isSkipped() {
        Task.TaskStatus status = getStatus();
        return (status == Task.TaskStatus.SKIPPED);
    }

    public int countReminders() {
        int count = 0;
        for (TaskInstance instance : (List<TaskInstance>) taskInstances) {
            // Counts instances that are actionable and still incomplete, so this can drop to 0
            // while hasReminder stays true.
            if (instance.isActionable() && instance.getStatus() == Task.TaskStatus.INCOMPLETE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks how many are incomplete.
     *
     * @param onlyCountReminders If true, only reminders are counted.
     *                           If false, all incomplete TaskInstances are counted.
     * @return The number of incomplete TaskInstances
     */
    public int countIncomplete(boolean onlyCountReminders) {
        int count = 0;
        for (TaskInstance instance : (List<TaskInstance>) taskInstances) {
            switch (instance.getStatus()) {
                case INCOMPLETE:
                    if (!onlyCountReminders || instance.isActionable()) {
                        count++;
                    }
                    break;
                default:
            }
        }
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isEquivalentTo(ItemEquivalence otherItem) {
        // The receiver's due date must not be null, because equals is called on it. Two groups
        // match only when both due dates are equal and both have non-null, equal notification
        // groups.
        if (otherItem instanceof TaskGroup) {
            TaskGroup casted = (TaskGroup) otherItem;
            return getDueDate().equals(casted.getDueDate()) &&
                    getNotificationGroup() != null &&
                    casted.getNotificationGroup() != null &&
                    getNotificationGroup().equals(casted.getNotificationGroup());
        }
        return false;
    }

    public void copyInstances(TaskGroup copyFrom) {
        // Shares the same list object rather than copying it, so later additions through either
        // group show up in both.
        taskInstances = copyFrom.taskInstances;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setNotificationGroup(NotificationGroup notificationGroup) {
        this.notificationGroup = notificationGroup;
    }

    public NotificationGroup getNotificationGroup() {
        return notificationGroup;
    }

    public Date getLocalDueDate() {
        // The time zones come from the most recently added instance.
        return com.brivitra.patientengagement.todo.utilities.TaskHelper.getLocalDate(getDueDate(), getNotificationGroup(), timeZone, secondaryTimeZone);
    }

    public Date getDisplayDate() {
        return DateUtil.toDisplayDate(dueDate);
    }

    public Date getDueDate() {
        return dueDate;
    }

    /**
     * Skips take priority once nothing is incomplete. With 3 instances, 2 completed and 1 skipped,
     * incomplete is 0 and skipped > 0, so the result is SKIPPED. Any incomplete instance keeps the
     * group INCOMPLETE, and an empty group counts as COMPLETED.
     */
    public Task.TaskStatus getStatus() {
        Task.TaskStatus status = Task.TaskStatus.INCOMPLETE;
        int completed = countCompleted();
        int skipped = countSkipped();
        int incomplete = getInstanceCount() - (completed + skipped);
        if (incomplete == 0) {
            if (skipped > 0) {
                status = Task.TaskStatus.SKIPPED;
            } else {
                status = Task.TaskStatus.COMPLETED;
            }
        }
        return status;
    }

    public int getInstanceCount() {
        return taskInstances.size();
    }

    public PatientContext getPatientContext() {
        // Returns the first non-null context in insertion order, or null when no instance has one.
        for (TaskInstance instance : (List<TaskInstance>) taskInstances) {
            if (instance.getPatientContext() != null) {
                return instance.getPatientContext();
            }
        }
        return null;
    }

    public int countSkipped() {
        int skipped = 0;
        for (TaskInstance instance : (List<TaskInstance>) taskInstances) {
            switch (instance.getStatus()) {
                case SKIPPED:
                    skipped++;
                    break;
                default:
            }
        }
        return skipped;
    }

    public int countCompleted() {
        int completed = 0;
        for (TaskInstance instance : (List<TaskInstance>) taskInstances) {
            switch (instance.getStatus()) {
                case COMPLETED:
                    completed++;
                    break;
                default:
            }
        }
        return completed;
    }

    public static final Creator<TaskGroup> CREATOR = new Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel in) {
            return new TaskGroup(in);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };

    public TaskDetails getTaskDetails() {
        return taskDetails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(notificationGroup, flags);
        dest.writeParcelable(taskDetails, flags);
        com.brivitra.patientengagement.todo.utilities.TaskHelper.writeDate(dest, dueDate);
        dest.writeBooleanArray(new boolean[]{hasReminder, flagged});
        // Instances go last, after the details and the flags; subclasses append their own fields
        // after this.
        dest.writeTypedList(taskInstances);
    }

    public List getTaskInstances() {
        return taskInstances;
    }

    public boolean hasReminder() {
        return hasReminder;
    }
}
