package epic.mychart.prelogin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.PreLoginMyChartActivity;
import epic.mychart.utilities.Storage;

public class EULAActivity extends PreLoginMyChartActivity
{
    private static final String EULA_STYLE = "<style>\n" +
                                             "h1, h2 { margin-bottom:0px; }\n" +
                                             "h2 { margin-top:25px; text-decoration:underline; font-weight:normal; }\n" +
                                             "p { margin-top:0px; font-size:0.9em; }\n" +
                                             "h1 { font-size:1.4em; }\n" +
                                             "h2 { font-size:1.1em; }\n" +
                                             "</style>\n";

    private static final String EULA_PARAGRAPH_BEGIN_TAG = "<p>";

    private static final String EULA_PARAGRAPH_END_TAG = "</p>\n";

    private static final String EULA_SECTION_HEADER_BEGIN_TAG = "<h2>";

    private static final String EULA_SECTION_HEADER_END_TAG = "</h2>\n";

    private static final String EULA_HEADER_BEGIN_TAG = "<h1>";

    private static final String EULA_HEADER_END_TAG = "</h1>\n";

    private static final String NEWLINE = "\n";


    @Override
    protected void doLoad()
    {
        // No loading required
    }

    @Override
    protected void displayData()
    {
        // No data to display here
    }

    @Override
    protected boolean isDataReady()
    {
        return false;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {

    }

    @Override
    protected void unpackInstanceState(Bundle inState)
    {

    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nci)
    {
        return false;
    }

    @Override
    protected void setupBasicLayout()
    {
        setContentView(R.layout.eula);

        WebView eula = (WebView)findViewById(R.id.EULA_Text);
        eula.loadDataWithBaseURL(null, getEULAFromStrings(true), "text/html", "UTF-8", null);

        View accept = findViewById(R.id.EULA_Accept);
        View decline = findViewById(R.id.EULA_Decline);
        View copyText = findViewById(R.id.EULA_Copy);

        accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(Activity.RESULT_OK);
                Storage.setApplicationBoolean("Preference_EULAAccepted_01", true);
                finish();
            }
        });

        decline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        copyText.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            //we're completing ignoring the ClipBoard class deprecation.
            @Override
            public void onClick(View view)
            {
                Toast.makeText(view.getContext(), R.string.eula_copied, Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(getEULAFromStrings(false));
            }
        });
    }

    private String getEULAFromStrings(boolean isHTML)
    {
        StringBuilder sb = new StringBuilder();

        String eulaBEGINTAG = "";
        String eulaENDTAG = NEWLINE;
        String headerBEGINTAG = NEWLINE;
        String headerENDTAG = NEWLINE;
        String sHBEGINTAG = "";
        String sHENDTAG = NEWLINE;

        if(isHTML)
        {
            eulaBEGINTAG = EULA_PARAGRAPH_BEGIN_TAG;
            eulaENDTAG = EULA_PARAGRAPH_END_TAG;
            headerBEGINTAG = EULA_SECTION_HEADER_BEGIN_TAG;
            headerENDTAG = EULA_SECTION_HEADER_END_TAG;
            sHBEGINTAG = EULA_HEADER_BEGIN_TAG;
            sHENDTAG = EULA_HEADER_END_TAG;



            sb.append(EULA_STYLE);
        }

        writeSectionHeader(sb, R.string.eula_00, sHBEGINTAG, sHENDTAG);
        writeParagraph(sb, R.string.eula_00p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_00p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_01, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_01p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_01p02, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_01p03, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_01p04, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_02, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_02p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_02p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_03, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_03p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_03p02, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_03p03, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_04, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_04p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_04p02, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_04p03, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_04p04, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_04p05, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_04p06, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_05, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_05p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_05p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_06, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_06p01, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_07, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_07p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_07p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_08, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_08p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_08p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_09, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_09p01, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_10, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_10p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_10p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_11, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_11p01, eulaBEGINTAG, eulaENDTAG);
        writeParagraph(sb, R.string.eula_11p02, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_12, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_12p01, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_13, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_13p01, eulaBEGINTAG, eulaENDTAG);

        writeSectionHeader(sb, R.string.eula_14, headerBEGINTAG, headerENDTAG);
        writeParagraph(sb, R.string.eula_14p01, eulaBEGINTAG, eulaENDTAG);

        return sb.toString();
    }


    private void writeParagraph(StringBuilder sb, int resource, String beginTag, String endTag)
    {
        sb.append(beginTag);
        sb.append(getString(resource));
        sb.append(endTag);
    }

    private void writeSectionHeader(StringBuilder sb, int resource, String beginTag, String endTag)
    {
        sb.append(beginTag);
        sb.append(getString(resource));
        sb.append(endTag);
    }
}
