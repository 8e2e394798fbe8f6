package com.brivitra.patientengagement.core.images;

import android.util.Size;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;


/**
 * Web processor that decodes an image stream into a {@link BitmapUtil.DecodedBitmap} that fits
 * within a given bounding box, optionally continuing from an earlier partial
 * {@link BitmapUtil.DecodedBitmap}.
 */
class ImageResponseProcessor implements IWebResponseProcessor<BitmapUtil.DecodedBitmap> {

    /**
     * Null unless the processor was built from a partial result. It is handed to decodeStream as
     * the base to continue decoding from.
     */
    private BitmapUtil.DecodedBitmap decodedBitmap;
    private final Size size;

    /**
     * Create a response processor which will decode an image to fit within a given bounding box.
     * If a null {@link Size} is provided, the {@link Size} created will be 0x0
     * @param size Maximum dimensions for a resized image.
     */
    ImageResponseProcessor(Size size) {
        // A null size is stored as 0x0, so size is never null in getResponse.
        if(size != null) {
            this.size = size;
        } else {
            this.size = new Size(0, 0);
        }
    }

    /**
     * Create a response processor which decodes the input stream together with an earlier
     * {@link BitmapUtil.DecodedBitmap} to fit within the dimensions given by <code>size</code>
     * @param partialPreviewDecodedImage Bitmap containing a likeness of the original image.
     * @param size Maximum dimensions for a resized image.
     */
    ImageResponseProcessor(BitmapUtil.DecodedBitmap partialPreviewDecodedImage, Size size) {
        this(size);
        this.decodedBitmap = partialPreviewDecodedImage;

    }

    @Override
    public BitmapUtil.DecodedBitmap getResponse(InputStream inputStream, Map<String, List<String>> headers) throws WebServiceFailedException {
        BitmapUtil.DecodedBitmap decodedImage;
        try {
            // The stream is wrapped with a 16 KB buffer before decoding.
            BufferedInputStream wrappedInputStream = new BufferedInputStream(inputStream, 16384);
            decodedImage = BitmapUtil.decodeStream(wrappedInputStream, size
                    .getWidth(), size.getHeight(), decodedBitmap);
        } catch (Exception ex) {
            // Any decoding exception becomes a ResponseParsingError. A null result below is
            // reported the same way, so this method never returns null.
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, ex, this.getClass().getName());
        }

        if (decodedImage == null) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, "Image could not be decoded");
        }

        return decodedImage;
    }

    @Override
    public String getMimeType() {
        // Accepts any image type.
        return "image/*";
    }
}
