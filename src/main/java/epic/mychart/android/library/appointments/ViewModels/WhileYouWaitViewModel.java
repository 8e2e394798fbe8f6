/*
 * Builds the while-you-wait section: a header plus an ordered list with one entry per item type in
 * the appointment's display configuration. An entry carries a view model only when its type should
 * show for the appointment; otherwise it holds null, so each list position stays tied to a type.
 * The nested holder rebuilds the list when the configuration object changes and updates entries in
 * place when it is the same object. Item view models get this object as their listener, and their
 * feature selections pass through it to the outer listener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model for the while you wait section.
 */
public class WhileYouWaitViewModel implements AppointmentViewModel, FdiLinksViewModel.FdiLinkListener {
    public final WhileYouWaitItemsHolder itemsHolder = new WhileYouWaitItemsHolder();
    public final PEChangeObservable sectionHeader = new PEChangeObservable<SectionHeaderViewModel>(null);

    public WhileYouWaitViewModel() {
        // Links the holder back to this object, so the item view models it creates get this object
        // as their listener.
        WhileYouWaitItemsHolder.setOwner(itemsHolder, this);
    }

    /**
     * Returns true as soon as any configured item type would display, and false when no type would
     * or none is configured. A new cell view model is built for each type checked.
     */
    public static boolean shouldDisplay(AppointmentHolder data) {
        AppointmentDisplayConfiguration displayConfig =
                AppointmentDisplayConfiguration.displayConfigurationForAppointment(data.appointment);

        for (WhileYouWaitItemType itemType : displayConfig.getOrderedWhileYouWaitItems()) {
            if (itemType.shouldDisplayItem(new AppointmentCellViewModel(data.appointment))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setListener(Object listener) {
        // Objects of any other type, null included, are ignored and the current listener stays.
        if (listener instanceof WhileYouWaitListener) {
            this.listener = (WhileYouWaitListener)listener;
        }
    }

    private WhileYouWaitListener listener;

    @Override
    public void onFeatureSelected(CustomFeature feature, List searchParams) {
        if (listener != null) {
            listener.onFeatureSelected(feature, searchParams);
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentHolder data) {
        // When nothing would display, the header and items from an earlier event are left as they
        // were.
        if (!shouldDisplay(data)) return;

        sectionHeader.setValue(new SectionHeaderViewModel(new DisplayText.LambdaText(
                new DisplayText.LambdaText.TextProvider() {
                    @Override
                    public String getText(Context context) {
                        return context.getString(R.string.wp_future_appointment_while_you_wait_header_title);
                    }
                })
        ));

        // The configuration is looked up again, the same way shouldDisplay looks it up.
        AppointmentDisplayConfiguration displayConfig =
                AppointmentDisplayConfiguration.displayConfigurationForAppointment(data.appointment);
        AppointmentCellViewModel appt = new AppointmentCellViewModel(data.appointment);

        WhileYouWaitItemsHolder.update(itemsHolder, displayConfig, appt);
    }

    public static class WhileYouWaitItemsHolder {
        public final PEListObservable items = new PEListObservable<WhileYouWaitItemEntry>(new ArrayList<WhileYouWaitItemEntry>());

        private WhileYouWaitViewModel owner;

        static void setOwner(WhileYouWaitItemsHolder holder, WhileYouWaitViewModel owner) {
            holder.owner = owner;
        }

        static void update(WhileYouWaitItemsHolder holder,
                           AppointmentDisplayConfiguration displayConfig, AppointmentCellViewModel appt) {
            holder.updateItems(displayConfig, appt);
        }

        private AppointmentDisplayConfiguration displayConfiguration;
        private void updateItems(AppointmentDisplayConfiguration displayConfig,
                                 AppointmentCellViewModel appt) {
            // The comparison is by reference. A new configuration object takes the rebuild path
            // even if its content is equal.
            if (displayConfiguration == displayConfig) {
                // If the types of items haven't changed, we need to update all the items in place
                // in case they changed.
                refreshItems(displayConfig.getOrderedWhileYouWaitItems(), appt);
            } else {
                displayConfiguration = displayConfig;
                List<WhileYouWaitItemEntry> items = new ArrayList<>();
                for (WhileYouWaitItemType itemType : displayConfig.getOrderedWhileYouWaitItems()) {
                    WhileYouWaitItemViewModel itemViewModel;
                    try {
                        // Each type is created by reflection through its no-argument constructor.
                        // A failure throws an Error rather than skipping the item.
                        itemViewModel = itemType.getItemViewModelClass().newInstance();
                    } catch (Exception ex) {
                        throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                    }

                    // A hidden type still gets an entry, with a null view model, so its slot
                    // exists for refreshItems to fill later.
                    if (itemType.shouldDisplayItem(appt)) {
                        itemViewModel.setListener(owner);
                        itemViewModel.update(appt);
                        items.add(new WhileYouWaitItemEntry(itemType, itemViewModel));
                    } else {
                        items.add(new WhileYouWaitItemEntry(itemType, null));
                    }
                }

                // The observable list is replaced in one call, after every entry is built.
                this.items.setItems(items);
            }
        }


        /**
         * Walks the existing entries by position and skips those whose type is no longer in the
         * given list. A type that has become visible gets a new view model, a visible one is
         * updated in place, and one that has become hidden is replaced by a null entry.
         */
        private void refreshItems(List types,
                                  AppointmentCellViewModel appt) {
            for (int i = 0; i < this.items.size(); i++) {
                WhileYouWaitItemEntry e = (WhileYouWaitItemEntry)this.items.get(i);
                if (e == null) continue;

                WhileYouWaitItemType type = e.itemType;
                WhileYouWaitItemViewModel vm = e.itemViewModel;

                if (!types.contains(type)) continue;

                if (type.shouldDisplayItem(appt)) {
                    if (vm == null) {
                        WhileYouWaitItemViewModel itemViewModel = null;
                        try {
                            itemViewModel = type.getItemViewModelClass().newInstance();
                        } catch (Exception ex) {
                            // Each item view model is responsible to provide a default no-parameter constructor
                            throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                        }

                        itemViewModel.setListener(owner);
                        itemViewModel.update(appt);
                        // Swaps only the entry at this index; the rest of the list stays as it is.
                        this.items.replace(i, new WhileYouWaitItemEntry(type, itemViewModel));
                    } else {
                        vm.update(appt);
                    }
                } else {
                    this.items.replace(i, new WhileYouWaitItemEntry(type, null));
                }
            }
        }

        /**
         * Pairs an item type with its view model, which is null while that type is hidden for the
         * appointment.
         */
        public static class WhileYouWaitItemEntry {
            public final WhileYouWaitItemType itemType;
            public final WhileYouWaitItemViewModel itemViewModel;

            private WhileYouWaitItemEntry(WhileYouWaitItemType itemType, WhileYouWaitItemViewModel itemViewModel) {
                this.itemType = itemType;
                this.itemViewModel = itemViewModel;
            }
        }
    }

    public interface WhileYouWaitListener {
        /**
         * Called when a feature is selected
         */
        void onFeatureSelected(CustomFeature feature, List searchParams);
    }
}
