/*
 * Shows a PDF inside a child PdfViewerFragment, using a PdfViewModel to turn the source URI into a
 * local file. newInstance stores the URI, title and delete-after-display flag as arguments;
 * newInstanceFromBytes first writes the bytes to a temp file and passes its file URI. onCreate
 * hands the URI to the view model and observes its LiveData, and each posted file goes through
 * onChanged and loadDownloadedFile to loadPdf, which adds the viewer or reloads it. onLoaded,
 * onError and onScrollChanged handle the PDF listener events: hiding the spinner and optionally
 * deleting the file, offering to save the PDF or open the source in a browser, and collapsing the
 * host's app bar.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener.PdfErrorCode;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A {@link Fragment} that uses the {@link PdfViewerFragment} to display a PDF. It handles
 * downloading PDFs and prompting the user to download when needed.
 */
public class PdfFragment extends Fragment implements IComponentFragment, IOnPdfLoadListener, IOnPdfScrollChangeListener, Observer<File> {

    /**
     * The tag lets findPdfViewerFragment get back a viewer that the child manager restored after
     * recreation, so a second one is not added.
     */
    private static final String TAG_PDF_VIEWER = "com.brivitra.patientengagement.core.pdf.PdfFragment#TAG_PDF_VIEWER";
    private static final String KEY_PDF_URI = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_URI";
    private static final String KEY_TITLE = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_TITLE";
    private static final String KEY_DELETE_AFTER_DISPLAY = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_DELETE_AFTER_DISPLAY";

    /**
     * Looked up in onViewCreated and null before the view exists, hence the null checks in the
     * callbacks.
     */
    private View loadingView;
    /**
     * Set only by loadPdf, so it stays null until a file has been handed to the viewer;
     * downloadPdf and the save dialog in onError depend on it.
     */
    private Uri pdfUri;
    /**
     * The source URI as a string, set in onCreate; shown in the download-failed dialog and opened
     * in the browser.
     */
    private String sourceUrl;

    private void addPdfViewerFragment(Uri uri) {
        PdfViewerFragment pdfViewerFragment = PdfViewerFragment.newInstance(uri);
        // commitAllowingStateLoss lets the add run even after the fragment's state was saved, in
        // which case the add is not part of that saved state.
        getChildFragmentManager().beginTransaction()
                .add(R.id.wp_pdf_viewer, pdfViewerFragment, TAG_PDF_VIEWER).commitAllowingStateLoss();
    }

    private void downloadPdf() {
        // pdfUri is a file URI here, since loadPdf only receives URIs built with Uri.fromFile.
        String pdfUriPath = pdfUri.getPath();
        FragmentActivity fragmentActivity = getActivity();
        IMyChartRefComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Any missing piece shows the same error toast and nothing is saved.
        if (componentAPI == null || pdfUriPath == null || fragmentActivity == null) {
            ToastUtil.makeText(getContext(), R.string.wp_pdf_download_error, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            File cachedFile = new File(pdfUriPath);
            //Drop the extension from the file name; it is passed separately
            String filename = cachedFile.getName();
            // Strips the last extension: "PDF_123.tmp" becomes "PDF_123", and ".pdf" is passed
            // separately.
            filename = filename.substring(0, filename.lastIndexOf("."));
            // The whole file is read into memory and passed as a byte array; a read failure lands
            // in the catch below.
            componentAPI.downloadFile(fragmentActivity, null, filename, ".pdf", Files.readAllBytes(cachedFile.toPath()), true, new IOnDownloadFileListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    // Only failure gives feedback; success and cancel are silent here.
                    ToastUtil.makeText(getContext(), R.string.wp_pdf_download_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                }
            });
        } catch (IOException io) {
            ToastUtil.makeText(getContext(), R.string.wp_pdf_download_error, Toast.LENGTH_SHORT).show();
        }
    }

