package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.UiUtil
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener
import epic.mychart.android.library.general.theme.BrandedTheme
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.AccountUtils

/**
 * Contains centralized functions for loading person photos.
 */
object PersonPhotos {

    /**
     * Builds a bitmap of the user's photo.
     *
     * @param context the context in which the photo will be managed
     * @param person the user that the photo comes from
     * @param usePlaceholder whether to use a placeholder photo or not
     * @return the bitmap
     */
    private fun loadPersonBitmap(context: Context, person: MyChartPerson, usePlaceholder: Boolean): Bitmap? {
        // A local lookup only, with no network wait; the result may be null when no photo is
        // cached.
        var bitmap = ImageLoader.getLocalBitmap(
            PersonPhotoDataSource(person, person.photoBlobResourceTicket, person.photo),
            WebServer.getCurrentTheme()
        )
        // The placeholder builder receives the possibly null photo bitmap. The width is 150 dp in
        // pixels, for example 300 px at a density of 2.0.
        if (usePlaceholder) {
            // Return a bitmap with the photo, a photo placeholder, or nothing
            val width: Int = UiUtil.dpToPx(context, 150f).toInt()
            // Build placeholder
            bitmap = UiUtil.createPlaceholderBitmap(context, bitmap, person.getColor(context), person.nickname, width)
        }
        return bitmap
    }

    /**
     * Loads a photo bitmap asynchronously and returns the bitmap for the image.
     *
     * @param context the context in which the photo will be managed
     * @param person the user that the photo comes from
     * @param usePlaceholder whether to use a placeholder photo or not
     * @param imageLoaderListener a listener that will pass the image when the image loader is finished. Pass null if a callback is not needed.
     * @return the bitmap
     */
    @JvmStatic
    fun loadBitmap(
        context: Context?,
        person: MyChartPerson,
        usePlaceholder: Boolean,
        imageLoaderListener: IImageLoaderListener?
    ): Bitmap? {
        // With no context, nothing is returned and no listener is called.
        if (context == null) {
            return null
        }
        // With a listener, an asynchronous load starts while the method still returns the local
        // bitmap at once. A caller may therefore get both a return value and a later callback.
        if (imageLoaderListener != null) {
            ImageLoader.loadImage(
                context,
                PersonPhotoDataSource(person, person.photoBlobResourceTicket, person.photo),
                object : IImageLoaderListener {
                    override fun onImageLoaded(drawable: BitmapDrawable, imageDataSource: IImageDataSource) {
                        imageLoaderListener.onImageLoaded(drawable, imageDataSource)
                    }

                    override fun onImageLoadFailed(imageDataSource: IImageDataSource) {
                        // With placeholders on, a failed load is reported to the listener as a
                        // successful load of the placeholder, so onImageLoadFailed is never passed
                        // on in that case.
                        if (usePlaceholder) {
                            // Build placeholder
                            val width: Int = UiUtil.dpToPx(context, 150f).toInt()
                            val bitmap = UiUtil.createPlaceholderBitmap(
                                context,
                                null,
                                person.getColor(context),
                                person.nickname,
                                width
                            )
                            imageLoaderListener.onImageLoaded(BitmapDrawable(context.resources, bitmap), imageDataSource)
                        } else {
                            imageLoaderListener.onImageLoadFailed(imageDataSource)
                        }
                    }
                }
            )
        }
        // Without a listener only the local lookup runs and no asynchronous load starts.
        return loadPersonBitmap(context, person, usePlaceholder)
    }

    /**
     * Loads a photo bitmap asynchronously and returns the bitmap for the image.
     *
     * @param context the context in which the photo will be managed
     * @param person the user that the photo is from
     * @param usePlaceholder whether to use a placeholder photo or not
     * @param personPhotoListener a listener that will pass the image when the image loader is finished. Pass null if a callback is not needed.
     * @return the bitmap
     */
    @JvmStatic
    fun loadBitmapWithListener(
        context: Context?,
        person: MyChartPerson,
        usePlaceholder: Boolean,
        personPhotoListener: IWPPersonPhotoListener?
    ): Bitmap? {
        // A listener is always passed down, so the asynchronous load starts even when
        // personPhotoListener is null; its callbacks are then dropped.
        return loadBitmap(
            context,
            person,
            usePlaceholder,
            object : IImageLoaderListener {
                override fun onImageLoaded(drawable: BitmapDrawable, imageDataSource: IImageDataSource) {
                    personPhotoListener?.onBitmapLoaded(drawable.bitmap)
                }

                override fun onImageLoadFailed(imageDataSource: IImageDataSource) {
                    personPhotoListener?.onBitmapFailedToLoad()
                }
            }
        )
    }

    /**
     * Gets a color for the person's colorIndex if applicable. Otherwise, gets the color of the account.
     *
     * @param context the context to use while getting the color
     * @param person the user to get the color for
     * @return the RGB integer for the color
     */
    fun themeColorIndex(context: Context, person: MyChartPerson): Int {
        // The account color is used when there is no current server or the home page feature is
        // off. It is also the fallback when the server has no theme settings or no person color.
        if (WebServer.currentServer == null || !WebServer.currentServer!!.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            // If the home page is not enabled, return the account color
            return AccountUtils.getAccountColor(context, person.accountId)
        }

        // Get the ThemeSettings instance to get the correct color for this person
        return WebServer.currentServer?.themeSettings?.getPersonColor(context, person.colorIndex)?.takeIf { it != 0 } ?: AccountUtils.getAccountColor(context, person.accountId)
    }

    /**
     * Returns a color to be used for displaying over a backgounrd that utlizes the CurrentTheme
     *
     * @param context the context to use while getting the colo
     * @param person the user to get the color for
     * @return the RGB integer for the color
     */
    fun accountColor(context: Context, person: MyChartPerson): Int {
        if (WebServer.currentServer == null ||
            !WebServer.currentServer!!.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            // If the home page is not enabled, return the account color
            return AccountUtils.getAccountColor(context, person.accountId)
        }

        // Unlike themeColorIndex, the fallback here is a dark tint of the account color, so text
        // stays readable over the theme background.
        return WebServer.currentServer?.themeSettings?.getPersonTextColor(context, person.colorIndex)?.takeIf { it != 0 }
            ?: BrandedTheme.makeDarkTint(AccountUtils.getAccountColor(context, person.accountId))
    }
}
