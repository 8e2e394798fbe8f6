package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;

/**
 * Lets a host app show its own prominent disclosure before the app asks for permissions.
 */
public interface IWPProminentDisclosureListener {
    /**
     * Called back with whether the user accepted the disclosure.
     */
    interface IWPProminentDisclosureCompletion {
        void onDisclosureCompleted(boolean allowed);
    }

    /**
     * @return true if the host shows the disclosure (and calls completion), false to use the app's own.
     */
    boolean handleProminentDisclosure(Context context, String[] permissions, IWPProminentDisclosureCompletion completion);
}
