/*
 * Builds a Gson-serialized log record for an action on a task instance. It stores the task
 * source's title as TaskID, the instance's instant, and the action's integer code.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class TaskInstanceLogInfo {
    @SerializedName("TaskID")
    private String _taskID;
    @SerializedName("TaskInstant")
    private String _taskInstant;
    @SerializedName("Action")
    private int _action;

    public TaskInstanceLogInfo(TaskInstance taskInstance, LogAction action) {
        // The instance must have a task source, since its title is read without a null check.
        this._taskID = taskInstance.getTaskSource().getTitle();
        this._taskInstant = taskInstance.getTaskInstant();
        this._action = action.getIntegerValue();
    }

    public enum LogAction {
        /**
         * The record stores this integer, not the enum name, in its Action field.
         */
        TASK_INSTANCE_VIEWED(21);

        private final int _value;

        LogAction(int value) {
            this._value = value;
        }

        public int getIntegerValue() {
            return this._value;
        }
    }
}
