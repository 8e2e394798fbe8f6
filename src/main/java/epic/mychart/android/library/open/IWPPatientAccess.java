/*
 * Abstract view of a patient the user can access, with subclasses supplying identity, display,
 * deployment and access-status data. Equality and hashing depend only on getAccountId, so the id
 * should stay fixed while an instance is held in a hash-based set or map.
 */
package epic.mychart.android.library.open;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Represents a patient that the user has access to.  Two instances are equal when they
 * have the same non-null account id.
 *
 */
public abstract class IWPPatientAccess
{

    public enum AccessStatus
    {
        ACTIVE,
        ACTIVEWARN,
        EXPIRED
    }

    public abstract String getAccountId();

    public abstract CharSequence getNickname();

    public abstract String getName();

    public abstract int getPatientIndex();

    public abstract String getHomeUrl();

    public abstract boolean getNeedsDataFromHomeDeployment();

    public abstract boolean isAdmitted();

    public abstract Bitmap getPatientImage(@NonNull Context context);

    public abstract AccessStatus getStatus();

    public abstract String getTilldate();

    public abstract Set<String> getEnabled();

    @Override
    public boolean equals(Object obj)
    {
        boolean isEqual;
        if(this == obj)
        {
            isEqual = true;
        }
        else if(!(obj instanceof IWPPatientAccess))
        {
            isEqual = false;
        }
        else
        {
            IWPPatientAccess otherAccess = (IWPPatientAccess) obj;
            // Both ids must be non-null, so distinct instances with null ids are never equal: ids
            // "A" and "A" give true, null and null give false.
            return otherAccess.getAccountId() != null && getAccountId() != null &&
                otherAccess.getAccountId().equals(getAccountId());
        }
        return isEqual;
    }

    @Override
    public int hashCode()
    {
        // Every null-id instance hashes to 403; otherwise the id's hash is added with int
        // wrap-around, so equal instances always hash alike.
        int result = 403;
        result += ((getAccountId() == null) ? 0 : getAccountId().hashCode());
        return result;
    }
}
