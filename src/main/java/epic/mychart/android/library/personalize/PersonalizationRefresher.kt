package epic.mychart.android.library.personalize

import android.content.Context
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * Tells the screens that show people's personal preferences (names, colours, photos) to reload
 * them, e.g. after family access changed who the user can see.
 */
object PersonalizationRefresher {
    fun refresh(context: Context) {
        BroadcastManager.sendBroadcastAction(
            context,
            "com.brivitra.patientengagement.personalization.broadcast.IPersonalizationComponentAPI#ACTION_PERSONAL_PREFERENCES_UPDATED"
        )
    }
}
