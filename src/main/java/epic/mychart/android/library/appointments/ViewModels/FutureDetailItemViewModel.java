/*
 * Base for future-appointment detail sections. It holds header text, body text, a button model and
 * a display State as observables. Two private flags, actionComplete and loading, decide which
 * State the transition methods publish. startLoading and finishLoading bracket work: finishLoading
 * restores ACTION_COMPLETE if markActionComplete ran since the last reset or showButton, otherwise
 * DISPLAYING_BUTTON. showButton stays in LOADING while loading is set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.CustomText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

 public abstract class FutureDetailItemViewModel {
    private final PEChangeObservable<CustomText> headerText = new PEChangeObservable<>(null);
    private final PEChangeObservable<CustomText> bodyText = new PEChangeObservable<>(null);
     private final PEChangeObservable<ActionViewModel> buttonModel = new PEChangeObservable<>(null);
     private final PEChangeObservable<State> state = new PEChangeObservable<>(State.DISPLAYING_BUTTON);
     /**
      * Set by markActionComplete and cleared by reset and showButton. finishLoading reads it.
      */
     private boolean actionComplete = false;
     private boolean loading = false;

    public void reset() {
        // Clears text and actionComplete and shows LOADING. It leaves the button model and the
        // loading flag unchanged.
        setHeaderText(null);
        setBodyText(null);
        setState(State.LOADING);
        actionComplete = false;
    }
    public enum State {
        DISPLAYING_BUTTON,
        LOADING,
        ACTION_COMPLETE
    }

    public void setState(State state) {
        this.state.setValue(state);
    }

    public void setBodyText(CustomText bodyText) {
        this.bodyText.setValue(bodyText);
    }

    public void setButtonModel(ActionViewModel buttonModel) {
        this.buttonModel.setValue(buttonModel);
    }

    public PEChangeObservable getButtonModel(){
        return buttonModel;
    }

    public void setHeaderText(CustomText headerText) {
        this.headerText.setValue(headerText);
    }

    public PEChangeObservable getBodyText() {
        return bodyText;
    }

    public PEChangeObservable getHeaderText() {
        return headerText;
    }

    public PEChangeObservable getState() {
        return state;
    }

    public void markActionComplete() {
         setState(State.ACTION_COMPLETE);
         actionComplete = true;
    }

    public void showButton() {
         // While loading, the button stays behind the LOADING state until finishLoading runs.
         setState(loading ? State.LOADING : State.DISPLAYING_BUTTON);
        actionComplete = false;
    }

    public void startLoading() {
         setState(State.LOADING);
        loading = true;
    }

    public void finishLoading() {
        setState(actionComplete ? State.ACTION_COMPLETE : State.DISPLAYING_BUTTON);
        loading = false;
    }
}
