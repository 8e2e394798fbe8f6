package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Representation of a person (a user or a patient)
 */
public interface IPEPerson {

    /**
     * Gets the unique identifier of the person's account.
     */
    String getIdentifier();

    /**
     * Gets the encrypted identifier of the person's account.
     */
    String getEncryptedIdentifier();

    /**
     * Gets the type of the person's account identifier.
     */
    IAuthenticationComponentAPI.IDType getAccountIdType();

    /**
     * Gets the load status of the person's features.
     */
    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus();

    /**
     * Returns true if the person has the given security point.
     */
    boolean hasSecurityPoint(String securityPoint);

    String getFullname();

    String getNickname();

    /**
     * Gets the nickname, formatted with the allowed service areas when preferRefusalName is true and a context is given.
     */
    String getNickname(Context context, boolean preferRefusalName);

    int getColor(Context context);

    int getTextColor(Context context);

    Bitmap getPhoto(Context context, boolean useFallback, IImageLoaderListener listener);

    Bitmap getPhoto(Context context, IImageLoaderListener listener);

    /**
     * Gets the URL of the person's web service of the given type.
     */
    String getWebServiceUrl(UrlType urlType);

    void updateColorIndex(int colorIndex);

    void updateNickname(String nickname);

    void updatePhoto(Bitmap photo);
}
