/*
 * Stacks three optional sections of an appointment card, all found in one inflated layout: a time
 * view, a wait-list detail and a video-visit participants detail. setViewModel accepts only a
 * time-and-wait-list view model and binds each section to one of its properties. Each binding
 * hides its section when the value is missing. Otherwise it shows the section and passes the value
 * down to that child's own setViewModel. The container background comes from the current theme
 * when there is one.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.TimeAndWaitListViewModel;
import epic.mychart.android.library.appointments.ViewModels.VideoVisitViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListItemViewModel;

public class TimeAndWaitListView extends FrameLayout implements BannerBindableView {
    private TimeView timeView;

    private WaitListDetailView waitListView;

    private VideoVisitParticipantsDetailView participantsView;

    @Keep
    public TimeAndWaitListView(Context context) {
        super(context);
        initView();
    }

    public TimeAndWaitListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TimeAndWaitListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The layout is inflated straight into this frame, so the three children are looked up on
        // this view.
        View.inflate(getContext(), R.layout.wp_time_and_wait_list_action_container, this);
        timeView = findViewById(R.id.wp_time_view);
        waitListView = findViewById(R.id.wp_wait_list_detail_view);
        participantsView = findViewById(R.id.wp_vv_participants_detail_view);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the frame keeps its default background.
        if (theme != null) {
            this.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // A view model of any other type leaves the sections and their current bindings unchanged.
        if (!(viewModel instanceof TimeAndWaitListViewModel)) {
            return;
        }

        TimeAndWaitListViewModel vm = (TimeAndWaitListViewModel) viewModel;
        // Bindings from a previous view model are cleared so that only the new model's properties
        // drive the three sections.
        PEBindingManager.unbindAll(this);
        vm.alertItem.bindTo(this, new IPEChangeEventListener<TimeAndWaitListView, AppointmentActionsViewModel>() {
            @Override
            public void onChangeEvent(TimeAndWaitListView source, AppointmentActionsViewModel oldValue, AppointmentActionsViewModel newValue) {
                updateTimeView(source, oldValue, newValue);
            }

            private void updateTimeView(TimeAndWaitListView source, AppointmentActionsViewModel oldValue, AppointmentActionsViewModel newValue) {
                // A null alert item collapses the time view with GONE, so it takes no space in the
                // stack. Otherwise the child is made visible again and rebound, because a reused
                // view may have hidden it before.
                if (newValue == null) {
                    source.timeView.setVisibility(GONE);
                } else {
                    source.timeView.setVisibility(VISIBLE);
                    source.timeView.setViewModel(newValue);
                }
            }
        });

        vm.waitListItem.bindTo(this, new IPEChangeEventListener<TimeAndWaitListView, WaitListItemViewModel>() {
            @Override
            public void onChangeEvent(TimeAndWaitListView source, WaitListItemViewModel oldValue, WaitListItemViewModel newValue) {
                updateWaitList(source, oldValue, newValue);
            }

            private void updateWaitList(TimeAndWaitListView source, WaitListItemViewModel oldValue, WaitListItemViewModel newValue) {
                // Same pattern for the wait list: a null item collapses it, and a present one is
                // shown and passed to the child view.
                if (newValue == null) {
                    source.waitListView.setVisibility(GONE);
                } else {
                    source.waitListView.setVisibility(VISIBLE);
                    source.waitListView.setViewModel(newValue);
                }
            }
        });

        vm.participantsItem.bindTo(this, new IPEChangeEventListener<TimeAndWaitListView, VideoVisitViewModel>() {
            @Override
            public void onChangeEvent(TimeAndWaitListView source, VideoVisitViewModel oldValue, VideoVisitViewModel newValue) {
                updateParticipants(source, oldValue, newValue);
            }

            private void updateParticipants(TimeAndWaitListView source, VideoVisitViewModel oldValue, VideoVisitViewModel newValue) {
                // The participants section needs both a value and at least one visible
                // participant; a video visit with none keeps the section collapsed rather than
                // showing it empty.
                if (newValue == null || !newValue.hasVisibleParticipants()) {
                    source.participantsView.setVisibility(GONE);
                } else {
                    source.participantsView.setVisibility(VISIBLE);
                    source.participantsView.setViewModel(newValue);
                }
            }
        });
    }
}
