package epic.mychart.android.library.appointments.ViewModels;

/** A VM that requests an action on another VM. */
public class ActionSourceViewModel implements ItemViewModel {
    public interface Callback {
        /** Called when the fired action should cause an action on the given VM */
        void onActionRequested(ActionSourceViewModel source);
    }

    private Callback callback;

    public ActionSourceViewModel(Callback callback) {
        this.callback = callback;
    }
    
    /**
     * The constructor's callback must be non-null. It receives this instance as the source.
     */
    public void notifyCallback() {
        callback.onActionRequested(this);
    }
}
