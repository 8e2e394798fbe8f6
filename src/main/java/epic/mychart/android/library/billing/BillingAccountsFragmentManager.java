package epic.mychart.android.library.billing;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The manager of the billing accounts ("accounts") MyChart web page.
 */
public class BillingAccountsFragmentManager extends MyChartWebViewFragmentManager {
}
