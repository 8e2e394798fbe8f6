/*
 * Adds fullscreen handling for custom views such as video to the shared MyChart chrome client, and
 * passes window closes and HTTP-error titles to the fragment's manager. onShowCustomView and
 * onHideCustomView share the customView and customViewCallback fields. Show stores them and hides
 * the system bars; hide restores the bars, detaches the view and notifies the callback. Both clear
 * the fields, so at most one custom view is attached.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Helper to hook into webkit events.
 */

class MyChartWebChromeClient extends MyChartChromeClient {
    /**
     * Notified when the current custom view ends, then cleared so it is told only once.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private MyChartWebViewFragment fragment;

    MyChartWebChromeClient(MyChartWebViewFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public void onHideCustomView() {
        // Does nothing unless a custom view is showing and the fragment still has an activity.
        if (this.customView != null && this.fragment.getActivity() != null) {
            // Leave fullscreen and show the system bars again.
            Window window = this.fragment.getActivity().getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, this.customView);
                insetsController.setSystemBarsBehavior(1);
                insetsController.show(WindowInsetsCompat.Type.systemBars());

                ViewGroup parent = (ViewGroup) this.customView.getParent();
                // The view was added with addContentView, so it is removed from whatever parent
                // that call gave it.
                parent.removeView(this.customView);

                this.customView = null;

                if (this.customViewCallback != null) {
                    this.customViewCallback.onCustomViewHidden();
                    this.customViewCallback = null;
                }
            }
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // The superclass runs first, then the manager is told which fragment's window closed.
        this.fragment.manager.onCloseWindow(this.fragment);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Matches a three-digit number starting with 4 or 5 that has no digit on either side.
        // Example: "404 Not Found" and "Error 503" match, but "Room 4500" does not, because every
        // such three-digit run touches another digit.
        if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable")) {
            this.fragment.manager.onHttpError(this.fragment);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Detach a custom view that is still shown so a new one never stacks on top of it, and
        // tell its callback that it ended.
        if (this.customView != null) {
            ViewGroup parent = (ViewGroup) this.customView.getParent();
            parent.removeView(this.customView);
            this.customView = null;
            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
        }
        // Without an activity, the new view and its callback are not stored, so the view is never
        // shown.
        if (this.fragment.getActivity() != null) {
            // Go fullscreen, show the custom view and hide the system bars.
            this.customViewCallback = callback;
            this.customView = view;
            Window window = this.fragment.getActivity().getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addContentView(this.customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                ));
                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, this.customView);
                insetsController.setSystemBarsBehavior(2);
                insetsController.hide(WindowInsetsCompat.Type.systemBars());
            }
        }
    }

    // Blank poster shown for videos.
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A new ARGB_8888 bitmap starts fully transparent, so this 50 by 50 image draws nothing.
        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
    }
}
