package com.brivitra.patientengagement.core.webservice;

/**
 * Response type of services whose reply body carries nothing the app reads.
 */
public class EmptyResponse {
}
