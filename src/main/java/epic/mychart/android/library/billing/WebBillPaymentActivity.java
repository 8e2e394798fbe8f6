package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The web billing page on which the patient pays a visit's copay, for the visit's CSN.
 */
public class WebBillPaymentActivity extends JavaScriptWebViewActivity
{
    public static Intent createIntent(Context context, String csn)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("WebBillPaymentActivity#csn", csn);
        return intent;
    }

    /** The card-selection page for a refill's payment, for the pharmacy's department and the card chosen so far. */
    public static Intent getCardSelectionIntent(Context context, String departmentId, String cardId)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("WebBillPaymentActivity#departmentId", departmentId);
        intent.putExtra("WebBillPaymentActivity#cardId", cardId);
        return intent;
    }

    @Override
    protected void loadContent()
    {
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        super.readIntentExtras(intent);
        title = getString(R.string.wp_billing_visit_payment_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> queryParams = new ArrayList<>();
        queryParams.add(new Parameter("csn", intent.getStringExtra("WebBillPaymentActivity#csn")));
        loadWebSession(DeepLinkFeatureIdentifier.VISIT_PAYMENT.getFeatureString(), queryParams, true);
    }

    @Override
    protected void onWorkflowComplete(Uri uri)
    {
        // The payment is made; the page stays open.
        setActivityResult(true, new Intent().putExtra("CopayPaymentMade", true));
    }
}
