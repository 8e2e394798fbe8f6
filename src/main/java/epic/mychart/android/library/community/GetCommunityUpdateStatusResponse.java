package epic.mychart.android.library.community;

import java.io.Serializable;

/**
 * The JSON answer of the getCommunityUpdateStatus web service (whether the data of linked organizations is still
 * being updated). It is broadcast whole with the community-data-updating action.
 */
public class GetCommunityUpdateStatusResponse implements Serializable {
}
