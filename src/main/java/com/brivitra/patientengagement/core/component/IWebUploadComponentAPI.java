/*
 * Declares one hook that opens a file chooser for a web upload, limited to the given MIME types.
 */
package com.brivitra.patientengagement.core.component;

import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

public interface IWebUploadComponentAPI extends IComponentAPI {
    boolean launchFileChooser(FragmentActivity oActivity, ValueCallback oUploadMessage, String[] arrAcceptMimeTypes);
}
