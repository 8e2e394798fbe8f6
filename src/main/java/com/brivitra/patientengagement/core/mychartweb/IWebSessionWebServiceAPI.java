package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.List;

/**
 * Methods for obtaining web service instances for a patient, encounter or user.
 */
interface IWebSessionWebServiceAPI {

    /**
     * Gets a WebService for the specified patient.
     */
    IWebService getPatientWebService(PatientContext patientContext, String wsName, boolean isMAGUri, String serviceUri, String redirectPath, String wsId, List delParams);

    /**
     * Gets a WebService for the specified patient, with extra options.
     */
    IWebService getPatientWebServiceWithOptions(PatientContext patientContext, String idType, boolean isMAGUri, String queryParams, List delParams, String serviceUri, String wsId, boolean useInMem, String keyStr, Boolean waitTime);

    /**
     * Gets a WebService for the specified encounter, with extra options.
     */
    IWebService getEncounterWebServiceWithOptions(EncounterContext encounterContext, String idType, boolean isMAGUri, String queryParams, List delParams, String serviceUri, String wsId, boolean useInMem, String keyStr, Boolean waitTime);

    /**
     * Gets a WebService for the specified patient, where the URI is provided directly.
     */
    IWebService getPatientWebServiceForUrl(PatientContext patientContext, String wsName, boolean isMAGUri, String serviceUri, String redirectPath, String wsId, List delParams);

    /**
     * Gets a WebService for the specified encounter.
     */
    IWebService getEncounterWebService(EncounterContext encounterContext, String idType, boolean isMAGUri, String serviceUri, String redirectPath, String wsId, List delParams);

    /**
     * Gets a WebService for the specified encounter, where the URI is provided directly.
     */
    IWebService getEncounterWebServiceForUrl(EncounterContext encounterContext, String idType, boolean isMAGUri, String serviceUri, String redirectPath, String wsId, List delParams);

    /**
     * Gets a WebService for the specified user.
     */
    IWebService getUserWebService(UserContext userContext, String idType, boolean isMAGUri, String serviceUri, String redirectPath, String wsId, List delParams);

    /**
     * Gets a WebService for the specified user, where the URI is provided directly.
     */
    IWebService getUserWebServiceForUrl(UserContext userContext, String idType, boolean isMAGUri, String serviceUri, String redirectPath, String wsId, List delParams);

    /**
     * Gets a WebService for the specified user, with extra options.
     */
    IWebService getUserWebServiceWithOptions(UserContext userContext, String idType, boolean isMAGUri, String queryParams, List delParams, String serviceUri, String wsId, boolean useInMem, String keyStr, Boolean waitTime);

}
