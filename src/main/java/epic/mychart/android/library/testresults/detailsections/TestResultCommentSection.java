/*
 * Builds the doctor's-comments section of the test result detail page. Each comment with non-empty
 * text becomes one of two views. It is a spoken-comment view when ImageLoader.canLoad accepts the
 * comment. Otherwise it is a plain text row captioned with when the comment was viewed. The title
 * comes from the custom-strings lookup for the comments header. shouldDisplay applies the same
 * empty-text filter as createView, so the section is hidden when no comment would produce a view.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailItemSpoken;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * A class for the comment section in the test result details page.
 */

public class TestResultCommentSection extends TestResultDetailSection {

    public TestResultCommentSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailMultipleItemContainerView itemContainerView = new TestResultDetailMultipleItemContainerView(context);
        // getComments() is dereferenced here without the null check that shouldDisplay makes, so
        // this loop expects a non-null comment list.
        for (TestComment testComment : ((TestResultDetail) item).getComments().getItems()) {
            String commentText = testComment.getText();
            if (StringUtils.isNullOrEmpty(commentText)) {
                //No comment to display
                continue;
            }
            // Whether the comment can be loaded by ImageLoader decides the view type. The spoken
            // view receives the whole comment object, not just its text.
            if (ImageLoader.canLoad(testComment)) {
                TestResultDetailItemSpoken itemSpoken = new TestResultDetailItemSpoken(context);
                itemSpoken.setComment(testComment);
                itemContainerView.addItemView(itemSpoken);
            } else {
                TestResultDetailItemRow itemRow = new TestResultDetailItemRow(context);
                // The caption is null when there is no viewed date. Otherwise the viewed date is
                // formatted both as a date and as a time into one localized string.
                String commentDate = (testComment.getViewedDate() != null ? StringUtils.getFormattedString(context, R.string.wp_testdetail_commmentviewed, DateUtil.formatDate(context, testComment.getViewedDate()),
                        DateUtil.formatDateWithType(context, testComment.getViewedDate(), DateUtil.DateFormatType.TIME)) : null);
                itemRow.setCommentDetails(commentText, false, commentDate);
                itemContainerView.addItemView(itemRow);
            }
        }
        return itemContainerView;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return CustomStrings.getCustomString(context, CustomStrings.StringType.DOCTORS_COMMENT_HEADER);
    }

    @Override
    public boolean shouldDisplay() {
        // Returns true at the first comment with non-empty text. A null list, an empty list, or a
        // list whose comments all lack text returns false.
        if (((TestResultDetail) item).getComments() != null && ((TestResultDetail) item).getComments().hasItems()) {
            for (TestComment testComment : ((TestResultDetail) item).getComments().getItems()) {
                if (!StringUtils.isNullOrEmpty(testComment.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

}
