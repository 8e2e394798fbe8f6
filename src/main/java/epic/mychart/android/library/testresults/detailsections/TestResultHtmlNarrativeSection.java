/*
 * Shows the test result's narrative as a single row under a fixed impression title, only when the
 * narrative is non-empty.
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
 * A class for the narrative section in the test results details page.
 */

public class TestResultHtmlNarrativeSection extends TestResultDetailSection {

    public TestResultHtmlNarrativeSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailItemRow detailRow = new TestResultDetailItemRow(context);
        // The row receives the narrative exactly as returned by getNarrative, the same value
        // shouldDisplay checks for emptiness.
        detailRow.setNarrative(((TestResultDetail) item).getNarrative(), true);
        return detailRow;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_htmlnarrativeimpressiontitle);

    }

    @Override
    public boolean shouldDisplay() {
        return !StringUtils.isNullOrEmpty(((TestResultDetail) item).getNarrative());
    }
}
