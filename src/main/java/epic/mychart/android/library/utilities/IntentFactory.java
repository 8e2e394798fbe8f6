/*
 * Builds Android Intents for three jobs: opening NotificationActivity with a push message or an
 * organization key, asking an external activity to crop an image, and viewing a URI. Each method
 * is static and returns a new Intent, with no shared state and no required call order.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.customobjects.CropSource;
import epic.mychart.android.library.pushnotifications.NotificationActivity;

import java.util.Map;

/**
 * A class that creates Intents for common use-cases throughout the app.
 */
public final class IntentFactory
{
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private IntentFactory() {}

    @NonNull public static Intent createRemoteMessageIntent(@NonNull final Context context,
                                                            @NonNull final RemoteMessage remoteMessage)
    {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(NotificationUtil.RemoteMessageExtraKey, remoteMessage);
        return intent;
    }

    @NonNull public static Intent createCropIntent(@NonNull final Context context,
                                                   @NonNull final CropSource source,
                                                   final int outputHeight,
                                                   final int outputWidth,
                                                   @Nullable final Map<String, String> extraExtensionData,
                                                   final boolean includeReturnDataExtra)
    {
        // The same URI is both the input data and EXTRA_OUTPUT, so the cropped result is written
        // back over the source. outputWidth maps to outputX and outputHeight to outputY. An aspect
        // ratio of 1:1 requests a square crop.
        final Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(source.getUri(context), "image/*");
        cropIntent.putExtra("outputX", outputWidth);
        cropIntent.putExtra("outputY", outputHeight);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, source.getUri(context));
        // setFlags replaces any earlier flags. The read and write grants let the crop activity
        // open and overwrite the URI.
        cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return cropIntent;
    }

    @NonNull public static Intent createOrgIntent(@NonNull final Context context,
                                                  @NonNull final String orgKey,
                                                  @Nullable final String extraParameter)
    {
        Intent orgIntent = new Intent(context, NotificationActivity.class);
        orgIntent.putExtra(NotificationUtil.OrgIdExtraKey, orgKey);
        // The server extra is added only for a non-empty extraParameter, so null or "" leaves it
        // absent.
        if(!TextUtil.isNullOrEmpty(extraParameter)) {
            orgIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#pnidserver", extraParameter);
        }
        return orgIntent;
    }

    @NonNull
    public static Intent createViewIntent(@NonNull final Uri data,
                                          @Nullable final String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // For a null or empty mimeType, setData is used instead, which leaves the type unset so
        // the receiver resolves it from the URI.
        if (!TextUtil.isNullOrEmpty(mimeType))
            intent.setDataAndType(data, mimeType);
        else
            intent.setData(data);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
