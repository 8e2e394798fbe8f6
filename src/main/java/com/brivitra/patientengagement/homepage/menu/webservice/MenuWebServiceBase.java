/*
 * Declares an abstract menu web service base class with no members.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

public abstract class MenuWebServiceBase {

}
