package epic.mychart.android.library.fragments;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

import epic.mychart.android.library.custominterfaces.MyChartEventListener;
import epic.mychart.android.library.customobjects.MyChartError;

/**
 * Base of the app's fragments hosted by a MyChart activity: progress, alerts, errors and closing
 * go through the host activity (MyChartEventListener). Activity results are passed on only while
 * the user is logged in, as in PostLoginMyChartActivity.
 */
public class BaseFragment extends Fragment {

    /** The hosting MyChart activity, or null when detached or hosted elsewhere. */
    protected MyChartEventListener getEventListener() {
        FragmentActivity activity = getActivity();
        return activity instanceof MyChartEventListener ? (MyChartEventListener) activity : null;
    }

    protected void finishFragment() {
        MyChartEventListener listener = getEventListener();
        if (listener != null) {
            listener.onFragmentDismissed(this);
        }
    }

    protected void showLoadingDialog(String message) {
        MyChartEventListener listener = getEventListener();
        if (listener != null) {
            listener.showProgressMessage(message);
        }
    }

    protected void hideLoadingDialog() {
        MyChartEventListener listener = getEventListener();
        if (listener != null) {
            listener.onProgressDismissRequested();
        }
    }

    protected void displayOkAlertForFragment(String message, String title, boolean finish) {
        MyChartEventListener listener = getEventListener();
        if (listener != null) {
            listener.showDialog(message, title, finish);
        }
    }

    protected void displayOkAlertForFragment(int message, int title, boolean finish) {
        MyChartEventListener listener = getEventListener();
        if (listener != null) {
            listener.showMessageFormatted(message, title, finish);
        }
    }

    protected void onWebServiceTaskFailed(MyChartError error, boolean finish) {
        MyChartEventListener listener = getEventListener();
        if (listener != null) {
            listener.showError(error, finish);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Results that arrive after logout are not forwarded.
        if (appAPI != null && appAPI.isFullyAuthenticated()) {
            onPostLoginActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        //Override if necessary
    }
}
