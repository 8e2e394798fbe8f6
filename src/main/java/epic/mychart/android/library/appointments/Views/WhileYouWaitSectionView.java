package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.WhileYouWaitViewModel;
import epic.mychart.android.library.appointments.ViewModels.WhileYouWaitViewModel.WhileYouWaitItemsHolder.WhileYouWaitItemEntry;
import epic.mychart.android.library.customobjects.CustomText;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.List;

/**
 * The while-you-wait section: a header and one item view per displayed item, in the configured
 * order. Each item view is made from its item type's view class. It binds only to a
 * WhileYouWaitViewModel.
 */
public class WhileYouWaitSectionView extends FrameLayout implements BannerBindableView {
    private TextView headerView;
    private LinearLayout itemsContainer;

    @Keep
    public WhileYouWaitSectionView(Context context) {
        super(context);
        initView();
    }

    public WhileYouWaitSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.wp_while_you_wait_section_view, this);
        headerView = findViewById(R.id.wp_while_you_wait_section_header);
        itemsContainer = findViewById(R.id.wp_while_you_wait_section_items);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (!(viewModel instanceof WhileYouWaitViewModel)) {
            return;
        }
        WhileYouWaitViewModel vm = (WhileYouWaitViewModel) viewModel;
        PEBindingManager.unbindAll(this);

        vm.sectionHeader.bindAndFire(this, new IPEChangeEventListener<WhileYouWaitSectionView, SectionHeaderViewModel>() {
            @Override
            public void onChangeEvent(WhileYouWaitSectionView source, SectionHeaderViewModel oldValue, SectionHeaderViewModel newValue) {
                CustomText title = newValue == null ? null : newValue.getTitleObservable().getValue();
                source.headerView.setText(title == null ? null : title.getText(source.getContext()));
            }
        });

        // Any change to the items rebuilds the item views from the new list.
        vm.itemsHolder.items.bindAndFire(this, new IPEListEventListener() {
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

    private void showItems(List entries) {
        itemsContainer.removeAllViews();
        for (Object item : entries) {
            WhileYouWaitItemEntry entry = (WhileYouWaitItemEntry) item;
            // A null view model marks an item that is not displayed.
            if (entry == null || entry.itemViewModel == null) {
                continue;
            }
            View itemView;
            try {
                itemView = (View) entry.itemType.getItemViewClass().getDeclaredConstructor(Context.class).newInstance(getContext());
            } catch (Exception ex) {
                throw new Error("Each WhileYouWaitItemView should implement a constructor with a Context parameter", ex);
            }
            ((WhileYouWaitItemView) itemView).setViewModel(entry.itemViewModel);
            itemsContainer.addView(itemView);
        }
    }
}
