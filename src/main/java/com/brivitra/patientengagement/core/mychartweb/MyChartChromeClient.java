/*
 * Connects a WebView to the fragment that hosts it, answering its file chooser, geolocation, media
 * permission and beforeunload requests. onShowFileChooser keeps the WebView's callback and
 * accepted types. getUploadIntent builds the intent for a chosen chooser type, and
 * onFileUploadActivityFinished turns the activity result into a single answer to that callback.
 * Each answer clears the callback so it is not answered twice. The permission launchers are
 * registered in the constructor, so the client must be built before the fragment is started.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IWebUploadComponentAPI;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.permissions.WebkitPermissionRequestHandler;
import com.brivitra.patientengagement.core.utilities.LocationUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.util.Map;
import java.util.Set;

/**
 * The type bound requires a fragment that also listens for file chooser type selection, so the
 * same fragment can show the chooser and receive the choice.
 */
public class MyChartChromeClient<WebFragment extends Fragment & FileUtil.FileChooserTypeSelectionListener> extends WebChromeClient {

    private final WebFragment _webFragment;
    /**
     * Pending WebView upload callback. It is non-null only between onShowFileChooser and the
     * single answer given by onFileReceived or cancelUpload.
     */
    private ValueCallback<Uri[]> _uploadFilePathCallback;
    private String[] _requestedFileTypes;
    /**
     * Output Uri created for the camera or video capture intents, later returned as the upload
     * result for the taker types.
     */
    private Uri _tempMediaUri;
    private final GeolocationPermissions _geolocationPermissions;
    private ActivityResultLauncher resultLauncher;
    private WebkitPermissionRequestHandler webkitPermissionInstance;

