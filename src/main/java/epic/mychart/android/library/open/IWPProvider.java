package epic.mychart.android.library.open;

/**
 * A Interface for a Provider
 */

public interface IWPProvider
{
    String getId();

    String getName();

    String getPcpType();

    boolean isPcp();

    /**
     * Returned as a string; this interface enforces no date format.
     */
    String getOocEndDate();

    String getPhotoUrl();
}
