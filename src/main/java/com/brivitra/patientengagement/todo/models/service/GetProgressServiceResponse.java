package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The progress over one range: one entry per task type (OVERALL for all of them).
 */
public class GetProgressServiceResponse {
    @SerializedName("Progress")
    private List<TaskTypeProgress> progress = new ArrayList<>();

    public Map<Task.TaskType, TaskTypeProgress> getTaskTypeProgresses() {
        Map<Task.TaskType, TaskTypeProgress> map = new EnumMap<>(Task.TaskType.class);
        for (TaskTypeProgress typeProgress : progress) {
            map.put(typeProgress.getTaskType(), typeProgress);
        }
        return map;
    }

    /**
     * A type the server left out has made no progress.
     */
    public TaskTypeProgress getTaskTypeProgress(Task.TaskType taskType) {
        TaskTypeProgress typeProgress = getTaskTypeProgresses().get(taskType);
        return typeProgress != null ? typeProgress : new TaskTypeProgress(taskType);
    }
}