    /***
     * Constructor
     * @param fragment The fragment constructing the chrome client
     */
    public MyChartChromeClient(Fragment fragment) {
        // The cast erases to Fragment, so a fragment that lacks the listener interface is not
        // caught here.
        _webFragment = (WebFragment) fragment;
        // Created after _webFragment is assigned, because the inner constructor reads it to
        // register its own launcher.
        _geolocationPermissions = new GeolocationPermissions();
        // registerForActivityResult must be called before the fragment is started, so this client
        // has to be built early in the fragment's lifecycle.
        resultLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult);
    }

    /**
     * The grant map is ignored here; the pending webkit handler resolves the request itself.
     */
    private void onPermissionResult(Map<String, Boolean> given) {
        if (webkitPermissionInstance != null)
            webkitPermissionInstance.resolve();
    }

    /**
     * Cancel an upload. Will also cleanup any files from any file chooser started from a file intent.
     */
    public void cancelUpload() {
        if (_uploadFilePathCallback != null) {
            // Answering with an empty array tells the WebView the chooser was cancelled, so it can
            // open another chooser later.
            _uploadFilePathCallback.onReceiveValue(new Uri[0]);
            _uploadFilePathCallback = null;
        }
        _requestedFileTypes = null;
    }

    /***
     * Get an intent for the specified file chooser type
     * @param type Type of file upload (video taker, image chooser, etc etc)
     * @return Intent to launch
     */
    public Intent getUploadIntent(FileChooserType type) {
        Intent intent = null;
        Context context = _webFragment.getContext();
        // Returns null when the fragment is detached from its context.
        if (context == null) {
            return intent;
        }

        switch (type) {
            case ImageTaker:
                // If the capture Uri cannot be created, the pending upload is cancelled and null
                // is returned instead of an intent.
                _tempMediaUri = FileUtil.createImageUri(context);
                if (_tempMediaUri != null) {
                    intent = FileUtil.createImageCaptureIntent(_tempMediaUri);
                } else {
                    cancelUpload();
                }
                break;
            case ImageChooser:
                intent = FileUtil.createImageChooserIntent(_requestedFileTypes);
                break;
            case VideoTaker:
                _tempMediaUri = FileUtil.createVideoUri(context);
                if (_tempMediaUri != null) {
                    intent = FileUtil.createVideoCaptureIntent(_tempMediaUri);
                } else {
                    cancelUpload();
                }
                break;
            case VideoChooser:
                intent = FileUtil.createVideoChooserIntent(_requestedFileTypes);
                break;
            case FileChooser:
                intent = FileUtil.createAnyFileIntent();
                break;
        }

        return intent;
    }

    void onFileReceived(FileChooserType type, Intent fileData) {
        if (_uploadFilePathCallback == null) {
            Toast.makeText(_webFragment.getContext(), R.string.wp_core_filechooser_attachmenterror, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri result = null;
        // The capture intents write to _tempMediaUri, so for the taker types the result comes from
        // that Uri and not from the returned intent.
        if (type == FileChooserType.ImageTaker || type == FileChooserType.VideoTaker) {
            result = _tempMediaUri;
        } else if (fileData != null) {
            result = fileData.getData();
        }

        if (result != null) {
            _uploadFilePathCallback.onReceiveValue(new Uri[]{result});
        } else {
            _uploadFilePathCallback.onReceiveValue(new Uri[0]);
        }
        _uploadFilePathCallback = null;
        _requestedFileTypes = null;
    }

    public void onFileUploadActivityFinished(ActivityResult result, FileChooserType type) {
        // A null type or any result code other than RESULT_OK cancels the upload.
        if (type != null && result.getResultCode() == Activity.RESULT_OK) {
            onFileReceived(type, result.getData());
        } else {
            cancelUpload();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {

        // Without a context or a registered launcher, the method returns without invoking the
        // callback.
        if (_webFragment == null || _webFragment.getContext() == null || _geolocationPermissions.permissionLauncher == null) {
            return;
        }

        // Avoid requesting the location permission again within a short time of the last request
        boolean askedWithinTimeThreshold = _geolocationPermissions.lastPromptTime != 0 && System.currentTimeMillis() - _geolocationPermissions.lastPromptTime < 3000;
        // The prompt is denied at once only when the last prompt was under 3000 ms ago and fine
        // location is not granted. For example, with a last prompt at 10000 ms and the current
        // time at 11500 ms, 1500 < 3000, so the callback gets false. A lastPromptTime of 0 means
        // no earlier prompt.
        boolean alreadyInCorrectState = askedWithinTimeThreshold && ContextCompat.checkSelfPermission(_webFragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (alreadyInCorrectState) {
            // We already asked and the permission was not granted.
            callback.invoke(origin, false, false);
            return;
        }
        _geolocationPermissions.lastPromptTime = System.currentTimeMillis();
        _geolocationPermissions.origin = origin;
        // Origin and callback are stored so handlePermissionResult can answer once the permission
        // result arrives.
        _geolocationPermissions.geoCallback = callback;

        PermissionUtil.Companion.requestGroupPermissions(_webFragment.getContext(), PermissionGroup.LOCATION, _geolocationPermissions.permissionLauncher);
    }

    private class GeolocationPermissions {
        private String origin = null;
        private android.webkit.GeolocationPermissions.Callback geoCallback = null;
        private long lastPromptTime = 0;
        private ActivityResultLauncher permissionLauncher;

        GeolocationPermissions() {
            // The launcher is registered only while the fragment has an activity and has not
            // reached STARTED. Otherwise it stays null and geolocation prompts are not answered.
            if (_webFragment != null && _webFragment.getActivity() != null && !_webFragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                permissionLauncher = _webFragment.registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        this::handlePermissionResult);
            }
        }

        private void handlePermissionResult(Map<String, Boolean> permissions) {
            // Does nothing when no prompt is pending.
            if (origin == null || geoCallback == null) {
                return;
            }
            Context context = _webFragment.getContext();
            // The origin is allowed only if a context exists, location services are on and every
            // requested permission was granted. The final false means the decision is not
            // retained.
            boolean allowed = context != null && LocationUtil.isLocationServiceEnabled(context) && PermissionUtil.allGranted(permissions);
            geoCallback.invoke(origin, allowed, false);
        }
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // No beforeunload dialog is ever shown; returning true marks the event as handled,
        // answered with confirm so the navigation goes ahead.
        result.confirm();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (_webFragment != null && _webFragment.getActivity() != null) {
            if (_webFragment.getActivity() instanceof AppCompatActivity) {
                // The returned handler is kept so onPermissionResult can resolve it after the
                // runtime permissions are answered.
                webkitPermissionInstance = PermissionUtil.handleWebkitPermissionRequest((AppCompatActivity) _webFragment.getActivity(), request, resultLauncher);
            }
        }
    }

    /***
     * Launches a file chooser for the accepted file types
     * @return True if the chooser was launched
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (_webFragment.getContext() == null) {
            return false;
        }

        // The callback is stored before the checks below so it can be answered later.
        _uploadFilePathCallback = filePathCallback;
        _requestedFileTypes = fileChooserParams.getAcceptTypes();

        if (_requestedFileTypes == null) {
            // Abort when no accepted file types are given.
            _uploadFilePathCallback = null;
            // Returning false hands the request back to the WebView, so the stored callback is
            // dropped rather than answered.
            return false;
        }

        IWebUploadComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.WebUploadBridging, IWebUploadComponentAPI.class);
        if (api != null) {
            // When the web upload component launches its own chooser, it returns true and the
            // built-in chooser is skipped.
            if (api.launchFileChooser(_webFragment.getActivity(), _uploadFilePathCallback, _requestedFileTypes)) {
                return true;
            }
        }

        // Otherwise the chooser types allowed by the accepted file types are offered through the
        // fragment, and true signals that the callback will be answered later.
        Set<FileChooserType> fileTypes = FileUtil.getAllowedChooserTypes(_requestedFileTypes);
        FileUtil.showChooserForFragment(_webFragment, fileTypes);

        return true;
    }
}
