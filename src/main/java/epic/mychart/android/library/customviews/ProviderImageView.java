package epic.mychart.android.library.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;

import epic.mychart.android.library.R;
import epic.mychart.android.library.open.IWPProvider;

/**
 * A provider's round portrait: the photo when the provider has one, else the initial of the name.
 * A provider is an image data source, or an IWPProvider whose photo URL is loaded.
 */
public class ProviderImageView extends com.brivitra.patientengagement.core.ui.ProviderImageView {

    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProvider(Object provider, String name) {
        loadPortraitWithColor(toImageSource(provider), name, null,
                ContextCompat.getColor(getContext(), R.color.wp_provider_image_background), 1f);
    }

    /** Whether the provider has a photo to load. */
    public static boolean hasImage(Object provider) {
        IImageDataSource source = toImageSource(provider);
        return source instanceof ICacheableImageDataSource && !TextUtils.isEmpty(((ICacheableImageDataSource) source).getImageURL());
    }

    public static boolean hasProviderImage(Object provider) {
        return hasImage(provider);
    }

    private static IImageDataSource toImageSource(Object provider) {
        if (provider instanceof IImageDataSource) {
            return (IImageDataSource) provider;
        }
        if (provider instanceof IWPProvider && !TextUtils.isEmpty(((IWPProvider) provider).getPhotoUrl())) {
            String photoUrl = ((IWPProvider) provider).getPhotoUrl();
            return (ICacheableImageDataSource) () -> photoUrl;
        }
        return null;
    }
}
