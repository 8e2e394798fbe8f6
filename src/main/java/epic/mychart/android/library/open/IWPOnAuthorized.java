package epic.mychart.android.library.open;

/**
 * An interface to indicate callback after a login ticket is acquired
 *
 */
public interface IWPOnAuthorized
{
    /**
     * Callback indicating whether a new ticket was retrieved.
     *
     * @param newTicketRetrieved True if a new ticket has been retrieved
     */
    void didGetNewTicket(boolean newTicketRetrieved);
}
