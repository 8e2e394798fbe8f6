package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.ViewModels.AppointmentListItemType;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.FooterSpacerItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.PastAppointmentsViewModel;
import epic.mychart.android.library.appointments.ViewModels.PlaceholderViewModel;
import epic.mychart.android.library.appointments.Views.AppointmentListItemView;
import epic.mychart.android.library.customadapters.StickyHeaderSectionAdapter.SectionAdapter;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

import java.util.ArrayList;

/**
 * A class representing an adapter for showing recycler view sections of
 * different appointment list item types.
 */
public class AppointmentListAdapter extends SectionAdapter {

    /**
     * Create a new appointment list recycler view adapter.
     * @param context The context to use with the list adapter
     */
    public AppointmentListAdapter(Context context) {
        // The context is passed to SectionAdapter unchanged; this adapter keeps no state of its
        // own.
        super(context);
    }

    /**
     * A class representing a view holder for an appointment list item.
     */
    public static class AppointmentListItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Create a new appointment list item view holder.
         * @param itemView The view to set as the appointment list view holder item view
         */
        AppointmentListItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * An adapter section backed by an appointment list section view model.
     */
    public static class AppointmentListSection extends Section {
        /**
         * The view model providing the header and the items of this section.
         */
        protected AppointmentListSectionViewModel viewModel;

        /**
         * Starts with an empty item list, so the section shows no rows until setViewModel replaces
         * the items.
         */
        public AppointmentListSection() {
            this(new PEListObservable(new ArrayList<>()));
        }

        /**
         * Instantiate an appointment list section.
         * @param listObservable The list observable to set as the data list
         */
        public AppointmentListSection(PEListObservable listObservable) {
            super(listObservable);
        }

        /**
         * Set the view model for this appointment list section.
         * @param viewModel The view model to set
         */
        public void setViewModel(AppointmentListSectionViewModel viewModel) {
            // The view model must not be null, because its items and header are read right away.
            this.viewModel = viewModel;
            setItems(viewModel.items);

            // A header change makes the whole section redraw. Each call adds a listener to the
            // header of the view model passed in, and listeners on an earlier view model's header
            // are not removed here.
            this.viewModel.header.bindTo(this, new IPEChangeEventListener() {
                @Override
                public void onChangeEvent(Object sender, Object oldValue, Object newValue) {
                    handleChange((AppointmentListSection) sender, (SectionHeaderViewModel) oldValue,
                            (SectionHeaderViewModel) newValue);
                }

                public void handleChange(AppointmentListSection sender, SectionHeaderViewModel oldValue,
                                         SectionHeaderViewModel newValue) {
                    sender.notifyChanged();
                }
            });
        }

        /**
         * Get the view type for header item view.
         * @return AppointmentListItemType.SECTION_HEADER
         */
        @Override
        public int getHeaderViewType() {
            // The header type shares its number range with the item types, so onCreateViewHolder
            // can map it back through AppointmentListItemType.get.
            return AppointmentListItemType.SECTION_HEADER.intValue();
        }

        /**
         * Show the section header of an AppointmentListSection in the given view.
         * @param rootView The view to use as the header
         */
        @Override
        public void bindStickyHeaderView(View rootView) {
            // Views of other types are ignored, so the sticky header keeps whatever it showed
            // before.
            if (!(rootView instanceof SectionHeaderView)) {
                return;
            }

            SectionHeaderView headerView = (SectionHeaderView) rootView;

            // Bind the header view
            bindHeaderViewModel(headerView);
        }

        /**
         * Before a view model is set, or while the header value is null, the view is left
         * unchanged, so a recycled view keeps its old header.
         */
        private void bindHeaderViewModel(SectionHeaderView view) {
            if (viewModel == null) {
                return;
            }

            SectionHeaderViewModel headerViewModel = (SectionHeaderViewModel) viewModel.header.getValue();
            if (headerViewModel != null) {
                view.setViewModel(headerViewModel);
            }
        }

        /**
         * Bind the section header to a header view holder.
         * @param holder The view holder whose item view shows the header
         */
        @Override
        public void bindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            View itemView = holder.itemView;
            if (!(itemView instanceof SectionHeaderView)) {
                return;
            }

            bindHeaderViewModel((SectionHeaderView) itemView);
        }

