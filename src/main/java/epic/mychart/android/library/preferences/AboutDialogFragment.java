/*
 * Builds the About dialog when the fragment creates it. It formats the installed package's version
 * name and the current calendar year into the message. It adds an OK button, handled by onClick,
 * which dismisses the dialog. A neutral privacy-policy button is added only when the application
 * component API is registered and reports a non-empty URL; that button opens the URL in an
 * internal web view activity.
 */
package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;

import java.util.Calendar;

public class AboutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The arguments bundle stays empty because onCreateDialog reads everything it shows at
     * creation time, not from arguments.
     */
    public static AboutDialogFragment newInstance() {
        Bundle args = new Bundle();
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the positive button is wired to this listener, since the neutral button has its own
     * lambda, so any `which` value just dismisses.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        try {
            // The package info is looked up with flags 0, which is enough for versionName. If the
            // lookup throws, the catch below skips setMessage and the dialog still shows its title
            // and buttons.
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            // The year is read from the default calendar each time the dialog is built and becomes
            // the second format argument after the version name.
            String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            builder.setMessage(getString(R.string.wp_menuabout_text, versionName, currentYear));
        } catch (PackageManager.NameNotFoundException e) {
            // The message is left out when the package info is unavailable.
        }
        builder.setTitle(R.string.wp_menu_about);
        builder.setPositiveButton(R.string.wp_generic_ok, this);
        // Without a registered component or with an empty URL, the dialog ends up with just the OK
        // button.
        IApplicationComponentAPI component = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (component != null && !StringUtils.isNullOrEmpty(component.getPrivacyPolicyUrl())) {
            // The cast picks the OnClickListener overload for the lambda; the component reference
            // is captured and used on click.
            builder.setNeutralButton(R.string.wp_privacy_policy_button_title, (DialogInterface.OnClickListener) (dialog, which) -> {
                openPrivacyPolicy(component, dialog, which);
            });
        }
        return builder.create();
    }

    /**
     * The URL is read from the component again at click time, not captured when the dialog was
     * built; dialog and which are not used here.
     */
    private void openPrivacyPolicy(IApplicationComponentAPI component, DialogInterface dialog, int which) {
        // Fragment.getContext() returns null once the fragment is detached, so a late click does
        // nothing instead of failing on startActivity.
        if (getContext() == null) {
            return;
        }

        String privacyLink = WebUtil.normalizeUrl(component.getPrivacyPolicyUrl());
        Intent internalWebViewIntent = PreloginInternalWebViewActivity.getApplicationWebViewIntent(getContext(), privacyLink, null);
        getContext().startActivity(internalWebViewIntent);
    }
}
