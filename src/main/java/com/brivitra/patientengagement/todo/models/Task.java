/*
 * One to-do task as Gson reads it, plus the numeric codes for task type, status and priority.
 * getType and getTitle read through the task's details, so they need Details to have been in the
 * JSON. getInstances stamps those details onto each instance before returning them.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One task of the patient's to-do, as the server sends it: its details and its scheduled instances.
 */
public class Task {
    @SerializedName("ID")
    private String id;
    @SerializedName("Details")
    private TaskDetails taskDetails;
    /**
     * Stays an empty list when the JSON has no Instances.
     */
    @SerializedName("Instances")
    private List<TaskInstance> instances = new ArrayList<>();

    public String getId() {
        return id;
    }

    public TaskDetails getTaskDetails() {
        return taskDetails;
    }

    public TaskType getType() {
        return taskDetails.getType();
    }

    public String getTitle() {
        return taskDetails.getTitle();
    }

    /**
     * The instances, each given this task's details.
     */
    public List<TaskInstance> getInstances() {
        // Sets the source on every call, so instances always point to the current details. The
        // list returned is the task's own list, not a copy.
        for (TaskInstance instance : instances) {
            instance.setTaskSource(taskDetails);
        }
        return instances;
    }

    /**
     * The kinds of task; OVERALL stands for all of them in the progress.
     */
    public enum TaskType {
        OVERALL(0), GENERIC(1), EDUCATION(2), MAR(3), QUESTIONNAIRE(4), FLOWSHEET(5), APPOINTMENT(6), LINK(7);

        private final long value;

        TaskType(long value) {
            this.value = value;
        }

        public long getLongValue() {
            return value;
        }

        /**
         * Unknown codes fall back to GENERIC: 9 gives GENERIC, while 0 gives OVERALL.
         */
        public static TaskType fromCategoryValue(long value) {
            for (TaskType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return GENERIC;
        }
    }

    public enum TaskStatus {
        INCOMPLETE(1), COMPLETED(2), SKIPPED(3);

        private final long value;

        TaskStatus(long value) {
            this.value = value;
        }

        public long getLongValue() {
            return value;
        }

        /**
         * Any code other than 1 to 3 reads as INCOMPLETE.
         */
        public static TaskStatus fromLongValue(long value) {
            for (TaskStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return INCOMPLETE;
        }
    }

    /**
     * A task's priority.
     */
    public enum TaskCategory {
        NORMAL(1), HIGH(2);

        private final long value;

        TaskCategory(long value) {
            this.value = value;
        }

        public long getLongValue() {
            return value;
        }

        public static TaskCategory fromCategoryValue(long value) {
            // Only 2 is HIGH; any other value, 0 included, is NORMAL.
            return value == HIGH.value ? HIGH : NORMAL;
        }
    }
}
