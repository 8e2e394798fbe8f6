/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

public abstract class MyChartNowFragmentBase {}
