package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.customobjects.CustomText;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.List;

/**
 * A section of the appointment details made of a header and one item view per displayed item, in
 * the configured order (the get-ready and while-you-wait sections). Each item view is made from
 * its item type's view class; the subclass hands it the item's view model.
 */
abstract class ItemsSectionView extends FrameLayout implements BannerBindableView {
    private final TextView headerView;
    private final LinearLayout itemsContainer;

    ItemsSectionView(Context context, AttributeSet attrs, int layout, int headerId, int itemsId) {
        super(context, attrs);
        View.inflate(getContext(), layout, this);
        headerView = findViewById(headerId);
        itemsContainer = findViewById(itemsId);
    }

    /** Shows the header's title, and rebuilds the item views from the new list on any change to the items. */
    void bind(PEChangeObservable<SectionHeaderViewModel> header, PEListObservable items) {
        PEBindingManager.unbindAll(this);

        header.bindAndFire(this, new IPEChangeEventListener<ItemsSectionView, SectionHeaderViewModel>() {
            @Override
            public void onChangeEvent(ItemsSectionView source, SectionHeaderViewModel oldValue, SectionHeaderViewModel newValue) {
                CustomText title = newValue == null ? null : newValue.getTitleObservable().getValue();
                source.headerView.setText(title == null ? null : title.getText(source.getContext()));
            }
        });

        items.bindAndFire(this, new IPEListEventListener() {
            @Override
            public void onReset(Object owner, List originalList, List newList) {
                showItems(newList);
            }

            @Override
            public void onReplaced(Object owner, List originalList, List newList, PEIndexRange oldRange, PEIndexRange newRange) {
                showItems(newList);
            }

            @Override
            public void onRemoved(Object owner, List originalList, List newList, PEIndexRange removedRange) {
                showItems(newList);
            }

            @Override
            public void onInserted(Object owner, List originalList, List newList, PEIndexRange insertedRange) {
                showItems(newList);
            }
        });
    }

    /** The item view for an entry of the list, or null for an item that is not displayed. */
    abstract View createItemView(Object entry);

    /** A new item view of the given class, through its Context-only constructor. */
    View newItemView(Class<?> itemViewClass, String itemViewName) {
        try {
            return (View) itemViewClass.getDeclaredConstructor(Context.class).newInstance(getContext());
        } catch (Exception ex) {
            throw new Error("Each " + itemViewName + " should implement a constructor with a Context parameter", ex);
        }
    }

    private void showItems(List entries) {
        itemsContainer.removeAllViews();
        for (Object entry : entries) {
            View itemView = createItemView(entry);
            if (itemView != null) {
                itemsContainer.addView(itemView);
            }
        }
    }
}
