package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.fragments.BaseFragment;

/** The events a hosted screen (fragment, dialog) sends to the MyChart activity that hosts it. */
public interface MyChartEventListener {
    void onProgressDismissRequested();

    void onFragmentDismissed(BaseFragment fragment);

    void showProgressMessage(String text);

    void showMessageFormatted(int message, int messageTitle, boolean finish, Object... args);

    void showDialog(String message, String title, boolean closeActivity);

    void showError(MyChartError mychartError, boolean finish);
}
