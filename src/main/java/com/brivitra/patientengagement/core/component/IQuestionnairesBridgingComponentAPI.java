package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Contract for opening a questionnaire through a bridge intent built from a deep link URL, a title
 * and an acknowledgement action.
 */
public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {
    Intent createQuestionnaireBridgeIntent(final PatientContext oPatientContext, final Context oContext, final String sDeepLinkUrl, final String sTitle, final String sAcknowledgementAction);
}
