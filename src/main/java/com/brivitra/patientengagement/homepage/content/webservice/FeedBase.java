/*
 * Declares an empty abstract type with no fields, constructors or methods.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

public abstract class FeedBase
{
}
