/*
 * Callback pair for an action that needed the user to authenticate. Success delivers the completed
 * result with its token, and failure delivers the failed result.
 */
package com.brivitra.patientengagement.authentication.login.interfaces;

import com.brivitra.patientengagement.authentication.login.models.AuthenticationCompletedActionResult;
import com.brivitra.patientengagement.authentication.login.models.AuthenticationFailedActionResult;

/**
 * Told how an action that needs the user's authentication ended.
 */
public interface IAuthenticationStatusListener {
    void onAuthenticationCompleted(AuthenticationCompletedActionResult actionResult);

    void onAuthenticationFailed(AuthenticationFailedActionResult actionResult);
}
