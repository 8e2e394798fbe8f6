package epic.mychart.android.library.testresults;

/**
 * A loaded scan of a test result; its bytes are what the detail screen writes to the file the
 * user picks.
 */
public class TestScan
{
    private final byte[] bytes;

    public TestScan(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
