/*
 * Holds a footer spacer's height in an observable for binding; the observable is created with 0
 * and then set to the constructor's height.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

/**
 * View model to represent a spacer for footers.
 */
public class FooterSpacerItemViewModel implements ItemViewModel
{
    public PEChangeObservable<Integer> heightObservable;

    public FooterSpacerItemViewModel(int height)
    {
        this.heightObservable = new PEChangeObservable<>(0);
        this.heightObservable.setValue(height);
    }
}
