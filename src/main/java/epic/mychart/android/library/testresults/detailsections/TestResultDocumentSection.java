/*
 * Shows the result's transcriptions under the document title, one narrative row for each
 * transcription whose text is not empty, gathered in a multiple-item container. shouldDisplay
 * applies the same skip rule as createView, so the section appears only when at least one row
 * would be added.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestTranscription;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;

/**
 * The result's report: the text of its transcriptions, one row each.
 */
public class TestResultDocumentSection extends TestResultDetailSection {

    public TestResultDocumentSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailMultipleItemContainerView itemContainerView = new TestResultDetailMultipleItemContainerView(context);
        for (TestTranscription transcription : ((TestResultDetail) item).getTranscriptions().getItems()) {
            // Null or empty texts are skipped so they leave no blank rows; texts "" and "Report"
            // give a single row.
            if (StringUtils.isNullOrEmpty(transcription.getText())) {
                continue;
            }
            TestResultDetailItemRow row = new TestResultDetailItemRow(context);
            row.setNarrative(transcription.getText(), false);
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
        return context.getString(R.string.wp_testdetail_documenttitle);
    }

    @Override
    public boolean shouldDisplay() {
        // Returns at the first transcription with text; an empty list of transcriptions returns
        // false.
        for (TestTranscription transcription : ((TestResultDetail) item).getTranscriptions().getItems()) {
            if (!StringUtils.isNullOrEmpty(transcription.getText())) {
                return true;
            }
        }
        return false;
    }
}
