/*
 * Shows the end-user license text in a WebView. When the accept button is pressed, it records
 * acceptance on the device, returns RESULT_OK to the caller and closes. setUpContent inflates the
 * layout and gets one string from buildEulaHtml, which walks a fixed sequence of string resources
 * through appendHeading and appendParagraph. Each of those wraps one resource's text in the start
 * and end markers it is given. The other lifecycle hooks from the parent activity are empty or
 * return constants, so nothing is saved, restored or loaded from elsewhere.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * Shows the EULA and records its acceptance.
 */
public class EULAActivity extends PreLoginMyChartActivity {

    /**
     * Left empty: the activity keeps no fields whose values would be lost when it is recreated.
     */
    @Override
    protected void onSaveState(Bundle outBundle) {

    }

    /**
     * Nothing is written in onSaveState, so there is nothing to read back from the bundle here.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    /**
     * No data is loaded here, because all of the page text comes from local string resources in
     * setUpContent.
     */
    @Override
    protected void loadContent() {

    }

    @Override
    protected Object getRetainedState() {
        // Nothing is retained across recreation, because setUpContent rebuilds the whole page from
        // resources.
        return null;
    }

    /**
     * Always returns false and ignores refreshData.
     */
    @Override
    protected boolean handleSession(Object refreshData) {
        return false;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        // The layout is expected to hold EULA_Text and EULA_Accept. Each lookup below is
        // null-checked, so a layout that lacks either view just skips that part.
        setContentView(R.layout.eula);

        WebView webView = (WebView)findViewById(R.id.EULA_Text);
        if(webView != null) {
            // Passing true makes the result HTML, with a style block and h1/h2/p tags, which
            // matches the text/html MIME type given on the next line.
            String data = this.buildEulaHtml(true);
            // The base URL and history URL are both null, so the content has no origin for
            // relative links. The UTF-8 encoding keeps non-ASCII characters from translated
            // resources intact.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        View button = findViewById(R.id.EULA_Accept);
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indicate success and finish
                    setResult(Activity.RESULT_OK);
                    // Acceptance is stored before finish(), so the flag is already set by the time
                    // the caller receives RESULT_OK.
                    ThisDevice.markEulaAccepted();
                    finish();
                }
            });
        }
    }

    /**
     * Build the EULA text to show to the user.
     *
     * @param html_formatting If the EULA text should be nicely formatted with html
     * @return The entire EULA text
     */
    private String buildEulaHtml(boolean html_formatting) {
        StringBuilder builder = new StringBuilder();

        // These are the plain-text defaults. Paragraphs and the title end with a newline, and
        // category headings are wrapped in newlines, which leaves a blank line before each
        // section: a heading X becomes "\nX\n".
        String paragraph_start = "";
        String paragraph_end = "\n";
        String category_start = "\n";
        String category_end = "\n";
        String title_start = "";
        String title_end = "\n";
        // With formatting on, the markers become tags. For example, a category heading resource
        // with text X yields "<h2>X</h2>\n", and a paragraph yields "<p>X</p>\n".
        if(html_formatting) {
            paragraph_start = "<p>";
            paragraph_end = "</p>\n";
            category_start = "<h2>";
            category_end = "</h2>\n";
            title_start = "<h1>";
            title_end = "</h1>\n";

            // The rules pull headings tight against their paragraphs (zero bottom margin on h1/h2,
            // zero top margin on p). Sizes are in em, so they scale with the WebView's base font.
            String style =
                "<style>\n" +
                "h1, h2 { margin-bottom:0px; }\n" +
                "h2 { margin-top:25px; text-decoration:underline; font-weight:normal; }\n" +
                "p { margin-top:0px; font-size:0.9em; }\n" +
                "h1 { font-size:1.4em; }\n" +
                "h2 { font-size:1.1em; }\n" +
                "</style>\n";
            // The style block is appended first, ahead of any content, and only in HTML mode.
            builder.append(style);
        }

        // Only the title uses the h1 markers; every later section heading uses the category
        // markers. The call order is the display order: sections 00 through 14, each followed by
        // its numbered paragraphs.
        this.appendHeading(builder, R.string.eula_00, title_start, title_end);
        this.appendParagraph(builder, R.string.eula_00p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_00p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_01, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_01p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_01p02, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_01p03, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_01p04, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_02, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_02p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_02p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_03, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_03p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_03p02, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_03p03, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_04, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_04p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_04p02, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_04p03, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_04p04, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_04p05, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_04p06, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_05, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_05p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_05p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_06, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_06p01, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_07, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_07p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_07p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_08, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_08p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_08p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_09, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_09p01, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_10, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_10p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_10p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_11, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_11p01, paragraph_start, paragraph_end);
        this.appendParagraph(builder, R.string.eula_11p02, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_12, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_12p01, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_13, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_13p01, paragraph_start, paragraph_end);

        this.appendHeading(builder, R.string.eula_14, category_start, category_end);
        this.appendParagraph(builder, R.string.eula_14p01, paragraph_start, paragraph_end);

        return builder.toString();
    }

    /**
     * Append a paragraph to the EULA
     *
     * @param builder The EULA paragraph container
     * @param resource_id String resource for the paragraph text
     * @param prefix Start wrapping
     * @param ending End wrapping
     */
    private void appendParagraph(StringBuilder builder, int resource_id, String prefix, String ending) {
        builder.append(prefix);
        // Resource text is appended as-is, with no escaping, so any markup inside a string is
        // rendered by the WebView.
        builder.append(this.getString(resource_id));
        builder.append(ending);
    }

    /**
     * Append a heading to the EULA
     *
     * @param builder The EULA paragraph container
     * @param resource_id String resource for the paragraph text
     * @param prefix Start wrapping
     * @param ending End wrapping
     */
    private void appendHeading(StringBuilder builder, int resource_id, String prefix, String ending) {
        // The body is identical to appendParagraph; only the markers the caller passes differ.
        builder.append(prefix);
        builder.append(this.getString(resource_id));
        builder.append(ending);
    }

    /**
     * Left empty because setUpContent has already filled the page.
     */
    @Override
    protected void onContentReady() {

    }

    @Override
    protected boolean hasCachedContent() {
        // Always true: the content is built from bundled resources, so nothing has to be fetched.
        return true;
    }

    @Override
    protected boolean isDataAvailable() {
        // Always true for the same reason as hasCachedContent.
        return true;
    }

    /**
     * Left empty; loadContent starts no request here that could fail.
     */
    @Override
    protected void onContentFailed() {

    }
}
