package epic.mychart.android.library.open;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.api.IWPProvider;

/**
 * A callback to receive actions selected for a provider of the care team.
 */
public interface IWPCareTeamListener {

    //constant to define what action occurred when onProviderActionSelected is called
    int ACTION_SEND_MESSAGE = 1;

    /**
     * action holds an ACTION_ constant such as ACTION_SEND_MESSAGE; result is the selected
     * provider.
     */
    void onProviderActionSelected(DialogFragment dialog, int action, IWPProvider result);

}
