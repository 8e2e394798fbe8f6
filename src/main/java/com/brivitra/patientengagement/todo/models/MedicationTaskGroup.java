/*
 * A group of medication task instances that answers display questions for the whole group: a
 * shared due date, a shared medication name, a title, instruction text and a status. Each query
 * walks the instance list held by TaskGroup and compares each instance against the first one.
 * Names are formatted with the patient context that TaskGroup takes from its instances. Status
 * uses stricter rules than the base class, and the group adds one review flag that is carried
 * through the Parcel after the base fields.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;

import java.util.Date;
import java.util.List;

public class MedicationTaskGroup extends TaskGroup implements Parcelable {

    /**
     * Only set through setRequiresReview and restored from a Parcel; the grouping logic here never
     * derives it.
     */
    private boolean requiresReview;

    public MedicationTaskGroup() {
    }

    /**
     * Adding the first instance through the base constructor also gives the group its due date,
     * notification group and task details.
     */
    public MedicationTaskGroup(TaskInstance instance) {
        super(instance);
    }

    /**
     * The base fields must be read first, because writeToParcel writes them first and then appends
     * one boolean array holding requiresReview.
     */
    public MedicationTaskGroup(Parcel in) {
        super(in);
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        this.requiresReview = flags[0];
    }

    /**
     * Returns the first instance's due date only when every instance has an equal date. With two
     * instances due at the same moment it returns that moment; if one differs it returns null. If
     * the first date is null, it returns null without checking the others.
     */
    public Date getCommonDate() {
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            Date date = instances.get(0).getDueDate();
            if (date != null) {
                for (TaskInstance instance : instances) {
                    if (!date.equals(instance.getDueDate())) {
                        return null;
                    }
                }
            }
            return date;
        }
        return null;
    }

    /**
     * Returns the MAR icon for the status of this MedicationTaskGroup.
     *
     * @return MAR icon
     */
    public int countMarStatus() {
        // Maps the group status from getStatus to an icon through the MAR task type, so the value
        // returned is an icon id rather than a count.
        return TaskInstance.getIconForStatus(Task.TaskType.MAR, getStatus());
    }

    /**
     * Compares instruction text, not medication objects: the result is true as soon as any
     * instance's instructions differ from the first, or when the first has null instructions. An
     * empty or null list gives false.
     */
    public boolean hasDifferentMedications() {
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            String instructions = instances.get(0).getTaskSource().getInstructions();
            for (TaskInstance instance : instances) {
                if (instructions == null || !instructions.equals(instance.getTaskSource().getInstructions())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getRequiresReview() {
        return requiresReview;
    }

    public String getStatusText(Context context) {
        return TaskInstance.getStatusLabel(context, Task.TaskType.MAR, getStatus());
    }

    /**
     * This method gets the name of the medication for all instances in a group.
     *
     * @param context the context
     * @return returns a string containing the name of the medication, or null if medications are different.
     */
    public String getCommonMedicationName(Context context) {
        // Each name is produced by formatMedication, so it depends on the patient context as well
        // as the medication, and two medications that format to the same text count as the same.
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            String medicationName = formatMedication(instances.get(0).getTaskSource().getMedication(), context);
            if (medicationName != null) {
                for (TaskInstance instance : instances) {
                    if (!medicationName.equals(formatMedication(instance.getTaskSource().getMedication(), context))) {
                        return null;
                    }
                }
            }
            return medicationName;
        }
        return null;
    }

    /**
     * Tries three titles in order. If instructions differ across instances, it uses the reminder
     * string filled with the first medication's description. Otherwise it uses the shared display
     * name, or the first medication's description when the names differ or the first name is null.
     * An empty or null list gives null.
     */
    public String getTitle(Context context) {
        List<TaskInstance> instances = getTaskInstances();
        String medName = null;
        if (instances != null && instances.size() > 0) {
            Medication medication = instances.get(0).getTaskSource().getMedication();
            if (hasDifferentMedications()) {
                //multiple medications
                return context.getString(R.string.wp_todo_medsgroup_title_reminder, medication.getDescription());
            }
            medication = instances.get(0).getTaskSource().getMedication();
            medName = medication.getDisplayName();
            if (medName != null) {
                for (TaskInstance instance : instances) {
                    if (!medName.equals(instance.getTaskSource().getMedication().getDisplayName())) {
                        medName = null;
                        break;
                    }
                }
            }
            if (medName == null) {
                // no common display name, fall back to the description
                return medication.getDescription();
            }
        }
        return medName;
    }

    /**
     * One anticoagulant instance anywhere in the group is enough to switch the whole group to the
     * anticoagulant instruction string; an empty list falls through to the general string.
     */
    public String getInstructionText(Context context) {
        List<TaskInstance> instances = getTaskInstances();
        if (instances != null && instances.size() > 0) {
            for (TaskInstance instance : instances) {
                if (instance.getTaskSource().getMedication().isAnticoagulant()) {
                    return context.getString(R.string.wp_todo_medsgroup_instruction_anticoag);
                }
            }
        }
        return context.getString(R.string.wp_todo_medsgroup_instruction);
    }

    public void setRequiresReview(boolean requiresReview) {
        this.requiresReview = requiresReview;
    }

    /**
     * Uses the patient context of the first instance that has one, which may be null when none do.
     */
    private String formatMedication(Medication medication, Context context) {
        return com.brivitra.patientengagement.todo.utilities.TaskHelper.MedicationFormatter.format(medication, context, getPatientContext());
    }

    /**
     * A group counts as COMPLETED or SKIPPED only when all its instances share that status. For
     * example, with 2 completed and 1 skipped out of 3, this returns INCOMPLETE, while the base
     * class would return SKIPPED. An empty group gives 0 == 0 and so counts as COMPLETED.
     */
    @Override
    public Task.TaskStatus getStatus() {
        Task.TaskStatus status = Task.TaskStatus.INCOMPLETE;
        int completed = countCompleted();
        int skipped = countSkipped();
        int instanceCount = getInstanceCount();
        if (instanceCount == completed) {
            status = Task.TaskStatus.COMPLETED;
        } else if (instanceCount == skipped) {
            status = Task.TaskStatus.SKIPPED;
        }
        return status;
    }

    /**
     * Rebuilds groups through the Parcel constructor, so the subclass type and the review flag
     * survive the round trip.
     */
    public static final Creator<MedicationTaskGroup> CREATOR = new Creator<MedicationTaskGroup>() {
        @Override
        public MedicationTaskGroup createFromParcel(Parcel in) {
            return new MedicationTaskGroup(in);
        }

        @Override
        public MedicationTaskGroup[] newArray(int size) {
            return new MedicationTaskGroup[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Wrapped in a one-element array so it matches readBooleanArray in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{requiresReview});
    }
}
