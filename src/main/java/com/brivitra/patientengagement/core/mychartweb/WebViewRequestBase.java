/*
 * Empty abstract type with no members, so it cannot be instantiated directly.
 */
package com.brivitra.patientengagement.core.mychartweb;

public abstract class WebViewRequestBase
{
}
