package epic.mychart.android.library.appointments;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 *  A dummy object put in the appointment list in order to insert a visual element with a special meaning: some number of
 *  empty appointments (for schedule days), and a loading indicator.
 */
public class DummyAppointment extends Appointment
{
    /**
     * An enumeration of the types of Dummy Appointment objects, and their various purposes.
     */
    public enum PlaceholderType
    {
        /**
         *  The end of the list contains a button that will cause more appointments to load when clicked.
         */
        LoadMore,

        /**
         *  There is some number of holes within an appointment list to be shown, depending on the number
         *  of days between two days that have appointments available. Each is stored in the appointment list.
         */
        Empty,

        /**
         *  When adding more appointments on the end of the list, a place holder is put in first to show that the list is loading.
         */
        Loading,

        /**
         *  A generic place holder.
         */
        PLACEHOLD
    }

    /**
     * Fixed at construction; there is no setter.
     */
    private PlaceholderType state;

    /**
     * Gets the state of this DummyAppointment.
     *
     * @return A value from the PlaceholderType enumeration.
     */
    public PlaceholderType getState()
    {
        return state;
    }

    /** Constructs a new DummyAppointment object, a place holder appointment object with no real
     *  appointment object associated.
     */
    public DummyAppointment(PlaceholderType type)
    {
        // Only the placeholder type is set here. Inherited Appointment state is left as the
        // Appointment no-argument constructor sets it. A null type is stored as given.
        state = type;
    }
}
