package epic.mychart.appointments;

/**
 * Represents an "empty" Appointment object, used to display "dummy" rows in a list of appointments.
 */
public class DummyAppointment extends Appointment {


    // ***************************************
    // Variables
    // ***************************************


    // Attributes
    private DummyType type;


    // ***************************************
    // Getters
    // ***************************************


    /**
     * Gets the type of Appointment dummy.
     * @return An enum value representing the type of dummy.
     */
    public DummyType getType() { return type; }


    // ***************************************
    // Constructors
    // ***************************************


    /**
     * Creates a dummy appointment of the given type.
     * @param  dataType The type of dummy appointment to create.
     */
    public DummyAppointment(DummyType dataType) { type = dataType; }


    // ***************************************
    // DummyType
    // ***************************************


    /**
     * This enum enlists possible types of "Dummy" Appointment objects.
     */
    public static enum DummyType {LoadMore, Empty, Loading}
}
