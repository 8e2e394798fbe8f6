package epic.mychart.billing;

/**
 * IDs are the strings exchanged in the XML; "1" (SignedUp) is what the signup request sends.
 */
public enum PaperlessStatus
{
    NotEligible("-1"),
    SignedUp("1"),
    Declined("2"),
    NoResponse("3");

    private String id;

    private PaperlessStatus(String id)
    {
        this.id = id;
    }

    /**
     * Gets the enum that matches the supplied string.
     *
     * @param id the status ID
     * @return the matching status, or null if none matches
     */
    public static PaperlessStatus getEnum(String id)
    {
        // Returns null for an unknown ID; a null id throws NullPointerException.
        return (id.equals(NotEligible.getID())) ? NotEligible : (id.equals(SignedUp.getID())) ? SignedUp : (id.equals(Declined.getID())) ? Declined : (id.equals(NoResponse.getID())) ? NoResponse : null;
    }

    public String getID()
    {
        return id;
    }
}