        /**
         * Get the row view type for the item at the given adapter position.
         * @param position The position of the item to get the view type for
         * @param viewModel The view model of the item at the given position
         * @return The row View type
         */
        @Override
        public int getViewTypeForItem(int position, Object viewModel) {
            // Every item in this section is expected to be an ItemViewModel; any other object
            // fails the cast.
            return getRowViewType(position, (ItemViewModel) viewModel);
        }

        /**
         * Get the view type for the item at the given adapter position. This view type
         * will always correspond to the values in the AppointmentListItemType enum.
         * @param position The position of the item to get the view type for
         * @param viewModel The view model of the item at the given position
         * @return The cell view type
         */
        public int getRowViewType(int position, ItemViewModel viewModel) {
            // An item with no matching AppointmentListItemType throws an Error, not an Exception.
            // It crashes the list rather than falling into ordinary catch blocks.
            AppointmentListItemType viewType = AppointmentListItemType.typeForItemViewModel(viewModel);
            if (viewType == null) {
                throw new Error("Unexpected AppointmentListItemViewModel type in getRowViewType in AppointmentListAdapterSection");
            }

            // This number has to round-trip through AppointmentListItemType.get in
            // onCreateViewHolder, or the row gets a blank placeholder view.
            return viewType.intValue();
        }

