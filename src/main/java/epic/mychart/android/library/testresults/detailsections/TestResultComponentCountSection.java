/*
 * Shows how many result sections there are as one untitled line of text. The item holds an Integer
 * rather than a result detail.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * A line telling how many sections of results are shown above it.
 */
public class TestResultComponentCountSection extends TestResultDetailSection {

    public TestResultComponentCountSection(int sectionCount) {
        // No listener is passed, so the header made for this section gets none.
        super(sectionCount);
    }

    @Override
    protected View createView(Context context) {
        int count = (Integer) item;
        TextView textView = new TextView(context);
        textView.setTextAppearance(R.style.WP_Text_Subhead_Secondary);
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        textView.setPadding(padding, 0, padding, 0);
        // The count both selects the plural form and fills its placeholder, so 3 gives the plural
        // text with 3 in it.
        textView.setText(context.getResources().getQuantityString(R.plurals.wp_testdetail_sectioncount, count, count));
        return textView;
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean shouldDisplay() {
        // A count of zero or less hides the line.
        return (Integer) item > 0;
    }
}
