/*
 * Renders one category row of the progress list: a title, a completed-of-total fraction, a
 * progress bar, a watermark image, a due-today badge and a checkmark that fades in at full
 * completion. The adapter calls bind, which routes to bindTaskProgress, then bindTitle,
 * setWatermarkImage and setDueTodayCount on the same holder. bindTaskProgress sets the title's
 * color while bindTitle sets its text, so both must run for a row to look right. Holders are
 * recycled between rows, so each bind step overwrites every view state it touches, including the
 * checkmark alpha and the badge visibility.
 */
package com.brivitra.patientengagement.todo.progress;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.ProgressBar;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;

import java.text.NumberFormat;

public class ProgressCellViewHolder extends ProgressViewHolder {
    /**
     * The completion and background colors are fixed for every cell, while the empty-bar color is
     * set separately in the constructor.
     */
    private final static int BAR_COMPLETION_COLOR = Color.rgb(83, 204, 110);
    private final static int BAR_BACKGROUND_COLOR = Color.rgb(222, 245, 226);

    private TextView titleText;
    private TextView fractionText;
    private ProgressBar progressBar;
    private TextView dueTodayText;
    private LinearLayout dueTodayContainer;
    private ImageView watermarkImage;
    private ImageView checkmarkImage;
    /**
     * Kept so the next bind can cancel a fade still running from a previous row before this
     * recycled holder starts another.
     */
    private AnimatorSet checkmarkAnimatorSet;

