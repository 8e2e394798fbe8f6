/*
 * Groups medication task instances and MedicationTaskGroup items into one bucket whose counts and
 * status text cover both. Each count override starts from the TaskGroup result for the bucket's
 * own instances and adds the items held in this class. getStatusText combines countCompleted,
 * countSkipped and getInstanceCount, so all three must agree on what they include. Parceling
 * writes the superclass state first and then the typed item list, and the Parcel constructor reads
 * them back in that same order.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task.TaskType;

import java.util.ArrayList;
import java.util.List;

public class MedicationBucket extends TaskGroup implements Parcelable {

    /**
     * Holds MedicationTaskGroup objects added through addItem or read from a parcel; the count
     * overrides cast its elements to that type.
     */
    private List items;

    public static final Parcelable.Creator<MedicationBucket> CREATOR = new Parcelable.Creator<MedicationBucket>() {
        public MedicationBucket createFromParcel(Parcel in) {
            return new MedicationBucket(in);
        }
        public MedicationBucket[] newArray(int size) {
            return new MedicationBucket[size];
        }
    };

    public MedicationBucket(Parcel parcel) {
        // The superclass state must be read before the item list, matching the write order in
        // writeToParcel.
        super(parcel);
        items = new ArrayList();
        parcel.readTypedList(this.items, MedicationTaskGroup.CREATOR);
    }

    public MedicationBucket() {
        super();
        this.items = new ArrayList();
    }

    public MedicationBucket(TaskInstance taskInstance) {
        super(taskInstance);
        this.items = new ArrayList();
    }

    public void copyFrom(MedicationBucket mb) {
        // Both lists are shared by reference, not copied, so later changes through either bucket
        // show in the other.
        this.taskInstances = mb.taskInstances;
        this.items = mb.items;
    }

    public void addItem(MedicationTaskGroup medicationTaskGroup) {
        items.add(medicationTaskGroup);
    }

    public int getIconResId() {
        return TaskInstance.getIconForStatus(TaskType.MAR, getStatus());
    }

    public List getItems() {
        return items;
    }

    /***
     * Return status text
     */
    public String getStatusText(Context context) {
        int completed = countCompleted();
        int skipped = countSkipped();
        // Remaining is derived rather than stored. For example, 5 instances with 2 completed and 1
        // skipped leave 2 remaining, which reaches the final branch and uses the three-number
        // string.
        int remaining = getInstanceCount() - (completed + skipped);
        String statusText;
        // This test runs first, so an empty bucket (0 remaining of 0) takes the all-remaining
        // string with "0", not one of the zero-remaining strings.
        if (remaining == getInstanceCount()) {
            statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(remaining));
        } else if (remaining == 0) {
            // With nothing remaining and nothing completed, every instance was skipped.
            if (completed == 0) {
                statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            } else if (skipped == 0) {
                statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            } else {
                statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken, Integer.toString(completed), Integer.toString(skipped));
            }
        } else if (completed == 0) {
            statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining, Integer.toString(skipped), Integer.toString(remaining));
        } else if (skipped == 0) {
            statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining, Integer.toString(completed), Integer.toString(remaining));
        } else {
            statusText = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining, Integer.toString(completed), Integer.toString(skipped), Integer.toString(remaining));
        }
        return statusText;
    }

    @Override
    public int countReminders() {
        int count = super.countReminders();
        // Only items that have a reminder and are not yet finished add to the base count.
        for (TaskGroup item : (List<TaskGroup>) getItems()) {
            if (item.hasReminder() && !item.isFinished())
                count++;
        }
        return count;
    }

    @Override
    public int countIncomplete(boolean isReminders) {
        int count = super.countIncomplete(isReminders);
        for (TaskGroup item : (List<TaskGroup>) getItems()) {
            if (!item.isFinished()) {
                // When isReminders is false, every unfinished item counts; when it is true, only
                // unfinished items with a reminder count.
                if (!isReminders || item.hasReminder())
                    count++;
            }
        }
        return count;
    }

    public String getTitle(Context context) {
        return TaskInstance.getStatusLabel(context, TaskType.MAR, getStatus());
    }

    @Override
    public int getInstanceCount() {
        // Counting the items here lets getStatusText compare the completed and skipped totals
        // against instances and items together.
        return super.getInstanceCount() + getItems().size();
    }

    @Override
    public int countSkipped() {
        int skipped = super.countSkipped();
        for (MedicationTaskGroup group : (List<MedicationTaskGroup>) items) {
            // Only a SKIPPED status adds one; every other status leaves the total unchanged.
            switch (group.getStatus()) {
                case SKIPPED:
                    skipped++;
                    break;
            }
        }
        return skipped;
    }

    @Override
    public int countCompleted() {
        int completed = super.countCompleted();
        for (MedicationTaskGroup group : (List<MedicationTaskGroup>) items) {
            switch (group.getStatus()) {
                case COMPLETED:
                    completed++;
                    break;
            }
        }
        return completed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: superclass fields first, then the item
        // list.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(items);
    }
}
