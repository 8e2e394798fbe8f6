/*
 * Lists the sections of the appointment list in display order and names the view-model class that
 * builds each section. Declaration order is the display order. orderedSections returns the
 * constants as declared and index reports a section's position in that list, so moving a constant
 * changes both.
 */
package epic.mychart.android.library.appointments.ViewModels;

import java.util.Arrays;
import java.util.List;

public enum AppointmentListSectionType {
    JUST_SCHEDULED_BANNER {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return JustScheduledViewModel.class;
        }
    },
    PVG {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return VisitGuideSectionViewModel.class;
        }
    },
    APPOINTMENT_REQUESTS {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return AppointmentRequestsViewModel.class;
        }
    },
    OFFERS {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return WaitListViewModel.class;
        }
    },
    INPROGRESS {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return AppointmentListViewModel.class;
        }
    },
    UPCOMING {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return UpcomingAppointmentsViewModel.class;
        }
    },
    FUTURE {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return FutureAppointmentsViewModel.class;
        }
    },
    PAST {
        @Override
        public Class<? extends AppointmentListSectionViewModel> getViewModelClass() {
            return PastAppointmentsViewModel.class;
        }
    };

    /**
     * Builds a new fixed-size list over a fresh values() array on each call. Setting or sorting
     * its elements leaves the enum untouched, but add or remove throws
     * UnsupportedOperationException.
     */
    public static List<AppointmentListSectionType> orderedSections() {
        return Arrays.asList(AppointmentListSectionType.values());
    }

    /**
     * Rebuilds the list and searches it linearly on each call. The result equals ordinal(): for
     * example 0 for JUST_SCHEDULED_BANNER and 7 for PAST.
     */
    public final int index() {
        return orderedSections().indexOf(this);
    }

    public abstract Class<? extends AppointmentListSectionViewModel> getViewModelClass();
}
