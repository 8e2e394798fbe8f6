package com.brivitra.patientengagement.infectioncontrol.interfaces;

import com.brivitra.patientengagement.infectioncontrol.models.CovidPreviousScreening;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;

/**
 * Receives status updates and user actions from the infection control screens. Each method is a
 * separate event, and the implementer decides how to refresh, navigate, dismiss or show details.
 */
public interface InfectionControlListener {

    /**
     * Called when the status is fetched for the first time or is refreshed.
     * @param status the status
     */
    void onStatusUpdated(CovidStatus status);

    /**
     * Called when refresh is requested for the status screen.
     */
    void onRefresh();

    /**
     * The screener has indicated that the dialog should be exited.
     */
    void onDismiss();

    /**
     * The screener has indicated that we should navigate back to the previous screen.
     */
    void onNavigateBack();

    /**
     * Called when the user indicates that more health and safety information is required.
     */
    void onViewDetails();

    /**
     * Called when the user indicates they want to view details on a specific test result.
     *
     * @param testResult the covid test result that the user wants to view details on.
     */
    void onTestResultSelected(CovidTestResult testResult);

    /**
    * Called when the user indicates they want to view details on a specific disposition.
    *
     * @param previousScreening the previously submitted covid screening disposition that the user is viewing.
    */
    void onPreviousScreeningSelected(CovidPreviousScreening previousScreening);

}
