package epic.mychart.android.library.open;

/**
 * The default button manager.
 *
 */
public class WPButtonManager extends IWPButtonManager
{
}
