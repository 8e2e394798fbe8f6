/*
 * Read-only accessors a provider object exposes, including PCP flag and type.
 */
package epic.mychart.android.library.api;

import java.util.Date;

public interface IWPProvider {
    String getName();
    String getId();
    String getPhotoUrl();
    Date getOutOfContactEndDate();
    boolean isPcp();
    String getPcpType();
}
