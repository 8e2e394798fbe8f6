package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MediaFeedItem;
import com.brivitra.patientengagement.homepage.ImageDataSources;

/**
 * A feed cell which shows the common feed cell content along with an image,
 * taken from an icon key or, failing that, from a URL.
 */
public class MediaFeedCell extends FeedCell {
    ImageLoaderImageView mediaImage;

    public MediaFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(FeedCardType item) {
        // super.bind runs first, so the text and buttons are bound before the image.
        super.bind(item);
        if (item instanceof MediaFeedItem) {
            MediaFeedItem mediaItem = (MediaFeedItem) item;
            // The icon key is tried first and the URL is used only if it yields no source. Both
            // failing gives null.
            IImageDataSource imgDataSource = resolveImageSource(mediaItem.getMediaIconKey(),
                    mediaItem.getMediaUrl());

            mediaImage.loadImage(imgDataSource, null,
                    null, null, null);
            // Centered inside and capped at 200 dp, converted to pixels for this device's density,
            // so large images scale down without cropping.
            mediaImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int maxWidth = (int) UiUtil.dpToPx(getContext(), 200.0f);
            mediaImage.setMaxWidth(maxWidth);
        }
    }

    //Given an icon_key, which refers to a preloaded image, and a backup plan in the form of a URL,
    // retrieves the correct image to be used.
    private IImageDataSource resolveImageSource(String iconKey, String url) {
        IImageDataSource imgDataSource = ImageDataSources.getImageDataSource(getContext(), iconKey);

        // If we couldn't retrieve a preloaded image, try the URL.
        if (imgDataSource == null) {
            imgDataSource = ImageDataSources.getImageDataSource(getContext(), url);
        }

        // May be null when neither the icon key nor the URL resolves.
        return imgDataSource;
    }

    @Override
    public void initViews() {
        super.initViews();
        mediaImage = findViewById(R.id.wp_media_image);
    }
}
