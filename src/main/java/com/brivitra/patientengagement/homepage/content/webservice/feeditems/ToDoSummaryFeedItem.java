/*
 * Holds the to-do summary card's task counts and text, filled by Gson from the JSON key on each
 * field, and works out a completion percentage from the done and total counts. Apart from that
 * percentage, every getter returns its field unchanged. A key missing from the JSON leaves a count
 * at 0 and a text at null.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item that represents the summary of available To-do tasks the patient can complete.
 */
public class ToDoSummaryFeedItem extends FeedItem {

    /**
     * Read from the AppointmentTaskText key and returned by getAppointmentTaskText, even though
     * the field has a different name.
     */
    @SerializedName("AppointmentTaskText")
    private String _appointmentPatTaskText;
    @SerializedName("CompletedText")
    private String _completedText;
    @SerializedName("DoneTasks")
    private int _doneTasks;
    @SerializedName("NumQuestTasks")
    private int _numQuestTasks;
    @SerializedName("NumGenPatTasks")
    private int _numGenPatTasks;
    @SerializedName("NumMedTasks")
    private int _numMedTasks;
    @SerializedName("NumAppointmentTasks")
    private int _numAppointmentTasks;
    @SerializedName("NumEduTasks")
    private int _numEduTasks;
    @SerializedName("NumFlowsheetTasks")
    private int _numFlowsheetTasks;
    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;
    @SerializedName("TotalTasks")
    private int _totalTasks;
    @SerializedName("QuestTaskText")
    private String _questTaskText;
    @SerializedName("GenPatTaskText")
    private String _genPatTaskText;
    @SerializedName("MedTaskText")
    private String _medTaskText;
    @SerializedName("EduTaskText")
    private String _eduTaskText;
    @SerializedName("FlowsheetTaskText")
    private String _flowsheetTaskText;

    public String getAppointmentTaskText() {
        return _appointmentPatTaskText;
    }

    public String getCompletedText() {
        return _completedText;
    }

    /**
     * Returns done over total as a percentage, so 3 done of 4 gives 75.0. With zero done and zero
     * total it returns 0 instead of dividing. With some tasks done but a zero total it returns
     * NaN, so callers must check for NaN before showing the value.
     */
    public float getCompletionPercentage() {
        // special case for when the num is 0 done and total.
        if(_totalTasks==0 && _doneTasks==0){return 0.0f;}
        else if(_totalTasks==0){return Float.NaN;}
        // Casting to float before dividing keeps the fraction; integer division would give 3/4 =
        // 0.
        return ((float)_doneTasks)/_totalTasks*100.0f;
    }

    public int getDoneTasks() {
        return _doneTasks;
    }
    public int getNumQuestTasks(){return _numQuestTasks;}
    public int getNumGenPatTasks(){return _numGenPatTasks;}
    public int getNumMedTasks(){return _numMedTasks;}
    public int getNumAppointmentTasks(){return _numAppointmentTasks;}
    public int getNumEduTasks(){return _numEduTasks;}
    public int getNumFlowsheetTasks(){return _numFlowsheetTasks;}
    public String getTitleDisplayText(){return _titleDisplayText;}
    public String getEduTaskText(){return _eduTaskText;}
    public String getQuestTaskText(){return _questTaskText;}
    public String getGenPatTaskText(){return _genPatTaskText;}
    public String getFlowsheetTaskText(){return _flowsheetTaskText;}
    public String getMedTaskText(){return _medTaskText;}

    public int getTotalTasks() {
        return _totalTasks;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_todo_summary;
    }

}
