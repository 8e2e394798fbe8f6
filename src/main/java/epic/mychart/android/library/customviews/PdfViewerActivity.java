package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;

import epic.mychart.android.library.components.ComponentActivity;

/**
 * Shows a PDF given as bytes (an after-visit summary, a statement, a scanned document) in the
 * PDF fragment, which also offers to download it. A warning header, when given, is shown once
 * before the document.
 */
public class PdfViewerActivity extends ComponentActivity {
    private static final String EXTRA_DOCUMENT_ID = "epic.mychart.android.library.customviews.PdfViewerActivity#documentId";
    private static final String EXTRA_WARNING_HEADER = "epic.mychart.android.library.customviews.PdfViewerActivity#warningHeader";

    /**
     * @param deleteAfterDisplay whether the temporary copy of the PDF is deleted once shown
     * @param isUserInfoHidden   whether the title bar leaves out the user's name and photo
     * @param documentId         the id of the document on the server (kept in the intent)
     */
    public static Intent createIntent(Context context, byte[] pdfBytes, String fileName, boolean deleteAfterDisplay,
                                      boolean isUserInfoHidden, String documentId) {
        return createIntent(context, pdfBytes, fileName, deleteAfterDisplay, isUserInfoHidden, documentId, null);
    }

    public static Intent createIntent(Context context, byte[] pdfBytes, String fileName, boolean deleteAfterDisplay,
                                      boolean isUserInfoHidden, String documentId, String warningHeader) {
        PdfFragment fragment = PdfFragment.newInstanceFromBytes(context, pdfBytes, fileName, deleteAfterDisplay);
        Intent intent = createIntentWithOptions(context, fragment, isUserInfoHidden, false, false);
        intent.setClass(context, PdfViewerActivity.class);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        intent.putExtra(EXTRA_WARNING_HEADER, warningHeader);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String warningHeader = getIntent().getStringExtra(EXTRA_WARNING_HEADER);
        if (savedInstanceState == null && warningHeader != null && !warningHeader.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(warningHeader)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
