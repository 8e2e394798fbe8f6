package com.brivitra.patientengagement.core.utilities.tooltips;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings;

/**
 * Provides debug overlay for viewing the registered application's locales.
 */
public class LocaleToolTip implements ToolTipManager.ToolTip {

    /**
     * Built once per Context and reused for later createView calls with that same Context. The
     * view of an earlier Context is stopped and taken off its window when it is replaced.
     */
    private ToolTipManager.ToolTipView view = null;

    //region Life Cycle

    /**
     * Creates the <code>ToolTipView</code> listed in <code>ToolTipManager.ToolTipView</code>.
     * Provides information as shown in <code>LocaleToolTipView</code>
     */
    @Override
    public ToolTipManager.ToolTipView createView(Context context) {
        // ToolTipManager calls createView repeatedly and relies on getting the same view back for
        // the same activity.
        if (view == null || view.getContext() != context) {
            if (view != null) {
                view.onDestroy();
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
            view = new LocaleToolTipView(context);
        }
        return view;
    }
    //endregion


    //region View Class

    /**
     * Sets up the <code>LocaleToolTipView</code> UI view, which displays current, command,
     * formatter, currency formatter, and device preferred locales, followed by the user agent.
     * The text is refreshed on a set interval, see <code>refreshDelay</code> ("15" by default)
     */
    public static class LocaleToolTipView extends ToolTipManager.ToolTipView {
        /**
         * postDelayed takes milliseconds, so the text refreshes about every 15 ms.
         */
        private static int refreshDelay = 15;
        private Handler handler;
        private TextView localeText;
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                updateLocaleText();
                // The task reschedules itself, so it keeps running until onDestroy removes it from
                // the handler.
                handler.postDelayed(refreshTask, refreshDelay);
            }
        };
        public LocaleToolTipView(Context context) {
            super(context);
            setLayout(R.layout.wp_tool_tip_locales);
        }

        /**
         * Updates the text on the <code>ToolTipView</code> with the current locale information.
         */
        private void updateLocaleText() {
            IApplicationComponentAPI app = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            // When there is no application API, the text shows "Not available" and no locale is
            // read.
            if(app == null){
                localeText.setText("Not available");
                return;
            }
            String currentLocale = app.getCurrentLocale().getLocaleString();
            String commandLocale = app.getCommandLocale().getIdentifier();
            String formatterLocale = app.getFormatterLocale().getLocaleString();
            String currencyLocale = app.getCurrencyFormatterLocale().getLocaleString();
            // String.valueOf prints the collection's toString form; a null result prints as
            // "null".
            String preferredLanguages = String.valueOf(new AndroidDeviceLocaleSettings().getPreferredLocales());
            String useragent = app.getUserAgent(getContext(), false);
            String message = "Current Locale: " + currentLocale + "\nCommand Locale: " + commandLocale + "\nFormatter Locale: " + formatterLocale + "\nCurrency Formatter Locale: " + currencyLocale + "\n\nDevice Preferred Locales: \n" + preferredLanguages + "\n\n" + useragent;
            localeText.setText(message);
        }

        /**
         * <code>setUp()</code> implements the abstract <code>ToolTipView.setUp</code> method. A
         * handler then refreshes the text periodically.
         */
        @Override
        void setUp() {
            // localeText must be looked up before updateLocaleText runs, because that method
            // writes to it.
            localeText = findViewById(R.id.wp_debug_string);
            updateLocaleText();
            // The no-argument Handler binds to the calling thread's Looper, so refreshes run on
            // the thread that attached the view.
            handler = new Handler();
            handler.postDelayed(refreshTask, refreshDelay);
        }

        /**
         * Cleans up the handler from the refresh task on component exit.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // handler is still null if setUp never ran, for example when the view was never
            // attached to a window.
            if (handler!=null) {
                handler.removeCallbacks(refreshTask);
            }
        }
    }
    //endregion
}
