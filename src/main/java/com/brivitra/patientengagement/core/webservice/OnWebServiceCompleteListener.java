package com.brivitra.patientengagement.core.webservice;

/**
 * Called on the main thread with the parsed response of a successful web service request.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T data);
}
