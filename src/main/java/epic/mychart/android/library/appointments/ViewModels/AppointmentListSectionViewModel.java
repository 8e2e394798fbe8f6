package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * For building sections in an appointment list (this includes future appointments).
 */
public abstract class AppointmentListSectionViewModel
{
    /**
     * A header for the section; may be null.
     */
    public final PEChangeObservable<SectionHeaderViewModel> headerObservable = new PEChangeObservable<>(null);

    /**
     * A list of item view models.
     */
    public final PEListObservable<Object> itemsObservable = new PEListObservable<>(new ArrayList<>());

    /**
     * Allows an appointment list to specify whether or not an appointment section is visible.
     *
     * @return True by default. Override to hide an appointment list section.
     */
    public boolean isSectionVisible() {
        return true;
    }

    /**
     * @return True if the section is visible and has items.
     */
    public boolean hasVisibleItems()
    {
        // A hidden section counts as empty even when it holds items.
        return isSectionVisible() && itemsObservable.size() > 0;
    }

    /**
     * @return True if the section has a header whose title is set.
     */
    public boolean hasHeader()
    {
        SectionHeaderViewModel header = headerObservable.getValue();
        if (header == null)
        {
            return false;
        }
        // A header object whose title is null still counts as no header.
        return header.getTitleObservable().getValue() != null;
    }

    /**
     * Overrides must call super so the shared item list is always emptied.
     */
    @CallSuper
    public void clearItems()
    {
        itemsObservable.clear();
    }

    /**
     * Sets the listener for this section.
     *
     * @param listener The controlling listener.
     */
    @CallSuper
    public void setListener(@Nullable CallbackTarget listener) {}

    @CallSuper
    public void reset()
    {
        itemsObservable.clear();
    }

    /**
     * A section that is refreshed from several lists.
     **/
    public static abstract class ListViewModel extends AppointmentListSectionViewModel
    {
        public abstract void refresh(
                List list,
                List epicOpenList,
                List editPrearrivalList,
                List closedList,
                List redirectsList);
    }

    /**
     * A section with regular and flagged refreshes.
     **/
    public static abstract class FlaggedListViewModel extends AppointmentListSectionViewModel
    {
        public abstract void refresh(List list, boolean isPartial, List redirects);

        public abstract void refreshFlagged(List list, boolean isPartial, List redirects);
    }
}
