package com.brivitra.patientengagement.core.mychartweb;

/**
 * Marks a component that shows MyChart web activity in a WebView.
 */
public interface WebActivityListener {
}
