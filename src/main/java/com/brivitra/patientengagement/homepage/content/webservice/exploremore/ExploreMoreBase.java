/*
 * Declares an empty abstract base type, with no fields or methods of its own.
 */
package com.brivitra.patientengagement.homepage.content.webservice.exploremore;

public abstract class ExploreMoreBase {
}
