package com.brivitra.patientengagement.core.extensibility.interfaces;

import java.util.ArrayList;

/**
 * Receives the steps of launching an extensible link.
 */
public interface IOnExtensibilityActionListener {

    void onWebServiceStarted();

    void onWebServiceCompleted();

    /**
     * Opens the link inside the app, allowing navigation to the given hosts.
     */
    void onLaunchWebInternal(String url, ArrayList allowedHosts);

    void onLaunchFailed();
}
