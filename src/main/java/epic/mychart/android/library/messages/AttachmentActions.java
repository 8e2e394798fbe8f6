package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.file.FileViewActivity;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens a downloaded attachment: in the app's file viewer (which shows a PDF and offers any file to share), or by
 * saving it where the user picks.
 */
public final class AttachmentActions {

    /**
     * Told whether the attachment was opened; the opener then closes on its next activity result, else at once.
     */
    public interface CompletionListener {
        void onComplete(boolean didSucceed);
    }

    /** The request code of the file viewer the attachment is shown in. */
    static final int REQUEST_VIEW_FILE = 734;

    private AttachmentActions() {
    }

    /**
     * Writes the attachment's bytes to the app's cache and shows them in the file viewer.
     */
    public static void openWithPreview(Attachment attachment, Context context, CompletionListener listener) {
        byte[] data = attachment.getData();
        if (data == null || !(context instanceof Activity)) {
            listener.onComplete(false);
            return;
        }
        String name = TextUtil.isNullOrEmpty(attachment.getFileName()) ? "attachment" : attachment.getFileName();
        if (!TextUtil.isNullOrEmpty(attachment.getExtension()) && !name.endsWith("." + attachment.getExtension())) {
            name += "." + attachment.getExtension();
        }
        File file = FileUtil.getFileInDirectory(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            listener.onComplete(false);
            return;
        }
        String mimeType = attachment.getMimeType() == null ? "application/octet-stream" : attachment.getMimeType();
        ((Activity) context).startActivityForResult(
                FileViewActivity.Companion.createIntent(context, Uri.fromFile(file), mimeType, true), REQUEST_VIEW_FILE);
        listener.onComplete(true);
    }

    /**
     * Saves the attachment's bytes where the user picks (the system's create-document screen, request 733).
     */
    public static void openWithoutPreview(Attachment attachment, Context context, CompletionListener listener) {
        if (!(context instanceof MyChartActivity)) {
            listener.onComplete(false);
            return;
        }
        DeviceUtil.saveFile((MyChartActivity) context, null, attachment.getFileName(), attachment.getExtension(),
                attachment.getData(), new DeviceUtil.FileSaveCallback() {
                    @Override
                    public void onSuccess() {
                        listener.onComplete(true);
                    }

                    @Override
                    public void onFailure() {
                        listener.onComplete(false);
                    }

                    @Override
                    public void onDismiss() {
                        listener.onComplete(false);
                    }
                });
    }
}
