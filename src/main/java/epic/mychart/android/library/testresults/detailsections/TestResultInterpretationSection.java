/*
 * Shows the reader's impression of the result as one narrative row under the interpretation title.
 * It is displayed only when the impression is not empty.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * The reader's interpretation of the result: its impression.
 */
public class TestResultInterpretationSection extends TestResultDetailSection {

    public TestResultInterpretationSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // The impression text is used as it is, with no joining or formatting.
        row.setNarrative(((TestResultDetail) item).getImpression(), false);
        return row;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_interpretationtitle);
    }

    @Override
    public boolean shouldDisplay() {
        // A null or empty impression hides the whole section, title included.
        return !StringUtils.isNullOrEmpty(((TestResultDetail) item).getImpression());
    }
}
