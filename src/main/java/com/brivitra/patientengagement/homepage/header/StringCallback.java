/*
 * Passes a single selected string to whoever registered the callback.
 */
package com.brivitra.patientengagement.homepage.header;

public interface StringCallback {
    void onSelected(String urlString);
}
