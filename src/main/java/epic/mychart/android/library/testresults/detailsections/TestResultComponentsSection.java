/*
 * Lays out a list of test components inside one square-cornered card. Components whose value sits
 * reasonably near a valid low/high range are drawn as graphable rows, and all others as plain
 * rows. All graphable rows come first, and each group keeps the input order. The item is an
 * ArrayList of TestComponent, and shouldDisplay hides the section when that list is empty.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;

import java.util.ArrayList;

/**
 * A class for the component section in the test results details page.
 */

public class TestResultComponentsSection extends TestResultDetailSection {

    public TestResultComponentsSection(ArrayList<TestComponent> item, TestResultSectionListener listener) {
        super(item, listener);
    }

    /**
     * Decides whether a component can be drawn against its range. It needs numeric value, high and
     * low that are all non-NaN, with high strictly above low.
     */
    private boolean isGraphable(TestComponent testComponent) {
        double value = testComponent.getNumericValue();
        double high = testComponent.getHighValue();
        double low = testComponent.getLowValue();

        if (Double.isNaN(value) || Double.isNaN(high) || Double.isNaN(low) || high <= low) {
            return false;
        }

        // For a value inside the range, the extra room is always half the range, so any in-range
        // value is graphable. Outside it, the extra room is a quarter of the range plus the
        // distance past the nearer bound, and it must not exceed four ranges. With low 10 and high
        // 20: value 25 gives 2.5 + 5 = 7.5 ≤ 40, so it is graphable. Value 60 gives 2.5 + 40 =
        // 42.5 > 40, so it is plain. The cutoff is 3.75 ranges beyond a bound.
        double range = high - low;
        double extraRange;
        if (value > high) {
            extraRange = (range * .25d) + (value - high);
        } else if (value < low) {
            extraRange = (range * .25d) + (low - value);
        } else {
            extraRange = range * .5d;
        }

        return extraRange <= range * 4;
    }


    @Override
    protected View createView(Context context) {
        ArrayList<TestComponent> graphable = new ArrayList<TestComponent>();
        ArrayList<TestComponent> nongraphable = new ArrayList<TestComponent>();

        for (TestComponent testComponent : (ArrayList<TestComponent>) item) {
            if (isGraphable(testComponent)) {
                graphable.add(testComponent);
            } else {
                nongraphable.add(testComponent);
            }
        }

        ViewGroup container = createContainer(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The counter marks only the final graphable row as last. Plain rows are never marked,
        // even though they follow it.
        int i = 0;
        for (TestComponent testComponent : graphable) {
            TestResultDetailItemGraphableComponent itemGraphableComponent = new TestResultDetailItemGraphableComponent(context);
            itemGraphableComponent.setComponent(testComponent);
            i++;
            if (i == graphable.size()) {
                itemGraphableComponent.markAsLast();
            }
            container.addView(itemGraphableComponent, params);
        }
        for (TestComponent testComponent : nongraphable) {
            TestResultDetailItemPlainComponent itemPlainComponent = new TestResultDetailItemPlainComponent(context);
            itemPlainComponent.setComponent(testComponent);
            container.addView(itemPlainComponent, params);
        }

        // Zero radius with compat padding and corner-overlap prevention gives a flat,
        // square-cornered card wrapping the container at full width.
        CardView cardView = new CardView(context);
        cardView.setRadius(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_results_row_title);
    }

    @Override
    public boolean shouldDisplay() {
        return ((ArrayList) item).size() > 0;
    }
}
