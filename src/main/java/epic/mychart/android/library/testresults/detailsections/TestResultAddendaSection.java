/*
 * Builds the addenda section of a test result detail page. createView picks the signed or unsigned
 * addenda list according to whether the result is signed. It turns each addendum that has text
 * into a row in a multi-item container, captioned with who signed it and when, if known. hasTitle
 * and getTitle supply a fixed localized header, and shouldDisplay gates the whole section on the
 * result's addenda flag. The item given to the constructor is cast to TestResultDetail in every
 * method, so it must be one.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultAddenda;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;

/**
 * A class for testResults addenda section in the test results details page.
 */

public class TestResultAddendaSection extends TestResultDetailSection {

    public TestResultAddendaSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailMultipleItemContainerView itemContainerView = new TestResultDetailMultipleItemContainerView(context);
        // Only one list is shown: a signed result lists its signed addenda, otherwise the unsigned
        // ones. The same isSigned flag is then passed to every row built below.
        ArrayList<TestResultAddenda> addenda = (((TestResultDetail) item).isSigned()) ? ((TestResultDetail) item).getSignedAddenda().getItems() : ((TestResultDetail) item).getUnsignedAddenda().getItems();
        for (TestResultAddenda addendum : addenda) {
            String addendumText = addendum.getText();
            // An addendum with null or empty text produces no row, even if it has a signer or
            // date.
            if (StringUtils.isNullOrEmpty(addendumText)) {
                //Do not display the row if it doesn't have text
                continue;
            }
            // The caption has up to two lines, a signer line and then a date/time line. The
            // newline is added only when both exist. For example, a signer plus a date gives
            // "signer text\ndate-time text", while a date alone gives only the date-time line.
            StringBuilder addendumInfo = new StringBuilder();
            if (!TextUtil.isNullOrEmpty(addendum.getSignedBy())) {
                String signedBy = context.getString(R.string.wp_testdetail_addendumsignedby, addendum.getSignedBy());
                addendumInfo.append(signedBy);
            }
            if (addendum.getSignedDate() != null) {
                String signedDate = DateUtil.formatDate(context, addendum.getSignedDate());
                // The same signed date is formatted twice, once as a date and once as a time, and
                // both go into one localized string.
                String signedTime = DateUtil.formatDateWithType(context, addendum.getSignedDate(), DateUtil.DateFormatType.TIME);
                String signedDT = context.getString(R.string.wp_testdetail_addendumsigneddatetime, signedDate, signedTime);
                if (addendumInfo.length() > 0) {
                    addendumInfo.append("\n");
                }
                addendumInfo.append(signedDT);
            }

            TestResultDetailItemRow addendaView = new TestResultDetailItemRow(context);
            // An empty caption is passed as null rather than as an empty string, so the row is
            // given no caption at all.
            if (addendumInfo.length() > 0) {
                addendaView.setDetails(addendumText, ((TestResultDetail) item).isSigned(), null, addendumInfo.toString());
            } else {
                addendaView.setDetails(addendumText, ((TestResultDetail) item).isSigned(), null, null);
            }
            itemContainerView.addItemView(addendaView);
        }
        return itemContainerView;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_addendatitle);
    }

    /**
     * Shown only when the result has an addenda section. If every addendum is
     * skipped for empty text, the titled section has no rows.
     */
    @Override
    public boolean shouldDisplay() {
        return ((TestResultDetail) item).hasAddendaSection();
    }
}
