package epic.mychart.android.library.open;

/**
 * Represents the logged in user.
 *
 */
public interface IWPUser
{
    /**
     * Returns the accountID on the server for the logged in user
     * @return The ID for the account.
     */
    String getAccountId();
    
    /**
     * Returns the name for the logged in user
     * @return The user's account name
     */
    String getName();
}