        /**
         * Bind a datum to an adapter cell.
         * @param holder The view holder to bind the datum to
         * @param position The position of the item to bind the datum to
         * @param viewModel The view model to bind
         */
        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, Object viewModel) {
            bindRowViewModel(holder, position, (ItemViewModel) viewModel);
        }

        /**
         * Bind the data from an appointment list item at the given position
         * to an appointment list item view.
         * @param holder A row view holder to display the item
         * @param position The position of the item to display
         * @param itemViewModel The item view model to display
         */
        public void bindRowViewModel(RecyclerView.ViewHolder holder, int position, ItemViewModel itemViewModel) {
            // A blank fallback view from onCreateViewHolder lands in this branch, so a bad view
            // type only logs here instead of crashing.
            View itemView = holder.itemView;
            if (itemView instanceof AppointmentListItemView) {
                ((AppointmentListItemView) itemView).setViewModel(itemViewModel);
            } else {
                Log.e("MyChartError", "AppointmentListAdapter - invalid view holder item view");
            }
        }

        /**
         * Indicate whether this section shows a header.
         * @return True if the section has a header and false otherwise
         */
        @Override
        public boolean hasHeader() {
            // With no view model yet, the section has no header row and shows only its items.
            if (viewModel == null) {
                return false;
            }

            // The header appears only when it is both visible and enabled; either flag alone hides
            // it.
            return viewModel.isHeaderVisible() && viewModel.isHeaderEnabled();
        }
    }

    /**
     * An AppointmentListSection that notifies a past appointments view model
     * when a placeholder item is bound.
     */
    public static class AppointmentRowSection extends AppointmentListSection {
        /**
         * Bind a datum to an adapter cell.
         * @param holder The view holder to bind the datum to
         * @param position The position of the item to bind the datum to
         * @param viewModel The view model to bind
         */
        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int position, Object viewModel) {
            bindRowViewModel(holder, position, (ItemViewModel) viewModel);
        }

        @Override
        public void bindRowViewModel(RecyclerView.ViewHolder holder, int position, ItemViewModel itemViewModel) {
            // The row is bound before the view model is told, so the placeholder view already
            // shows its item when onSeeAllClicked runs.
            super.bindRowViewModel(holder, position, itemViewModel);
            // When a placeholder item is bound at any position but the first,
            // tell the associated past appointments view model.
            if (itemViewModel instanceof PlaceholderViewModel
                    && position != 0
                    && viewModel instanceof PastAppointmentsViewModel) {
                ((PastAppointmentsViewModel) viewModel).onSeeAllClicked();
            }
        }
    }

    /**
     * Section that displays a spacer item at the end of a recycler view.
     */
    public static class FooterSpacerSection extends Section {

        /**
         * The 0 is only the starting height; the constructor sets the real height before the item
         * is added.
         */
        private final FooterSpacerItemViewModel viewModel = new FooterSpacerItemViewModel(0);

        /**
         * Create a new footer spacer section with the given spacer height.
         *
         * @param spacerHeight The initial height of the footer spacer
         */
        public FooterSpacerSection(int spacerHeight) {
            // The empty list given to the superclass is replaced by setItems below. The section
            // always holds exactly one item, the spacer.
            super(new PEListObservable<>(new ArrayList<>()));

            viewModel.spacerHeight.setValue(spacerHeight);
            setItems(new PEListObservable<>(new ArrayList<FooterSpacerItemViewModel>() {
                {
                    add(viewModel);
                }
            }));
        }

        /**
         * Sets a new height for the footer spacer item.
         * @param spacerHeight The new height of the footer spacer
         */
        public void setSpacerHeight(int spacerHeight) {
            // Only the spacer's observable height changes; the item list stays the same single
            // entry.
            viewModel.spacerHeight.setValue(spacerHeight);
        }

        /**
         * Get the cell view type for the item at the given adapter position for the section.
         *
         * @param position  The position of the item to get the cell view type for, relative
         *                  to the section and not the entire adapter
         * @param itemViewModel The view model of the item at the given position
         * @return The cell view type for the item at the given adapter position
         */
        public int getItemViewType(int position, ItemViewModel itemViewModel) {
            // Every position maps to the footer spacer type, since the section holds nothing else.
            return AppointmentListItemType.FOOTER_SPACER.intValue();
        }

        /**
         * Bind the datum of a given view model type to the corresponding adapter cell.
         *
         * @param holder    The view holder to bind the datum to
         * @param position  The position of the item to bind the datum to, relative
         *                  to the section and not the entire adapter
         * @param itemViewModel The view model to bind
         */
        public void bindItemView(RecyclerView.ViewHolder holder, int position, ItemViewModel itemViewModel) {
            // Unlike the appointment sections, a view of the wrong type is skipped here without
            // logging.
            View itemView = holder.itemView;
            if (itemView instanceof AppointmentListItemView) {
                ((AppointmentListItemView) itemView).setViewModel(itemViewModel);
            }
        }

        /**
         * Indicate whether this section shows a header.
         *
         * @return Always false, the footer spacer has no header
         */
        @Override
        public boolean hasHeader() {
            return false;
        }

        @Override
        public int getViewTypeForItem(int localAdapterPosition, Object item) {
            return getItemViewType(localAdapterPosition, (ItemViewModel) item);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, int localAdapterPosition, Object item) {
            bindItemView(holder, localAdapterPosition, (ItemViewModel) item);
        }
    }

    /**
     * Create a view holder whose item view is instantiated from the view class of the given item type.
     * @param parent The parent view group
     * @param viewType A view type corresponding to a value of AppointmentListItemType
     * @return A view holder for the given view type
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type gets an empty View instead of an exception, so the list still lays
        // out and the row stays blank.
        AppointmentListItemType appointmentListItemType = AppointmentListItemType.get(viewType);
        if (appointmentListItemType == null) {
            Log.e("MyChartError", "AppointmentListAdapter - invalid view type");
            return new AppointmentListItemViewHolder(new View(parent.getContext()));
        }

        Class viewClass = appointmentListItemType.getViewClass();
        try {
            // Item views are created by reflection. Each view class must be a View with a
            // constructor that takes one Context argument, or the catch below supplies a blank
            // view.
            View view = (View) viewClass.getDeclaredConstructor(Context.class).newInstance(parent.getContext());
            // Views built in code carry no layout params; these make each row span the full list
            // width and wrap its content height.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AppointmentListItemViewHolder(view);
        } catch (Exception e) {
            Log.e("MyChartError", "AppointmentListAdapter - classes that implement IAppointmentListItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
            return new AppointmentListItemViewHolder(new View(parent.getContext()));
        }
    }

    @Override
    protected View createStickyHeaderView(Context context) {
        // The sticky header is always a SectionHeaderView, which matches the type checks in
        // bindStickyHeaderView and updateStickyHeaderView.
        return new SectionHeaderView(context);
    }

    @Override
    protected void updateStickyHeaderView(int position, View rootView) {
        // Only SectionHeaderView instances are reset; any other view is left as it is.
        if (rootView instanceof SectionHeaderView) {
            ((SectionHeaderView) rootView).reset();
        }
    }
}