    public ProgressCellViewHolder(View itemView) {
        super(itemView);

        itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));

        this.dueTodayContainer = itemView.findViewById(R.id.wp_todo_progress_cell_due_today);
        this.dueTodayText = itemView.findViewById(R.id.wp_progress_cell_due_today_text);
        this.fractionText = itemView.findViewById(R.id.wp_todo_progress_fraction_text);
        this.titleText = itemView.findViewById(R.id.wp_todo_progress_title_category);
        this.watermarkImage = itemView.findViewById(R.id.wp_todo_progress_category_watermark_image);
        this.progressBar = itemView.findViewById(R.id.wp_todo_progress_cell_progress_bar);
        // The bar's three colors are set once here, because bindTaskProgress only changes the
        // completion percentage.
        this.progressBar.setEmptyBarColor(Color.LTGRAY);
        this.progressBar.setBackgroundBarColor(BAR_BACKGROUND_COLOR);
        this.progressBar.setCompletionBarColor(BAR_COMPLETION_COLOR);

        this.checkmarkImage = itemView.findViewById(R.id.wp_todo_progress_bar_checkmark);
    }

    /**
     * Clamps the completion fraction and shows the checkmark only at exactly 1, fading from the
     * current alpha to fully opaque over 200 ms; anything lower hides it at once.
     */
    private void animateCheckmark(float completionPercentage) {
        // Without this cancel, an older fade could finish after a rebind and show the checkmark on
        // a row that is not complete.
        if (this.checkmarkAnimatorSet != null) {
            this.checkmarkAnimatorSet.cancel();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        this.checkmarkAnimatorSet = animatorSet;

        // NaN and negative values become 0 and values above 1 become 1, so 1.4 still shows the
        // checkmark while 0.75 hides it.
        if (!Double.isNaN(completionPercentage) && completionPercentage >= 0) {
            if (completionPercentage > 1) {
                completionPercentage = 1;
            }
        } else {
            completionPercentage = 0;
        }

        // Starting from the current alpha avoids a visible flicker when a row that is already
        // complete is bound again.
        if (completionPercentage == 1) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.checkmarkImage, "alpha", this.checkmarkImage.getAlpha(), 1);
            animator.setDuration(200);
            animatorSet.play(animator);
            animatorSet.start();
            Log.e("AnimationStarted", String.valueOf(completionPercentage));
        } else {
            // Setting alpha directly, with no animation, clears a checkmark left over from a
            // complete row this holder showed before.
            this.checkmarkImage.setAlpha(0f);
        }
    }

    /**
     * Maps the task type to a localized category title; the title view supplies the Context for
     * the resource lookup.
     */
    private String getCategoryTitle(TaskTypeProgress typeProgress) {
        TextView category = this.titleText;
        String categoryTitle = "";
        Context context = category.getContext();
        Task.TaskType taskType = typeProgress.getTaskType();
        switch (taskType) {
            case GENERIC:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_general);
                break;
            case EDUCATION:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_education);
                break;
            case FLOWSHEET:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_flowsheets);
                break;
            case MAR:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_medications);
                break;
            case QUESTIONNAIRE:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_questionnaires);
                break;
            case APPOINTMENT:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_appointments);
                break;
            case OVERALL:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_overall);
                break;
            // LINK has no row of its own and uses the general label; the default branch does the
            // same for any other type.
            case LINK:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_general);
                break;
            default:
                categoryTitle = context.getResources().getString(R.string.wp_todo_progress_title_category_general);
                break;
        }
        return categoryTitle;
    }

    /**
     * Builds the spoken description from the raw completed and total counts, so screen readers get
     * the full phrase rather than the compact fraction text.
     */
    private String getAccessibilityLabel(TaskTypeProgress typeProgress) {
        return this.dueTodayText.getContext().getString(R.string.wp_todo_progress_completion_accessibility_label,
                String.valueOf(typeProgress.getCompletedCount()),
                String.valueOf(typeProgress.getTotalCount()));
    }

    private String formatFraction(TaskTypeProgress typeProgress) {
        return StringUtils.getFractionString(typeProgress.getCompletedCount(), typeProgress.getTotalCount());
    }

    @Override
    public void bind(Object object) {
        bindTaskProgress((TaskTypeProgress)object);
    }

    /**
     * A positive count shows the badge with a locale-formatted number; zero or a negative count
     * hides it.
     */
    public void setDueTodayCount(int dueCount) {
        if (dueCount > 0) {
            String dueToday = this.dueTodayText.getContext().getString(R.string.wp_todo_progress_tasks_due_today, NumberFormat.getInstance().format(dueCount));
            this.dueTodayText.setText(dueToday);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.dueTodayContainer.setVisibility(View.VISIBLE);
            this.dueTodayContainer.setLayoutParams(params);
        } else {
            // Zero-size layout params together with INVISIBLE make the hidden badge take no space,
            // because INVISIBLE on its own still reserves its area in the layout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            this.dueTodayContainer.setLayoutParams(params);
            this.dueTodayContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the bar, the fraction text and its accessibility text, the text colors and the
     * checkmark from one category's progress.
     */
    public void bindTaskProgress(TaskTypeProgress typeProgress) {
        this.progressBar.setCompletionPercentage(typeProgress.getCompletionPercentage());

        int totalTasks = typeProgress.getTotalCount();
        // A category with no tasks shows the "no tasks" subtitle in light grey and has its content
        // description cleared, so the subtitle text is what gets announced.
        if (totalTasks == 0) {
            this.fractionText.setText(R.string.wp_todo_progress_subtitle_no_tasks);
            this.fractionText.setContentDescription(null);

            int lightGrey = Color.LTGRAY;
            this.fractionText.setTextColor(lightGrey);
            this.titleText.setTextColor(lightGrey);
        }
        else {
            // With tasks present, for example 3 of 5, the fraction goes through StringUtils while
            // the accessibility label carries both counts as separate values.
            this.fractionText.setText(this.formatFraction(typeProgress));
            this.fractionText.setContentDescription(this.getAccessibilityLabel(typeProgress));

            int black = Color.BLACK;
            this.titleText.setTextColor(black);
            this.fractionText.setTextColor(black);
        }

        // Runs after the text updates on both branches, so the checkmark always matches this
        // category's percentage.
        this.animateCheckmark(typeProgress.getCompletionPercentage());
    }

    /**
     * Takes a drawable resource id; the adapter supplies it from TaskInstance.getWatermark for the
     * row's task type.
     */
    public void setWatermarkImage(int resource) {
        this.watermarkImage.setImageResource(resource);
    }

    /**
     * Sets the title text based on the task type of the given progress.
     *
     * @param taskTypeProgress The TaskTypeProgress for this cell.
     */
    public void bindTitle(TaskTypeProgress taskTypeProgress) {
        // Only the text is set here; the title's color depends on the task total and is set in
        // bindTaskProgress.
        String title = getCategoryTitle(taskTypeProgress);
        this.titleText.setText(title);
    }
}