    private IComponentHost getComponentHost() {
        // A parent fragment that is a host takes precedence over the activity; null when neither
        // implements IComponentHost.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        } else {
            return null;
        }
    }

    private PdfViewModel getViewModel() {
        // Scoped to this fragment, so every call returns the same instance, and it outlives
        // configuration changes.
        return new ViewModelProvider(this).get(PdfViewModel.class);
    }

    private PdfViewerFragment findPdfViewerFragment() {
        return (PdfViewerFragment) getChildFragmentManager().findFragmentByTag(TAG_PDF_VIEWER);
    }

    private void onDownloadConfirmed(DialogInterface dialog, int which) {
        downloadPdf();
    }

    private void onOpenInWebClicked(DialogInterface dialog, int which) {
        // The activity finishes right after the browser launch is attempted.
        WebUtils.tryOpenExternalBrowser(requireActivity(), sourceUrl);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onOpenInNewAppCancelled(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Dismissal also finishes the activity, so backing out of the dialog leaves the screen as
     * well.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Creates a new PdfFragment using the given URI.
     * 
     * @param pdfUri URI to display
     */
    public static PdfFragment newInstance(Uri pdfUri, String title, boolean deleteAfterDisplay) {
        PdfFragment fragment = new PdfFragment();
        Bundle arguments = new Bundle();
        // The arguments bundle is restored with the fragment, so onCreate can read the URI again
        // after recreation.
        arguments.putParcelable(KEY_PDF_URI, pdfUri);
        arguments.putString(KEY_TITLE, title);
        arguments.putBoolean(KEY_DELETE_AFTER_DISPLAY, deleteAfterDisplay);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static PdfFragment newInstanceFromBytes(Context context, byte[] pdfBytes, String title, boolean deleteAfterDisplay) {
        ByteArrayInputStream dataStream = new ByteArrayInputStream(pdfBytes);
        ByteArrayInputStream writeStream = new ByteArrayInputStream(pdfBytes);
        File cacheDir = FileUtil.getOrCreateDirectory(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE);
        // If writing fails the URI is null; the view model then posts null, loadDownloadedFile
        // reports DOWNLOAD_FAILED, and since sourceUrl is also null no dialog appears.
        Uri uri = PdfViewModel.writeStreamToTempFile(writeStream, cacheDir);
        try {
            dataStream.close();
        } catch (IOException ignored) {
        }
        return newInstance(uri, title, deleteAfterDisplay);
    }

    private void loadPdf(Uri uri) {
        // Before the view exists nothing is loaded; onViewCreated later reads the view model's
        // current file and loads it.
        if (getView() == null) {
            return;
        }

        pdfUri = uri;

        PdfViewerFragment pdfViewerFragment = findPdfViewerFragment();
        // After recreation the child manager may already hold a viewer, which is reloaded instead
        // of adding a second.
        if (pdfViewerFragment == null) {
            addPdfViewerFragment(uri);
        } else {
            pdfViewerFragment.reloadPdfFile(uri);
        }
    }

    @Override
    public void onHostShown() {
        PdfViewerFragment pdfViewerFragment = findPdfViewerFragment();
        if (pdfViewerFragment != null) {
            pdfViewerFragment.refreshView();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void loadDownloadedFile(File downloadedFile) {
        if (downloadedFile == null) {
            // A null file is how the view model signals a failed download, a malformed URL or an
            // unsupported scheme.
            onError(PdfErrorCode.DOWNLOAD_FAILED);
        } else {
            Uri uri = Uri.fromFile(downloadedFile);
            if (uri != null) {
                loadPdf(uri);
            }
        }
    }

    @Override
    public void onChanged(File file) {
        loadDownloadedFile(file);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observed against the fragment's lifecycle rather than the view's, so the observer stays
        // registered across view recreation.
        LiveData<File> pdfLiveData = getViewModel().getPdfFileLiveData();
        pdfLiveData.observe(this, this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            Uri uri = arguments.getParcelable(KEY_PDF_URI);
            // setSource skips work for the URI it already holds unless that file has been deleted,
            // so a recreated fragment sharing the view model does not fetch again.
            getViewModel().setSource(uri, getContext());
            // This field holds the source URI string. It is the
            // address opened in the browser and the text shown in the download-failed dialog.
            // KEY_TITLE only goes to the component host in onViewCreated.
            sourceUrl = uri != null ? uri.toString() : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_pdf_fragment, container, false);
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a current theme the layout's own background stays.
        if (theme != null) {
            fragmentView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return fragmentView;
    }

    @Override
    public void onError(PdfErrorCode errorCode) {
        // The spinner is hidden for every error code, including those that show no dialog.
        if (isAdded() && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        Context context;
        // For these two codes the user is offered to save the file via downloadPdf; cancelling
        // does nothing and leaves the fragment open.
        if (errorCode == PdfErrorCode.VERSION_NOT_SUPPORTED || errorCode == PdfErrorCode.PASSWORD_PROTECTED) {
            // Needs pdfUri, which loadPdf sets, and an attached context.
            if (pdfUri != null && (context = getContext()) != null) {
                IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                String appDisplayName = componentAPI != null ? componentAPI.getAppDisplayName(context) : "";
                AlertUtil.AlertDialogFragment downloadPdfDialog = AlertUtil.makeAlert(context, ContextProvider.getInstance().getOrganizationContext(),
                        getString(R.string.wp_pdf_download_title),
                        getString(R.string.wp_pdf_download_message, ""), true);
                downloadPdfDialog.setPositiveButton(getString(R.string.wp_pdf_yes_download), (dialog, which) -> onDownloadConfirmed(dialog, which));
                downloadPdfDialog.setNegativeButton(getString(R.string.wp_generic_cancel), (dialog, which) -> {
                });
                downloadPdfDialog.show(getParentFragmentManager(), null);
            }
        } else if (errorCode == PdfErrorCode.DOWNLOAD_FAILED) {
            // Every button and a dismiss finish the activity, so this dialog always leaves the
            // screen. With a null source, sourceUrl is null and no dialog is shown.
            if (sourceUrl != null && (context = getContext()) != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.wp_pdf_download_error))
                        .setMessage(context.getString(R.string.wp_core_mychartweb_opennewapp, sourceUrl))
                        .setPositiveButton(context.getString(R.string.wp_core_mychartweb_opennewapp_yes), (dialog, which) -> onOpenInWebClicked(dialog, which))
                        .setNegativeButton(context.getString(R.string.wp_core_mychartweb_opennewapp_no), (dialog, which) -> onOpenInNewAppCancelled(dialog, which))
                        .setOnDismissListener(dialog -> onDialogDismissed(dialog));
                alert.create().show();
            }
        }
    }

    @Override
    public void onLoaded() {
        // isAdded guards callbacks that arrive after the fragment is detached.
        if (isAdded()) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            // Deletes the view model's current file once shown; onViewCreated checks exists(), so
            // a recreated view then shows the spinner instead of loading the missing file.
            if (getArguments() != null && getArguments().getBoolean(KEY_DELETE_AFTER_DISPLAY)) {
                getViewModel().deleteCachedFile();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Without a host, scroll events go to the activity if it listens. With a host, the app bar
        // is collapsed once the content is scrolled below the top.
        if (getComponentHost() == null) {
            if (getActivity() instanceof IOnPdfScrollChangeListener) {
                ((IOnPdfScrollChangeListener) getActivity()).onScrollChanged(scrollY);
            }
        } else {
            // Only collapses; scrolling back to the top does not expand the app bar again.
            if (scrollY > 0) {
                getComponentHost().setAppBarExpanded(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_pdf_display_loading);
        // The title goes to a host only; with no host it is not shown here.
        if (getArguments() != null && getComponentHost() != null) {
            String title = getArguments().getString(KEY_TITLE);
            if (!StringUtils.isNullOrEmpty(title)) {
                getComponentHost().showTitle(title);
            }
        }

        // On view recreation the LiveData already holds the file and does not deliver it again, so
        // it is loaded directly; otherwise the spinner shows until onChanged.
        File pdfFile = getViewModel().getPdfFileLiveData().getValue();
        if (pdfFile != null && pdfFile.exists()) {
            loadPdf(Uri.fromFile(pdfFile));
        } else if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }
}
