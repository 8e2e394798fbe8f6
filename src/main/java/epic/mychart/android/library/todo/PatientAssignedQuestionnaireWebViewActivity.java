package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.prelogin.WebServer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a questionnaire assigned to the patient, opened through the questionnaires bridge from a
 * deep link, in the signed-in web session. When its workflow completes, the activity's result is
 * OK and carries the acknowledgement action the caller asked for.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity {

    public static final String EXTRA_ACKNOWLEDGEMENT_ACTION = "epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity#acknowledgementAction";

    /**
     * @param deeplinkUrl           The questionnaire's page
     * @param questionnaireTitle    The screen's title
     * @param acknowledgementAction Returned in the result when the questionnaire is completed
     */
    public static Intent makeIntent(Context context, String deeplinkUrl, String questionnaireTitle, String acknowledgementAction) {
        Intent intent = new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class);
        intent.putExtra("titled web url", deeplinkUrl);
        // Only a page of the organization's own site loads in the app; one on another host is offered to the browser.
        intent.putStringArrayListExtra("titled web allowed hosts", new ArrayList<>(Collections.singletonList(Uri.parse(WebServer.getCurrent().getUrl()).getHost())));
        intent.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title", questionnaireTitle);
        // Button 1 adds the close menu item.
        intent.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 1);
        intent.putExtra(EXTRA_ACKNOWLEDGEMENT_ACTION, acknowledgementAction);
        return intent;
    }

    @Override
    protected void onWorkflowComplete(Uri uri) {
        super.onWorkflowComplete(uri);
        Intent result = new Intent();
        result.putExtra(EXTRA_ACKNOWLEDGEMENT_ACTION, getIntent().getStringExtra(EXTRA_ACKNOWLEDGEMENT_ACTION));
        setActivityResult(true, result);
    }
}
