/*
 * A vertical row whose four children are built once in the constructor: a label, the graph view, a
 * comments line and a one-pixel divider. setComponent fills them from a TestComponent and can be
 * called again to rebind the same views. markAsLast hides the divider for the final row of a list.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultComponentView;
import epic.mychart.android.library.testresults.TestResultsFormatter;

/**
 * A component row whose value is drawn against its normal range, followed by a divider unless it
 * is the last graphed row.
 */
public class TestResultDetailItemGraphableComponent extends LinearLayout {

    private final TextView labelView;
    private final TestResultComponentView componentView;
    private final TextView commentsView;
    private final View divider;

    public TestResultDetailItemGraphableComponent(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        // The top padding is half a margin and the bottom padding is none, because the divider's
        // top margin supplies the gap below the content.
        setPadding(padding, padding / 2, padding, 0);

        labelView = new TextView(context);
        addView(labelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        componentView = new TestResultComponentView(context);
        addView(componentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commentsView = new TextView(context);
        commentsView.setTextAppearance(R.style.WP_Text_Subhead_Secondary);
        addView(commentsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        divider = new View(context);
        divider.setBackgroundResource(R.color.wp_testdetail_divider);
        // The height of 1 is in pixels, so the divider is a hairline at any screen density.
        LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.topMargin = padding / 2;
        addView(divider, dividerParams);
    }

    public void setComponent(TestComponent component) {
        Context context = getContext();
        labelView.setText(TestResultsFormatter.buildComponentLabel(context, component));
        componentView.bindComponent(component, true);
        commentsView.setText(component.getComments());
        // The comments view becomes GONE, taking no space, when the comments are null or empty. A
        // rebind without comments therefore also hides comments left from an earlier component.
        commentsView.setVisibility(StringUtils.isNullOrEmpty(component.getComments()) ? GONE : VISIBLE);
        // The row's content description is replaced with the formatter's accessibility text on
        // every rebind.
        setContentDescription(TestResultsFormatter.buildComponentAccessibilityText(context, component));
    }

    public void markAsLast() {
        // No method shows the divider again, so a row once marked keeps it hidden even if it is
        // rebound.
        divider.setVisibility(GONE);
    }
}
