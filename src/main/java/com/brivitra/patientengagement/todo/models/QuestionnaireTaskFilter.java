/*
 * Filters a caller-supplied raw list of Task objects down to the questionnaire tasks and groups
 * them by questionnaire kind. Each query rebuilds its result from the stored list, so nothing is
 * cached between calls.
 */
package com.brivitra.patientengagement.todo.models;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireTaskFilter{
    /**
     * Holds Task objects; every element is cast to Task when read.
     */
    private List tasks = new ArrayList();

    public QuestionnaireTaskFilter() {
    }

    public List getQuestionnaireTasks() {
        // Keeps only QUESTIONNAIRE tasks that also have a questionnaire series, which lets
        // getTasksOfKind read the series type without a null check.
        List questionnaireTasks = new ArrayList(tasks.size());

        for (Object task : tasks) {
            Task taskObj = (Task)task;
            if (taskObj.getType() == Task.TaskType.QUESTIONNAIRE && taskObj.getTaskDetails().getQuestionnaireSeries() != null) {
                questionnaireTasks.add(taskObj);
            }
        }
        return questionnaireTasks;
    }

    public List getTasksOfKind(QuestionnaireSeries.QuestionnaireType kind) {
        List filteredTasks = new ArrayList();
        List allTasks = getQuestionnaireTasks();

        for (Object task : allTasks) {
            Task taskObj = (Task)task;
            if (taskObj.getTaskDetails().getQuestionnaireSeries().getType() == kind) {
                filteredTasks.add(taskObj);
            }
        }

        return filteredTasks;
    }

    public void setTasks(List tasks) {
        // Stores the caller's list itself, so later changes to it show up in the next query.
        this.tasks = tasks;
    }

    public boolean hasTasksOfKind(QuestionnaireSeries.QuestionnaireType kind) {
        return countTasksOfKind(kind) > 0;
    }

    public int countTasksOfKind(QuestionnaireSeries.QuestionnaireType kind) {
        return getTasksOfKind(kind).size();
    }
}
