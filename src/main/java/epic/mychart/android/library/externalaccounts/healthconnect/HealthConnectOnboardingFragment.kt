/*
 * Inflates the onboarding layout, puts the app name into the title, and sets up two buttons. Each
 * button writes one ThisDevice value and then finishes the host activity. Only Continue sets a
 * result. Not now leaves the activity's default result, RESULT_CANCELED, so a caller waiting for
 * RESULT_OK treats the prompt as declined.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.ThisDevice
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Health Connect onboarding (epichttp://healthconnectonboarding), opened for a result while Google Fit is linked.
 * Continue marks onboarding complete and returns RESULT_OK, so the caller moves the link to Health Connect. Not now
 * snoozes the prompt for [SNOOZE_DAYS] days, which HealthConnectUtils.shouldShowPrompt reads.
 */
class HealthConnectOnboardingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wp_health_connect_onboarding, container, false)
        view.findViewById<TextView>(R.id.wp_health_connect_onboarding_title).text =
            getString(R.string.wp_health_connect_onboarding_banner_title, MyChartManager.getApplicationName(requireContext()))
        view.findViewById<View>(R.id.wp_health_connect_onboarding_continue_button).setOnClickListener {
            // The marker is stored before setResult and finish, so it is already saved when the
            // caller handles RESULT_OK.
            ThisDevice.storeValue("1", "epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE", false)
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
        view.findViewById<View>(R.id.wp_health_connect_onboarding_not_now_button).setOnClickListener {
            // The snooze ends 30 days from now: 30 × 86,400,000 = 2,592,000,000 ms is added to the
            // current time.
            val snoozeDate = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(SNOOZE_DAYS))
            // The date is saved as a string in the SERVER format type, so whatever reads the
            // snooze date must parse that same format.
            ThisDevice.storeValue(DateUtil.formatDateWithType(requireContext(), snoozeDate, DateUtil.DateFormatType.SERVER),
                "epic.mychart.android.library.healthlinks#SNOOZE_DATE", false)
            requireActivity().finish()
        }
        return view
    }

    companion object {
        /**
         * This is a Long so it can go straight to TimeUnit.DAYS.toMillis, which takes a long.
         */
        const val SNOOZE_DAYS = 30L
    }
}
