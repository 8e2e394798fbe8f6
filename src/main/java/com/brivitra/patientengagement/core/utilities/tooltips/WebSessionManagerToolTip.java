/*
 * Supplies the web session debug overlay: createView keeps one view per Context, and that view,
 * once ToolTipManager attaches it and calls setUp, wires its buttons to cookie and session resets
 * and polls the session debug text on a handler loop. The loop starts in setUp and stops in
 * onDestroy, which runs on the Context's lifecycle destroy event or when createView replaces the
 * view for a new Context.
 */
package com.brivitra.patientengagement.core.utilities.tooltips;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;

/**
 * Provides debug overlay for the Web Session Manager.
 */
public class WebSessionManagerToolTip implements ToolTipManager.ToolTip {

    /**
     * Built once per Context and reused for later createView calls with that same Context. The
     * view of an earlier Context is stopped and taken off its window when it is replaced.
     */
    private ToolTipManager.ToolTipView view=null;

    @Override
    public ToolTipManager.ToolTipView createView(Context context) {
        // The Context is compared by identity: a new activity gets a fresh view, while the same
        // one gets the cached view back, so ToolTipManager sees a stable parent.
        if (view == null || view.getContext() != context) {
            if (view != null) {
                // Stops the old view's refresh loop before it is dropped, then detaches it from
                // its old window.
                view.onDestroy();
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
            view = new WebSessionManagerToolTipView(context);
        }
        return view;
    }

   /**
     * Builds buttons on the tool tip overlay to clear cookies, clear the Web Session Manager,
     * shorten the Keep Alive interval, turn off direct URL caching and clear the logout request,
     * and shows the current session state.
     */
    public static class WebSessionManagerToolTipView extends ToolTipManager.ToolTipView {

        //region Local Vars
        private static int refreshDelay = 15;
        private Handler handler;
        private TextView cookiesButton, managerButton, keepAliveButton, noCacheButton, statusText;
        private  TextView logoutButton;
        /**
         * Reposts itself after each update, so the single post from setUp keeps it running until
         * onDestroy removes the pending callback.
         */
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                updateStatusText();
                handler.postDelayed(refreshTask, refreshDelay);
            }
        };
        //endregion

        public WebSessionManagerToolTipView(Context context) {
            super(context);
            // Inflating here lets setUp find the buttons later; it also moves the view to any
            // position saved for this class.
            setLayout(R.layout.wp_tool_tip_web_session);
        }

        private void showCookiesCleared(Boolean success) {
            Toast.makeText(getContext(), "Cleared Cookies! ("+success+")", Toast.LENGTH_SHORT).show();
        }

        private void clearCookies(View view) {
            // Removal is asynchronous; the callback gets whether any cookie was removed, and the
            // toast shows that value.
            CookieManager.getInstance().removeAllCookies(this::showCookiesCleared);
        }
        private void clearManager(View view) {
            try {
                // If this throws, the stack trace is printed and no toast appears.
                WebSessionManager.clearSessionContext();
                Toast.makeText(getContext(), "Set Manager set up for to null", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        private void setKeepAlive(View view) {
            WebSessionManager.setPingIntervalSeconds(1L);
            Toast.makeText(getContext(), "Set Keep Alive to 1 second", Toast.LENGTH_SHORT).show();
        }
        private void disableUrlCache(View view) {
            WebSessionManager.disableDirectUrlCaching();
            Toast.makeText(getContext(), "Caching of direct URLs has been turned off", Toast.LENGTH_SHORT).show();
        }
        private void clearLogoutRequest(View view) {
            WebSessionManager.clearSessionUrl();
            Toast.makeText(getContext(), "The logout request has been cleared", Toast.LENGTH_SHORT).show();
        }
        private void updateStatusText() {
            // statusText must already be bound, which setUp does before its first call.
            statusText.setText(WebSessionManager.getSessionDebugInfo());
        }
        @Override
        void setUp() {
            cookiesButton = findViewById(R.id.wp_debug_cookies);
            cookiesButton.setOnClickListener(this::clearCookies);
            managerButton = findViewById(R.id.wp_debug_manager);
            managerButton.setOnClickListener(this::clearManager);
            keepAliveButton = findViewById(R.id.wp_debug_fastkeepalive);
            keepAliveButton.setOnClickListener(this::setKeepAlive);
            noCacheButton = findViewById(R.id.wp_debug_nocacheurls);
            noCacheButton.setOnClickListener(this::disableUrlCache);
            logoutButton = findViewById(R.id.wp_debug_logout_request);
            logoutButton.setOnClickListener(this::clearLogoutRequest);
            statusText = findViewById(R.id.wp_debug_string);
            updateStatusText();
            // Created here, so callbacks run on the looper of the thread that calls setUp.
            handler = new Handler();
            handler.postDelayed(refreshTask, refreshDelay);
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            // handler is still null when the view is destroyed before setUp ever ran.
            if (handler!=null) {
                handler.removeCallbacks(refreshTask);
            }
        }
    }
}
