/*
 * Shows to-do progress as a heading, a large percentage and a progress bar. update lazily finds
 * the child views and, when the organization theme is available, swaps the default blue colors for
 * the branded tint. It then turns the completed and total counts into a rounded percentage and
 * applies it to both the text and the bar. The heading falls back to a string resource when no
 * text is given.
 */
package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.ProgressBar;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;

public class ToDoSummaryProgressView extends LinearLayout {
    public MyChartTextView topHeading;
    private MyChartTextView percentageText;
    private ProgressBar progressBar;
    /**
     * Default colors, kept when no theme is found: 0.05, 0.41, 0.67 becomes (13, 105, 171), that
     * is 0xFF0D69AB.
     */
    private int textColor = rgbToColor(0.05f, 0.41f, 0.67f);
    private int emptyBarColor = rgbToColor(0.27f, 0.67f, 0.95f);
    private int completionBarColor = rgbToColor(0.05f, 0.41f, 0.67f);

    enum ProgressTextSize {
        LARGE,
        NORMAL
    }

    public ToDoSummaryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToDoSummaryProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gives 0 for 0 of 0, NaN for any other count over a total of 0, and otherwise a percentage,
     * so 3 of 4 gives 75.
     */
    private float percentOf(float a, float b){
        if (a == 0 && b == 0){
            return 0;
        } else if (b == 0) {
            return Float.NaN;
        } else {
            return a/b * 100;
        }
    }

    /**
     * Adding 0.5 before truncating rounds each channel to the nearest whole value from 0 to 255,
     * and the result is fully opaque.
     */
    private static int rgbToColor(float r, float g, float b){
        int ri = (int)(r * 255 + 0.5f);
        int gi = (int)(g * 255 + 0.5f);
        int bi = (int)(b * 255 + 0.5f);
        return 0xff000000 | ri<<16 | gi<<8 | bi;
    }

    private void initViews() {
        topHeading = findViewById(R.id.wp_top_heading);
        percentageText = findViewById(R.id.wp_middle_percentage);
        progressBar = findViewById(R.id.wp_todo_progress_progress_bar);
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        // Each link of the chain is checked, so a missing theme keeps the default colors.
        if(orgContext != null && orgContext.getOrganization() != null && orgContext.getOrganization().getTheme() != null){
            int color = orgContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            textColor = color;
            completionBarColor = color;
            // The empty part of the bar is the tint at alpha 76 out of 255, about 30% opaque.
            emptyBarColor = ColorUtils.setAlphaComponent(color, 76);
        }
    }

    private void applyStyle(MyChartTextView textView, ProgressTextSize progressTextSize) {
        switch (progressTextSize) {
            case LARGE:
                textView.setFontRamp(FontRamp.H1);
                break;
            case NORMAL:
                textView.setFontRamp(FontRamp.Body);
                break;
        }
        textView.setTextColor(textColor);
    }

    public void update(int completed, int total, String text) {
        if(topHeading == null)
        {
            initViews();
        }

        // Math.round turns NaN into 0, so a nonzero count over a total of 0 shows 0%; 1 of 3
        // rounds 33.33 down to 33.
        int percentage = Math.round(percentOf(completed, total));
        if(!StringUtils.isNullOrEmpty(text)){
            setHeadingText(text, ProgressTextSize.NORMAL);
        } else {
            setHeadingText(getResources().getString(R.string.wp_homepage_todo_summary_completed), ProgressTextSize.NORMAL);
        }
        setPercentageText(percentage+"%", ProgressTextSize.LARGE);
        setBar(percentage);
    }

    void setPercentageText(String text, ProgressTextSize progressTextSize) {
        percentageText.setText(text);
        applyStyle(percentageText, progressTextSize);
    }

    void setHeadingText(String text, ProgressTextSize progressTextSize){
        topHeading.setText(text);
        applyStyle(topHeading, progressTextSize);
    }

    /**
     * The bar takes a fraction, so 75 becomes 0.75, and its empty and background colors are both
     * set to the faded tint.
     */
    void setBar(int percentage){
        progressBar.setCompletionPercentage(percentage / 100.0f);
        progressBar.setEmptyBarColor(emptyBarColor);
        progressBar.setBackgroundBarColor(emptyBarColor);
        progressBar.setCompletionBarColor(completionBarColor);
    }

    /**
     * The color is also stored so the next applyStyle keeps it; this needs the views found by an
     * earlier update.
     */
    public void setTextColor(int color){
        textColor = color;
        topHeading.setTextColor(color);
        percentageText.setTextColor(color);
    }
}
