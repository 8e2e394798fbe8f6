package epic.mychart.android.library.testresults.interfaces;

import android.view.View;

import epic.mychart.android.library.testresults.TestScan;

/**
 * Implemented by the test result detail screen for the actions its sections and headers raise.
 */
public interface TestResultSectionListener
{
    void onSectionHeaderTapped(View headerView);

    void onComposeRequested();

    void onScanLoadError();

    void setTestScan(TestScan testScan);

    void showInfoMessage(String message);

    void showAlertDialog(String message);
}
