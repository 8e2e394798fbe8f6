/*
 * Declares what a header needs to check, open and close a search panel, and to send a query whose
 * completion arrives through a listener.
 */
package com.brivitra.patientengagement.homepage.header;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

public interface MyChartWebCallbacks {
    boolean isSearchPanelShown();

    void openSearchPanel();

    void closeSearchPanel(boolean animate);

    void sendSearchQuery(String query, MyChartWebViewFragment.OnAsyncActionCompleteListener listener);
}
