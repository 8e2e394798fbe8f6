package com.brivitra.patientengagement.core.webservice;

/**
 * Kinds of failure a web service request can end with.
 */
public enum WebServiceExceptionType {
    WebUnknownError,
    WebClientError,
    WebClientConnectionError,
    WebClientBadRequestError,
    WebClientUnauthorizedError,
    TooManyRequestsError,
    WebServerError,
    WebSecurityError,
    NoNetworkConnectionError,
    RequestParsingError,
    ResponseParsingError,
    CallInformationError,
    AgeVerificationError
}
