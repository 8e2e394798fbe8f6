/*
 * A Parcelable bag of task details: text fields, type and priority, a scheduled date, flowsheet
 * rows, two optional flags and one of a medication, education point or questionnaire series.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order, and
 * any new field has to be added to both at the same position. Enums go through the Parcel as
 * longs, the date goes through TaskHelper, and the two Boolean flags are packed into one boolean
 * array.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.trackmyhealth.models.FlowsheetRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskDetails implements Parcelable {
    private String title;
    private String description;
    private String instructions;
    private String notes;

    private String category;

    private Task.TaskCategory priority;

    private Task.TaskType type;

    private Date scheduledDate;

    /**
     * Nullable Boolean objects, but a Parcel round trip always turns null into false.
     */
    private Boolean urgent;
    private Boolean requiresFollowUp;

    private String subtitle;
    private String label;

    /**
     * Starts empty so the Parcel constructor can fill it in place with readTypedList.
     */
    private List flowsheetRows = new ArrayList();

    private int repeatCount;

    private Medication medication;
    private EducationPoint educationPoint;
    private QuestionnaireSeries questionnaireSeries;

    public TaskDetails() {
    }

    public TaskDetails(Parcel in) {
        title = in.readString();
        // The type is stored as the long from getLongValue and mapped back here through
        // fromCategoryValue.
        type = Task.TaskType.fromCategoryValue(in.readLong());
        description = in.readString();
        subtitle = in.readString();
        instructions = in.readString();
        notes = in.readString();
        medication = in.readParcelable(Medication.class.getClassLoader());
        educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        questionnaireSeries = in.readParcelable(QuestionnaireSeries.class.getClassLoader());
        // The rows are read into the existing list, adding to whatever it holds.
        in.readTypedList(flowsheetRows, FlowsheetRow.CREATOR);
        // The flags come in the middle of the stream, between the flowsheet rows and the scheduled
        // date, matching writeToParcel.
        readFlags(in);
        scheduledDate = com.brivitra.patientengagement.todo.utilities.TaskHelper.readDate(in);
        repeatCount = in.readInt();
        category = in.readString();
        priority = Task.TaskCategory.fromCategoryValue(in.readLong());
        label = in.readString();
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getCategory() {
        return category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List getFlowsheetRows() {
        return flowsheetRows;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean isUrgent() {
        // Treats a missing value as false, so callers never get null from this getter, unlike
        // getRequiresFollowUp.
        return urgent != null && urgent;
    }

    public Medication getMedication() {
        return medication;
    }

    public QuestionnaireSeries getQuestionnaireSeries() {
        return questionnaireSeries;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getRequiresFollowUp() {
        return requiresFollowUp;
    }

    public Task.TaskCategory getPriority() {
        return priority;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setEducationPoint(EducationPoint educationPoint) {
        this.educationPoint = educationPoint;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    public void setQuestionnaireSeries(QuestionnaireSeries questionnaire) {
        this.questionnaireSeries = questionnaire;
    }

    public void setPriority(Task.TaskCategory priority) {
        this.priority = priority;
    }

    public void setType(Task.TaskType type) {
        this.type = type;
    }

    public void setUrgent(Boolean urgent) {
        this.urgent = urgent;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public void setFlowsheetRows(List flowsheetRows) {
        this.flowsheetRows = flowsheetRows;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setRequiresFollowUp(Boolean requiresFollowUp) {
        this.requiresFollowUp = requiresFollowUp;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Task.TaskType getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // type and priority must be set before writing, because getLongValue is called on both
        // with no null check.
        dest.writeLong(type.getLongValue());
        dest.writeString(description);
        dest.writeString(subtitle);
        dest.writeString(instructions);
        dest.writeString(notes);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);
        dest.writeParcelable(questionnaireSeries, flags);
        // Each row is written through FlowsheetRow's own Parcelable code, and the constructor
        // reads them back with FlowsheetRow.CREATOR.
        dest.writeTypedList(flowsheetRows);
        writeFlags(dest);
        com.brivitra.patientengagement.todo.utilities.TaskHelper.writeDate(dest, scheduledDate);
        dest.writeInt(repeatCount);
        dest.writeString(category);
        dest.writeLong(priority.getLongValue());
        dest.writeString(label);
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * A fixed two-element array: index 0 is urgent, index 1 is requiresFollowUp, the same layout
     * writeFlags uses.
     */
    private void readFlags(Parcel input) {
        boolean[] flags = new boolean[2];
        if (input != null) {
            input.readBooleanArray(flags);
            urgent = flags[0];
            requiresFollowUp = flags[1];
        }
    }

    private void writeFlags(Parcel out) {
        if (out != null) {
            // null is written as false, so an unset flag and an explicit false cannot be told
            // apart after reading.
            out.writeBooleanArray(new boolean[]{urgent != null && urgent, requiresFollowUp != null && requiresFollowUp});
        }
    }

    public EducationPoint getEducationPoint() {
        return educationPoint;
    }

    public String getDescription() {
        return description;
    }

    public static final Creator<TaskDetails> CREATOR = new Creator<TaskDetails>() {
        @Override
        public TaskDetails createFromParcel(Parcel in) {
            return new TaskDetails(in);
        }

        @Override
        public TaskDetails[] newArray(int size) {
            return new TaskDetails[size];
        }
    };
}
