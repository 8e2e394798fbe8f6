package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * A task type's progress over a range: how many of its instances were due and how many were done.
 */
public class TaskTypeProgress {
    @SerializedName("TaskType")
    private Task.TaskType taskType;
    @SerializedName("CompletedCount")
    private int completedCount;
    @SerializedName("TotalCount")
    private int totalCount;

    public TaskTypeProgress(Task.TaskType taskType) {
        this.taskType = taskType;
    }

    public Task.TaskType getTaskType() {
        return taskType;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public float getCompletionPercentage() {
        return totalCount == 0 ? 0f : (float) completedCount / totalCount;
    }
}
