package epic.mychart.android

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager

import com.brivitra.patientengagement.core.lifecycle.EmptyActivityLifecycleCallbacks

/**
 * Activity callbacks for the whole MyChart app: every activity shows patient data, so each one is
 * created with FLAG_SECURE (no screenshots, blank recent-apps preview), as the library's
 * BaseApplication does by default.
 */
class MyChartApplicationLifecycleCallbacks : EmptyActivityLifecycleCallbacks() {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
