package epic.mychart.android.library.open;

/**
 * Adds a timeout callback to the ticket callback from IWPOnAuthorized.
 */
public interface IWPTimeOutListener extends IWPOnAuthorized
{
    /**
     * Called if the user times out.
     */
    void didTimeOut();

}
