package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;

/**
 * A detail-section view of the future appointment screen. FutureAppointmentFragment creates it by
 * reflection through its Context-only constructor and hands it the section's view model.
 */
public interface BannerBindableView {
    void setViewModel(AppointmentViewModel viewModel);
}
