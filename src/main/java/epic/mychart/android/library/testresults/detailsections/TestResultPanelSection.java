/*
 * Lists every panel of the result in one card. For each panel it builds a secondary line from the
 * formatted result date and, for an abnormal panel, the abnormal label. It then gives the panel
 * name and that line to a TestResultDetailItemRow. shouldDisplay hides the section when the panel
 * list is empty.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestResultHeader;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * The panels this result is made of, one row each with its result date and whether it is abnormal.
 */
public class TestResultPanelSection extends TestResultDetailSection {

    public TestResultPanelSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailMultipleItemContainerView itemContainerView = new TestResultDetailMultipleItemContainerView(context);
        // getPanels() is used here and in shouldDisplay without a null check, so the detail's
        // panel list must exist.
        for (TestResultHeader panel : ((TestResultDetail) item).getPanels().getItems()) {
            String info = panel.getResultDate() != null ? DateUtil.formatDate(context, panel.getResultDate()) : null;
            if (panel.getIsAbnormal()) {
                String abnormal = context.getString(R.string.wp_testdetail_abnormal);
                // A dated abnormal panel gets the date, a newline, then the abnormal label. An
                // undated abnormal panel gets only the label. A normal undated panel keeps info
                // null, so its row shows no secondary line.
                info = info == null ? abnormal : info + "\n" + abnormal;
            }
            TestResultDetailItemRow row = new TestResultDetailItemRow(context);
            // With a null title, the row shows the panel name as body text and the info below it.
            row.setDetails(panel.getName(), false, null, info);
            itemContainerView.addItemView(row);
        }
        return itemContainerView;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_paneltitle);
    }

    @Override
    public boolean shouldDisplay() {
        return !((TestResultDetail) item).getPanels().getItems().isEmpty();
    }
}
