package com.brivitra.patientengagement.homepage.auxiliary.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * The welcome wizard web services (WelcomeWizardServices).
 */
public interface WelcomeWizardService {
    /**
     * homepage/IsWelcomeWizardRequired: whether the signed-in user still has to go through the
     * welcome wizard.
     */
    IWebService<IsWelcomeWizardRequiredResponse> createWelcomeWizardRequest(UserContext userContext);
}
