/*
 * Chooses, for each appointment, which sections and items the future-appointment details screen
 * shows and in what order. displayConfigurationForAppointment picks one of six constants from the
 * appointment's flags. Each constant supplies three ordered lists: the top-level detail sections,
 * the items inside the get-ready section, and the items inside the while-you-wait section. Every
 * list method builds a new ArrayList on each call, so a caller may filter or reorder the returned
 * list without changing what later calls return.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/***
 * This class describes the configuration of the future appointments details.
 */
public enum AppointmentDisplayConfiguration {

    /**
     * Default layout for appointments matching none of the other categories. It has the longest
     * section and get-ready lists. It is the only constant that shows the while-you-wait section
     * or lists hardware test, video-visit queue time or any while-you-wait item.
     */
    REGULAR {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            // The double-brace initializer creates an anonymous ArrayList subclass filled in
            // listing order. The list order is the on-screen order, so moving one of these lines
            // moves that section on screen.
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.VISIT_MODE);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.ECHECKIN_BANNER);
                add(FutureDetailsSectionType.USER_INITIATED_ARRIVAL);
                add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.VIDEO_VISIT_QUEUE_TIME);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.CASES);
                add(FutureDetailsSectionType.WHILE_YOU_WAIT);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.HARDWARE_TEST);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.HELLO_PATIENT);
                add(GetReadyItemType.PATIENT_FACING_INTEROPS);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }

        // The single custom-features entry feeds the WHILE_YOU_WAIT section listed above; the
        // other constants return empty lists here.
        @Override
        public List<WhileYouWaitItemType> getOrderedWhileYouWaitItems() {
            return new ArrayList<WhileYouWaitItemType>() {{
                add(WhileYouWaitItemType.CUSTOM_FEATURES);
            }};
        }
    },
    /**
     * Used for admission-category appointments. It adds the INPATIENT section between BARCODE and
     * TIME_AND_WAIT_LIST and leaves out the cancelled indicator, visit mode, eCheck-in banner,
     * user-initiated arrival and while-you-wait sections.
     */
    INPATIENT {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.INPATIENT);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.CASES);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.PATIENT_FACING_INTEROPS);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }

        @Override
        public List<WhileYouWaitItemType> getOrderedWhileYouWaitItems() {
            // The empty initializer block yields an empty, modifiable list rather than null, so
            // callers can iterate without a null check.
            return new ArrayList<WhileYouWaitItemType>() {{

            }};
        }
    },
    /**
     * Chosen for any appointment with component appointments, before every other check. It shows a
     * COMPONENT_APPOINTMENTS section, and its get-ready list ends with COMPOSITE_INSTRUCTIONS
     * where other constants use PATIENT_INSTRUCTIONS.
     */
    COMPOSITE {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.COMPONENT_APPOINTMENTS);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.HELLO_PATIENT);
                add(GetReadyItemType.PATIENT_FACING_INTEROPS);
                add(GetReadyItemType.COMPOSITE_INSTRUCTIONS);
            }};
        }

        @Override
        public List<WhileYouWaitItemType> getOrderedWhileYouWaitItems() {
            return new ArrayList<WhileYouWaitItemType>() {{

            }};
        }
    },
    /**
     * Upcoming emergency visits not yet in progress. USER_INITIATED_ARRIVAL sits right after the
     * header, and the get-ready section offers only HELLO_PATIENT.
     */
    EMERGENCY {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.USER_INITIATED_ARRIVAL);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.HELLO_PATIENT);
            }};
        }

        @Override
        public List<WhileYouWaitItemType> getOrderedWhileYouWaitItems() {
            return new ArrayList<WhileYouWaitItemType>() {{

            }};
        }
    },
    /**
     * Emergency visits already in progress. GET_READY comes before PROVIDER_DEPARTMENT, as in
     * EVISIT. The get-ready items put QUESTIONNAIRES before COPAY, the reverse of every other list
     * that contains both.
     */
    INPROGRESSEMERGENCY {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.GET_READY);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.PATIENT_FACING_INTEROPS);
            }};
        }

        @Override
        public List<WhileYouWaitItemType> getOrderedWhileYouWaitItems() {
            return new ArrayList<WhileYouWaitItemType>() {{

            }};
        }
    },
    /**
     * E-visits. GET_READY directly follows the header and precedes the cancelled indicator, so
     * get-ready content appears near the top of the screen.
     */
    EVISIT {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.GET_READY);
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.PATIENT_FACING_INTEROPS);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }

        @Override
        public List<WhileYouWaitItemType> getOrderedWhileYouWaitItems() {
            return new ArrayList<WhileYouWaitItemType>() {{

            }};
        }
    };

    /***
     * Produces a display configuration for a given appointment.
     *
     * @param appointment The {@link Appointment} for which a display configuration will be returned.
     * @return The {@link AppointmentDisplayConfiguration} for the given {@link Appointment}.
     */
    public static AppointmentDisplayConfiguration displayConfigurationForAppointment(Appointment appointment) {
        // The checks run in a fixed priority order and the first match wins. An appointment with
        // component appointments is COMPOSITE even if it is also an upcoming emergency, admission
        // or e-visit. The appointment must be non-null, since this first call dereferences it.
        if (appointment.hasComponentAppointments()) {
            return COMPOSITE;
        } else if (appointment.isUpcomingEd()) {
            // An upcoming emergency visit splits on progress: with isUpcomingEd and isInProgress
            // both true the result is INPROGRESSEMERGENCY, and with isInProgress false it is
            // EMERGENCY.
            if (appointment.isInProgress()) {
                return INPROGRESSEMERGENCY;
            } else {
                return EMERGENCY;
            }
        } else if (appointment.isAdmissionCategory()) {
            return INPATIENT;
        } else if (appointment.isEVisit()) {
            return EVISIT;
        } else {
            // Fallback when none of the four category checks above matched.
            return REGULAR;
        }
    }

    /***
     * The list of sections on the appointment details screen.
     *
     * @return A {@link List<FutureDetailsSectionType>} in which the {@link FutureDetailsSectionType} enumerations dictate the order of the sections on the appointment details screen.
     */
    public abstract List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections();

    /***
     * The list of get ready items on the future appointments details screen.
     *
     * @return A {@link List<GetReadyItemType>} in which the {@link GetReadyItemType} enumerations dictate the order of the sections on the appointment details screen.
     */
    public abstract List<GetReadyItemType> getOrderedGetReadyItems();

    /***
     * The list of while you wait items on the future appointments details screen.
     *
     * @return A {@link List<WhileYouWaitItemType>} in which the {@link WhileYouWaitItemType} enumerations dictate the order of the sections on the appointment details screen.
     */
    public abstract List<WhileYouWaitItemType> getOrderedWhileYouWaitItems();
}
