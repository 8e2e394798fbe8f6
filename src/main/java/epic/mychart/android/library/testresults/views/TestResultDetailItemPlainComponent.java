/*
 * Rebuilds all its children on every setComponent call. The formatter's label and value span are
 * always added. The normal range, formatted through a string resource, and the comments are added
 * only when non-empty, both in the secondary style. The row's content description is then set to
 * the formatter's accessibility text.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultsFormatter;

/**
 * A component row without a graph: name and unit, value, normal range and comments.
 */
public class TestResultDetailItemPlainComponent extends LinearLayout {

    public TestResultDetailItemPlainComponent(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        // Half a margin above and below keeps stacked component rows close together.
        setPadding(padding, padding / 2, padding, padding / 2);
    }

    public void setComponent(TestComponent component) {
        // Removing the old views first lets the same row be rebound without duplicating lines.
        removeAllViews();
        Context context = getContext();
        // A style of 0 means the default text appearance; addText skips setTextAppearance for it.
        addText(TestResultsFormatter.buildComponentLabel(context, component), 0);
        // addText takes a CharSequence, so any spans in the formatter's value text reach the
        // TextView.
        addText(TestResultsFormatter.buildValueSpan(context, component), 0);
        if (!StringUtils.isNullOrEmpty(component.getRangeLabel())) {
            // The range label, for example "70-99", is the format argument of the normal-range
            // string resource.
            addText(context.getString(R.string.wp_testdetail_normalrange, component.getRangeLabel()), R.style.WP_Text_Subhead_Secondary);
        }
        if (!StringUtils.isNullOrEmpty(component.getComments())) {
            addText(component.getComments(), R.style.WP_Text_Subhead_Secondary);
        }
        setContentDescription(TestResultsFormatter.buildComponentAccessibilityText(context, component));
    }

    private void addText(CharSequence text, int style) {
        TextView textView = new TextView(getContext());
        // Resource ids are never 0, so 0 can serve as the no-style marker.
        if (style != 0) {
            textView.setTextAppearance(style);
        }
        textView.setText(text);
        addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
