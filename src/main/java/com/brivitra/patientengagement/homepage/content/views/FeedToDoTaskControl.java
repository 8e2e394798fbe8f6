package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoSummaryFeedItem;

/**
 * Control for to-do task summaries shown on the homepage.
 */
public class FeedToDoTaskControl extends LinearLayout {

    private LinearLayout summaryLayout;
    private LinearLayout progressLayout;

    /**
     * Row containers whose visibility showTaskRow toggles; each is paired with the text view of
     * the same task kind declared below.
     */
    private LinearLayout genPatLayout;
    private LinearLayout medLayout;
    private LinearLayout questLayout;
    private LinearLayout eduLayout;
    private LinearLayout flowsheetLayout;
    private LinearLayout appointmentLayout;

    /**
     * Label views for the rows, passed to showTaskRow alongside the matching container.
     */
    private MyChartTextView genPatText;
    private MyChartTextView medText;
    private MyChartTextView questText;
    private MyChartTextView eduText;
    private MyChartTextView flowsheetText;
    private MyChartTextView appointmentText;

    /**
     * Constructor for FeedToDoTaskControl
     * @param context
     * @param attrs
     */
    public FeedToDoTaskControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for FeedToDoTaskControl
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public FeedToDoTaskControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Find views with given layout
     */
    private void bindViews() {
        // findViewById searches this layout's children, so this must run after the child layout
        // has been inflated. bind delays the lookup to its first call for that reason. A missing
        // id would leave a field null and fail at the setVisibility calls below.
        this.summaryLayout = findViewById(R.id.wp_todo_summary_task_layout);
        this.progressLayout = findViewById(R.id.wp_todo_progress);

        this.genPatLayout = findViewById(R.id.wp_task_genpat_container);
        this.medLayout = findViewById(R.id.wp_task_med_container);
        this.questLayout = findViewById(R.id.wp_task_quest_container);
        this.eduLayout = findViewById(R.id.wp_task_edu_container);
        this.flowsheetLayout = findViewById(R.id.wp_task_flowsheet_container);
        this.appointmentLayout = findViewById(R.id.wp_task_appt_container);

        this.genPatText = findViewById(R.id.wp_task_genpat_text);
        this.medText = findViewById(R.id.wp_task_med_text);
        this.questText = findViewById(R.id.wp_task_quest_text);
        this.eduText = findViewById(R.id.wp_task_edu_text);
        this.flowsheetText = findViewById(R.id.wp_task_flowsheet_text);
        this.appointmentText = findViewById(R.id.wp_task_appt_text);

        // Hide the task layouts initially, and display them when needed
        genPatLayout.setVisibility(GONE);
        medLayout.setVisibility(GONE);
        questLayout.setVisibility(GONE);
        eduLayout.setVisibility(GONE);
        flowsheetLayout.setVisibility(GONE);
        appointmentLayout.setVisibility(GONE);
    }

    /**
     * Show the row for the task with the given number with the given description text.
     * Hide the row if the number is 0.
     * @param number task number
     * @param description task description text
     * @param layout task layout
     * @param layoutText task text view
     */
    private void showTaskRow(int number, String description, LinearLayout layout, MyChartTextView layoutText) {
        // The check is strictly greater than zero, so a negative count hides the row the same way
        // zero does.
        if (number > 0) {
            layout.setVisibility(VISIBLE);
            // Only visible rows get new text. A hidden row keeps any earlier label, which is not
            // seen until the row is shown again with a fresh description.
            layoutText.setText(description);
        } else {
            layout.setVisibility(GONE);
        }
    }

    /**
     * Bind the ToDoSummaryFeedItem.
     * @param summaryItem Summary item to bind.
     */
    public void bind(ToDoSummaryFeedItem summaryItem) {

        // Lazily bind views.
        if (this.genPatLayout == null) {
            // genPatLayout serves as the marker that lookup has already happened. Later binds,
            // such as when the control is reused, skip the lookup and leave the current row
            // visibility as it is.
            this.bindViews();
        }

        // With a null item, nothing changes after the lookup. On a first bind all rows stay
        // hidden; on later binds the rows keep what the previous item set.
        if (summaryItem != null) {

            int numGenPat = summaryItem.getNumGenPatTasks();
            int numMed = summaryItem.getNumMedTasks();
            int numQuest = summaryItem.getNumQuestTasks();
            int numEdu = summaryItem.getNumEduTasks();
            int numFlowsheet = summaryItem.getNumFlowsheetTasks();
            int numAppointment = summaryItem.getNumAppointmentTasks();

            // The count is passed twice: first to pick the plural form and then as the format
            // argument. For example, an empty getGenPatTaskText with numGenPat 3 selects the form
            // for 3 and inserts 3 into it. The five strings that follow use the same fallback.
            String tskGenpatString = !StringUtils.isNullOrEmpty(summaryItem.getGenPatTaskText()) ?
                    summaryItem.getGenPatTaskText() : // Use the text from the feed item if provided
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_genpattask_label, numGenPat, numGenPat); // Otherwise format the plural form
            String tskMedString = !StringUtils.isNullOrEmpty(summaryItem.getMedTaskText()) ?
                    summaryItem.getMedTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_medicationtask_label, numMed, numMed);
            String tskQuestString = !StringUtils.isNullOrEmpty(summaryItem.getQuestTaskText()) ?
                    summaryItem.getQuestTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_questionnairetask_label, numQuest, numQuest);
            String tskEduString = !StringUtils.isNullOrEmpty(summaryItem.getEduTaskText()) ?
                    summaryItem.getEduTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_educationtask_label, numEdu, numEdu);
            String tskFlowsheetString = !StringUtils.isNullOrEmpty(summaryItem.getFlowsheetTaskText()) ?
                    summaryItem.getFlowsheetTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_flowsheettask_label, numFlowsheet, numFlowsheet);
            String tskAppointmentString = !StringUtils.isNullOrEmpty(summaryItem.getAppointmentTaskText()) ?
                    summaryItem.getAppointmentTaskText() :
                    getContext().getResources().getQuantityString(R.plurals.wp_home_feed_todo_appointmenttask_label, numAppointment, numAppointment);

            // Each row's visibility depends only on its own count. For example, numMed 0 hides
            // medLayout even when getMedTaskText returned non-empty text.
            showTaskRow(numGenPat, tskGenpatString, genPatLayout, genPatText);
            showTaskRow(numMed, tskMedString, medLayout, medText);
            showTaskRow(numQuest, tskQuestString, questLayout, questText);
            showTaskRow(numEdu, tskEduString, eduLayout, eduText);
            showTaskRow(numFlowsheet, tskFlowsheetString, flowsheetLayout, flowsheetText);
            showTaskRow(numAppointment, tskAppointmentString, appointmentLayout, appointmentText);
        }
    }
}
