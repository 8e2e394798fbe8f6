package com.brivitra.patientengagement.homepage;

/**
 * Hears about the home page's search web view (SelectedPersonWebViewManager).
 */
public interface HomePageWebListener {
    /** The search results were scrolled: the search field gives up its focus. */
    void clearSearchFocus();

    /** The search results opened a link: the search closes. */
    void onRedirectRequested();

    /** The search page is ready: the search text is sent to it. */
    void refreshSearchResults();

    /** The search page failed to load: closing the search is not counted as closing without a redirect. */
    void onErrorOccurred();
}
