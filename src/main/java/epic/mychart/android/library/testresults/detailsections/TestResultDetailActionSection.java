/*
 * Shows a single untitled action control whose click asks the section listener to open message
 * composition. shouldDisplay applies three checks in order. Messaging must be allowed. A result
 * from an external organization additionally needs AuditLogger.isH2GActionsEnabled. Finally, the
 * result's action must exist and be enabled.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemAction;
import epic.mychart.android.library.utilities.AuditLogger;

/**
 * A class for the action button detail section in the test results details page.
 */

public class TestResultDetailActionSection extends TestResultDetailSection {

    public TestResultDetailActionSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetailItemAction itemAction = new TestResultDetailItemAction(context);
        itemAction.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, and a null listener makes the click do
                // nothing.
                if (getListener() != null) {
                    getListener().onComposeRequested();
                }
            }
        });
        return itemAction;
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    /**
     * A null organization counts as not external, so only the messaging and action checks then
     * apply.
     */
    @Override
    public boolean shouldDisplay() {
        //Verify messaging is allowed
        if (!ComposeActivity.canRequestMedicalAdvice()) {
            return false;
        }
        //If associated organization is external, verify Happy Together actions are enabled
        if (((TestResultDetail) item).getOrganization() != null && ((TestResultDetail) item).getOrganization().isExternal() && !AuditLogger.isH2GActionsEnabled()) {
            return false;
        }
        //Verify action is enabled
        return (((TestResultDetail) item).getAction() != null && ((TestResultDetail) item).getAction().isEnabled());
    }
}
