/*
 * Opens the health reminders web feature for one advisory. makeIntent packs four values under keys
 * prefixed with the class name. readIntentExtras reads them back, keeps the name as the title and
 * passes id, topic code and action ids as query parameters to loadWebSession. loadContent only
 * applies the title read there.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Web-hosted screen on which the patient marks one health advisory (health maintenance topic) as completed.
 */
public class HealthAdvisoryMarkCompleteActivity extends JavaScriptWebViewActivity
{
    public static Intent makeIntent(Context context, String id, String name, String topicCode, String actionIds)
    {
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        // These keys must match the ones read in readIntentExtras; renaming one means renaming
        // both.
        intent.putExtra("HealthAdvisoryMarkCompleteActivity#id", id);
        intent.putExtra("HealthAdvisoryMarkCompleteActivity#name", name);
        intent.putExtra("HealthAdvisoryMarkCompleteActivity#topicCode", topicCode);
        intent.putExtra("HealthAdvisoryMarkCompleteActivity#actionIds", actionIds);
        return intent;
    }

    @Override
    protected void loadContent()
    {
        // The title is the name extra stored in readIntentExtras.
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // Lets the superclass read its own extras before these are handled.
        super.readIntentExtras(intent);
        // The advisory name doubles as the screen title.
        title = intent.getStringExtra("HealthAdvisoryMarkCompleteActivity#name");
        loadingContainer = findViewById(R.id.Loading_Container);

        // The query parameters are named id, topic and actions; a missing extra passes a null
        // value.
        List<Parameter> queryParams = new ArrayList<>();
        queryParams.add(new Parameter("id", intent.getStringExtra("HealthAdvisoryMarkCompleteActivity#id")));
        queryParams.add(new Parameter("topic", intent.getStringExtra("HealthAdvisoryMarkCompleteActivity#topicCode")));
        queryParams.add(new Parameter("actions", intent.getStringExtra("HealthAdvisoryMarkCompleteActivity#actionIds")));
        loadWebSession(DeepLinkFeatureIdentifier.HEALTH_REMINDERS.getFeatureString(), queryParams, true);
    }
}
