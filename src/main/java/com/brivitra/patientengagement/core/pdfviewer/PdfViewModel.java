/*
 * Keeps the local file for one PDF source across fragment recreation and publishes it through
 * pdfFileLiveData. setSource resolves the URI: a file URI is posted as is, http and https are
 * fetched by a PdfDownload AsyncTask into a temp file in the internal cache directory, and
 * anything else posts null. currentUri stops repeat work for the same URI, and downloadTask links
 * the view model to a running task so onCleared can cancel it and drop its result. onCleared then
 * deletes whatever file pdfFileLiveData holds.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The ViewModel for a single PDF. Handles storage of loaded PDF files and the downloaded file from
 * a streamed PDF. The cached PDF file is deleted when the ViewModel is cleared.
 */
public class PdfViewModel extends ViewModel {
    /**
     * Non-null only while a download runs; setSource uses it to tell a missing file from one still
     * being fetched.
     */
    private PdfDownload downloadTask;
    private MutableLiveData<File> pdfFileLiveData = new MutableLiveData<>();
    /**
     * Last URI passed to setSource, compared to skip duplicate requests.
     */
    private Uri currentUri;

    /**
     * Lets the task clear the link once it has finished.
     */
    static void setDownloadTask(PdfViewModel viewModel, PdfDownload downloadTask) {
        viewModel.downloadTask = downloadTask;
    }

    /**
     * Downloads a PDF from the given url into a temp file in the cache directory and posts that
     * file to the PdfViewModel that started it.
     */
    private static class PdfDownload extends AsyncTask<URL, Void, File> {
        /**
         * Set to null on cancel or by onCleared, after which onPostExecute posts nothing.
         */
        private PdfViewModel viewModel;
        private File cacheDirectory;

        PdfDownload(PdfViewModel viewModel, File cacheDirectory) {
            this.viewModel = viewModel;
            this.cacheDirectory = cacheDirectory;
        }

        @Override
        protected File doInBackground(URL... urls) {
            if (urls.length == 0) {
                return null;
            }
            URL url = urls[0];
            HttpURLConnection connection = null;
            Uri cachedFileUri = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Cookies WebUtil holds for this URL are sent as the Cookie header.
                connection.setRequestProperty("Cookie", WebUtil.buildCookieHeader(WebUtil.getCookies(url.toString())));
                connection.connect();
                // Any IOException leaves cachedFileUri null and the task returns null, which
                // loadDownloadedFile turns into DOWNLOAD_FAILED.
                cachedFileUri = writeStreamToTempFile(connection.getInputStream(), cacheDirectory);
            } catch (IOException ignored) {
            } finally {
                if (connection != null) {
                    try {
                        // If getting the stream fails again after a connection error, that
                        // exception is swallowed.
                        connection.getInputStream().close();
                    } catch (IOException e) {
                        // Could not close the input stream
                    }
                    connection.disconnect();
                }
            }
            if (cachedFileUri == null || cachedFileUri.getPath() == null) {
                return null;
            }
            return new File(cachedFileUri.getPath());
        }

        @Override
        protected void onCancelled(File file) {
            // With cancel(true), AsyncTask calls this instead of onPostExecute, so a finished
            // download's temp file is deleted rather than left behind.
            if (file != null && file.exists()) {
                file.delete();
            }
            viewModel = null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (viewModel != null) {
                setDownloadTask(viewModel, null);
                // A null file is posted too, so observers learn the download failed.
                viewModel.getPdfFileLiveData().postValue(file);
            }
        }
    }

    static Uri writeStreamToTempFile(InputStream inputStream, File cacheDirectory) {
        Uri cachedFileUri = null;
        BufferedOutputStream cacheWriteStream = null;
        File cachedFile = null;
        try {
            // Copies in 16 KiB chunks: 16 × 1024 = 16384 bytes.
            int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];
            int numBytesRead;

            // A null suffix gives a name like PDF_ followed by digits and .tmp, inside
            // cacheDirectory.
            cachedFile = File.createTempFile("PDF_", null, cacheDirectory);
            cacheWriteStream = new BufferedOutputStream(new FileOutputStream(cachedFile));

            // The input stream is not closed here; that is left to the caller.
            while ((numBytesRead = inputStream.read(buffer)) != -1) {
                cacheWriteStream.write(buffer, 0, numBytesRead);
            }
            cacheWriteStream.flush();
            cachedFileUri = Uri.fromFile(cachedFile);
        } catch (Exception ex) {
            // Any failure deletes the partial file and returns null, so callers never receive a
            // half-written file.
            if (cachedFile != null) {
                cachedFile.delete();
            }
        } finally {
            if (cacheWriteStream != null) {
                try {
                    cacheWriteStream.close();
                } catch (IOException io) {
                    // Ignore failures closing the cache stream
                }
            }
        }
        return cachedFileUri;
    }

    private void startDownload(Uri uri, Context context) {
        File cacheDirectory = FileUtil.getOrCreateDirectory(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE);
        downloadTask = new PdfDownload(this, cacheDirectory);
        try {
            URL url = new URL(uri.toString());
            downloadTask.execute(url);
        } catch (MalformedURLException ex) {
            // A malformed URL clears the task and reports failure at once with null.
            downloadTask = null;
            pdfFileLiveData.postValue(null);
        }
    }

    void deleteCachedFile() {
        // The LiveData keeps pointing at the deleted file; setSource detects this through exists()
        // and resets.
        File cachedFile = pdfFileLiveData.getValue();
        if (cachedFile != null && cachedFile.exists()) {
            cachedFile.delete();
        }
    }

    MutableLiveData<File> getPdfFileLiveData() {
        return pdfFileLiveData;
    }

    /**
     * Sets the source PDF Uri. If it's a local file source, posts that File to pdfFileLiveData.
     * Otherwise starts an AsyncTask to stream the response to a temp file and posts that file
     * when downloading finishes.
     * 
     * @param uri Uri to load
     */
    void setSource(Uri uri, Context context) {
        // Reset when the cached file no longer exists and no download is running
        if (pdfFileLiveData.getValue() != null && !pdfFileLiveData.getValue().exists()
                && downloadTask == null) {
            // postValue applies later on the main thread, so the getValue checks below still see
            // the old file.
            pdfFileLiveData.postValue(null);
            currentUri = null;
        }

        if (uri == null) {
            currentUri = null;
            if (pdfFileLiveData.getValue() != null) {
                pdfFileLiveData.postValue(null);
            }
        } else if (!uri.equals(currentUri)) {
            // Moving away from a downloaded source deletes its temp file; a file source is left in
            // place.
            if (currentUri != null && !"file".equals(currentUri.getScheme())) {
                deleteCachedFile();
            }
            // Same URI twice: the second call finds it equal to currentUri and does nothing.
            currentUri = uri;
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                File cachedFile = new File(uri.getPath());
                pdfFileLiveData.postValue(cachedFile);
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                startDownload(uri, context);
            } else {
                pdfFileLiveData.postValue(null);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        if (downloadTask != null) {
            // The link is cut before cancelling so no late onPostExecute can post to a cleared
            // view model.
            downloadTask.viewModel = null;
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // Deletes the current file whether it was downloaded or came from a file URI.
        deleteCachedFile();
    }
}
