/*
 * Shows the result note as a single row with no title of its own, and only when the note is
 * non-empty. The section heading comes from a string resource.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * The note summing up the result.
 */
public class TestResultSummarySection extends TestResultDetailSection {

    public TestResultSummarySection(TestResultDetail item) {
        super(item);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // The note is passed with isHtml false, so it goes into a TextView and is never loaded
        // into a web view.
        row.setNarrative(((TestResultDetail) item).getResultNote(), false);
        return row;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_summarytitle);
    }

    @Override
    public boolean shouldDisplay() {
        return !StringUtils.isNullOrEmpty(((TestResultDetail) item).getResultNote());
    }
}
