/*
 * Binds a VideoVisitViewModel into the shared detail item layout and forwards taps to its
 * onParticipantsClick.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.VideoVisitViewModel;

/**
 * The video visit participants detail: header, the invited guests and the button to see or invite participants.
 */
public class VideoVisitParticipantsDetailView extends FutureDetailItemView {
    /**
     * Null until setViewModel is called; until then, taps are ignored.
     */
    private VideoVisitViewModel itemViewModel;

    @Keep
    public VideoVisitParticipantsDetailView(Context context) {
        super(context);
    }

    public VideoVisitParticipantsDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemClicked() {
        if (itemViewModel != null) {
            itemViewModel.onParticipantsClick();
        }
    }

    /**
     * Stores the model as the tap target, then binds its content through the base class.
     */
    public void setViewModel(VideoVisitViewModel viewModel) {
        this.itemViewModel = viewModel;
        bindItem(viewModel);
    }
}
