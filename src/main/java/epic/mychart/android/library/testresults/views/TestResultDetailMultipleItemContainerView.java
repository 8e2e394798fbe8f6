/*
 * A card with square corners whose only child is a vertical LinearLayout. addItemView appends each
 * view to that layout at full width, so rows stack in the order they are added.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

/**
 * A card that stacks several detail rows.
 */
public class TestResultDetailMultipleItemContainerView extends CardView {

    private final LinearLayout itemContainer;

    public TestResultDetailMultipleItemContainerView(Context context) {
        super(context);
        setRadius(0);
        // Compat padding reserves room for the card's shadow, and corner-overlap prevention keeps
        // content inside the card's edges.
        setUseCompatPadding(true);
        setPreventCornerOverlap(true);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        addView(itemContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void addItemView(View itemView) {
        itemContainer.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
