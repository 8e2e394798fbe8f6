/*
 * Builds the order card of a test result detail. It holds a row for who ordered the test and a row
 * for the specimens text, and each row is added only when its text is non-empty. shouldDisplay
 * lets the caller skip the whole section when neither the orderer nor any specimen item is
 * present.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestResultsFormatter;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;

/**
 * Who ordered the test and the specimens collected for it.
 */
public class TestResultOrderSection extends TestResultDetailSection {

    public TestResultOrderSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        // The constructor accepts only a TestResultDetail, and this cast relies on that.
        TestResultDetail detail = (TestResultDetail) item;
        TestResultDetailMultipleItemContainerView itemContainerView = new TestResultDetailMultipleItemContainerView(context);
        if (!StringUtils.isNullOrEmpty(detail.getOrderedBy())) {
            TestResultDetailItemRow orderedByRow = new TestResultDetailItemRow(context);
            orderedByRow.setDetails(detail.getOrderedBy(), false, context.getString(R.string.wp_testdetail_orderedby), null);
            itemContainerView.addItemView(orderedByRow);
        }
        // This emptiness check is separate from shouldDisplay, which looks at the specimen
        // collection's items rather than at this formatted text.
        String specimens = TestResultsFormatter.buildSpecimensText(context, detail);
        if (!StringUtils.isNullOrEmpty(specimens)) {
            TestResultDetailItemRow specimensRow = new TestResultDetailItemRow(context);
            specimensRow.setDetails(specimens, false, context.getString(R.string.wp_testdetail_specimens), null);
            itemContainerView.addItemView(specimensRow);
        }
        return itemContainerView;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_ordertitle);
    }

    @Override
    public boolean shouldDisplay() {
        TestResultDetail detail = (TestResultDetail) item;
        // The section shows when there is an orderer name or at least one specimen item. A null
        // specimen collection counts as having no items.
        return !StringUtils.isNullOrEmpty(detail.getOrderedBy())
                || (detail.getSpecimenCollection() != null && !detail.getSpecimenCollection().getItems().isEmpty());
    }
}
