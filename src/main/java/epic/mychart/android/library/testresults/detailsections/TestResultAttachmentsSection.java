/*
 * Shows the names of the result's attachments in one titled narrative row, joined by newlines, and
 * is displayed only when the attachment list is not empty. For attachments "a.pdf" and "b.jpg" the
 * row text is "a.pdf" and "b.jpg" on two lines.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * The names of the documents attached to the result, one per line.
 */
public class TestResultAttachmentsSection extends TestResultDetailSection {

    public TestResultAttachmentsSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        row.setNarrative(TextUtils.join("\n", ((TestResultDetail) item).getAttachments()), false);
        return row;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_attachmentstitle);
    }

    @Override
    public boolean shouldDisplay() {
        // Relies on getAttachments returning a list; createView joins the same list.
        return !((TestResultDetail) item).getAttachments().isEmpty();
    }
}
