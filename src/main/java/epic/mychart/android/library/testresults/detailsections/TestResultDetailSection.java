package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

/**
 * One section of the test result detail page. A section's view is its header (with the title when
 * it has one) holding the section's own content below the title.
 */
public abstract class TestResultDetailSection {

    protected final Object item;
    private final TestResultSectionListener listener;
    private TestResultDetailSectionHeader headerView;
    private View detailView;

    protected TestResultDetailSection(Object item, TestResultSectionListener listener) {
        this.item = item;
        this.listener = listener;
    }

    protected TestResultDetailSection(Object item) {
        this(item, null);
    }

    /**
     * Creates the section's content, shown below its title.
     */
    protected abstract View createView(Context context);

    public abstract boolean hasTitle();

    public abstract String getTitle(Context context);

    public abstract boolean shouldDisplay();

    public boolean isHeaderEmphasized() {
        return false;
    }

    protected TestResultSectionListener getListener() {
        return listener;
    }

    public TestResultDetailSectionHeader createHeader(Context context) {
        TestResultDetailSectionHeader sectionHeader = new TestResultDetailSectionHeader(context, getListener());
        sectionHeader.setTitle(getTitle(context), isHeaderEmphasized());
        return sectionHeader;
    }

    /**
     * A vertical container for the rows of a section's content.
     */
    protected ViewGroup createContainer(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        return container;
    }

    /**
     * Builds the whole section: the header, titled or not, with the content added below. Returns
     * null when the section has no content.
     */
    public View createSectionView(Context context) {
        View content = createView(context);
        if (content == null) {
            return null;
        }

        headerView = hasTitle() ? createHeader(context) : new TestResultDetailSectionHeader(context, getListener());
        headerView.addDetailView(content);
        detailView = content;
        return headerView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getDetailView() {
        return detailView;
    }

    public boolean ownsHeader(TestResultDetailSectionHeader header) {
        return header != null && header == headerView;
    }
}
