/*
 * Holds the Tasks list that Gson reads from the reply. Through modifyBuilder, this class adds an
 * exclusion rule to the GsonBuilder it is given. The rule keeps unannotated TaskInstance fields
 * out of what Gson reads and writes.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's tasks. A task instance's own fields (its patient and time zones) are set by the app, not read.
 */
public class GetTasksServiceResponse implements GsonUtil.IGsonTypeAdapter {
    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks() {
        return tasks;
    }

    @Override
    public void modifyBuilder(GsonBuilder builder) {
        // Strategies set this way apply to both reading and writing JSON.
        builder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // The rule skips a field only when it is declared on TaskInstance itself and has
                // no SerializedName. Fields that TaskInstance inherits, and fields on other
                // classes, are always kept.
                return f.getDeclaringClass() == TaskInstance.class && f.getAnnotation(SerializedName.class) == null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
    }
}
