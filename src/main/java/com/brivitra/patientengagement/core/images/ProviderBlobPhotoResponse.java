package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the data returned from a call to GetProviderBlobPhoto
 * Contains either a byte array with the provider image or a blobResourceTicket for a separate web call.
 */
class ProviderBlobPhotoResponse {

    /**
     * The JSON field names are fixed by these annotations.
     */
    @SerializedName("ProviderPhoto")
    private byte[] _providerPhoto;

    @SerializedName("ProviderPhotoBase64")
    private String _providerPhotoBase64;

    @SerializedName("BlobResourceTicket")
    private String _blobResourceTicket;

    public String getBlobResourceTicket() {
        return _blobResourceTicket;
    }

    /**
     * Used to store bytes fetched separately with the blob resource ticket.
     */
    public void setProviderPhoto(byte[] providerPhoto) {
        _providerPhoto = providerPhoto;
    }

    /**
     * Retrieve the provider image from the byte array (converting it to the proper encoding if applicable).
     *
     * @param context The context to include in the BitmapDrawable
     * @return The provider image in the form of a BitmapDrawable or null if none was found.
     */
    BitmapDrawable toBitmapDrawable(Context context) {

        byte[] data;

        // If _providerPhotoBase64 is set, it takes precedence over _providerPhoto.
        if (!StringUtils.isNullOrEmpty(_providerPhotoBase64)) {
            data = Base64.decode(_providerPhotoBase64, Base64.DEFAULT);
        } else if (_providerPhoto != null) {
            data = _providerPhoto;
        } else {
            return null;
        }

        // Returns null when the bytes are not a decodable image.
        Bitmap imageAsBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // We were unable to decode the image for some reason
        if (imageAsBitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), imageAsBitmap);
    }

    public boolean hasPhoto() {
        // An empty byte array counts as no photo, so a response with an empty array and a ticket
        // still triggers the ticket fetch.
        return (_providerPhoto != null && _providerPhoto.length > 0) || !StringUtils.isNullOrEmpty(_providerPhotoBase64);
    }
}
