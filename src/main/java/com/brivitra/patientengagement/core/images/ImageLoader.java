package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.util.Size;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.documents.GeneratedBlobResourceWebServiceAPI;
import com.brivitra.patientengagement.core.utilities.documents.IBlobResourceWebServiceAPI;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Process-wide static image loader. It holds a memory cache, sets of sources that already failed,
 * and a list of in-flight requests so that duplicate loads of one cacheable source share a single
 * fetch.
 */
public class ImageLoader {

    /**
     * Heap limit in KB, e.g. a 256 MB heap gives 262144.
     */
    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /**
     * One eighth of that, e.g. 262144 / 8 = 32768, which is passed to the LruCache as its max
     * size.
     */
    private static final int cacheSize = maxMemoryKb / 8;

    /**
     * Provider images are requested to fit within 400x400; other URL images are not resized.
     */
    private static final Size defaultSize = new Size(400, 400);
    private static URLImageWebServiceAPI urlImageWebServiceAPI = URLImageWebServiceAPI.getInstance();
    private static IBlobImageWebServiceAPI blobImageWebServiceAPI = GeneratedBlobImageWebServiceAPI.getInstance();
    private static final IBlobResourceWebServiceAPI blobResourceWebServiceAPI = GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI();


    /**
     * Keyed by buildCacheKey; only successful loads are put here.
     */
    private static LruCache<String, BitmapDrawable> bitmapCache = new LruCache<String, BitmapDrawable>(cacheSize) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            Bitmap bitmap = value.getBitmap();
            return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    /**
     * Nothing here ever removes entries, so a URL or provider ID that failed once is rejected by
     * isLoadable for the rest of the process.
     */
    private static HashSet<String> failedUrls = new HashSet<>();

    private static HashSet<String> failedProviderIds = new HashSet<>();

    /**
     * Returns true if {@link #loadImage(Context, IImageDataSource, IImageLoaderListener)} will attempt to load content
     * that is defined in the data source. Generally, it can be assumed that loading will succeed if this call returns
     * true, but loading could still fail if the URL is broken or permission to load the content is denied. Some
     * operations, such as reading from the cache, can also still be performed even if this call returns false.
     *
     * @param dataSource An {@link IImageDataSource} that defines the data to be loaded.
     * @return True if {@link #loadImage(Context, IImageDataSource, IImageLoaderListener)} will attempt to load the content, false if it will fail.
     */
    public static boolean canLoad(IImageDataSource dataSource) {
        // No context is passed, so the global organization context decides whether a provider
        // source with a blob image is loadable.
        return canLoadWithContext(dataSource, null);
    }

    /**
     * See {@link #canLoad(IImageDataSource)}. This allows a {@link PatientContext} to be passed in
     * in place of a global {@link OrganizationContext}.
     *
     * @param dataSource     An {@link IImageDataSource} that defines the data to be loaded.
     * @param patientContext   A {@link PatientContext} for loading images using a patient's PatientIndex. If no PatientContext is provided, the global OrganizationContext is used instead.
     * @return True if {@link #loadImageWithContext(Context, IImageDataSource, IImageLoaderListener, PatientContext)} will attempt to load the content, false if it will fail.
     */
    public static boolean canLoadWithContext(IImageDataSource dataSource, PatientContext patientContext) {
        // The PatientContext, or the global one when none is given, is the OrganizationContext whose features isLoadable checks.
        return isLoadable(dataSource, patientContext != null ? patientContext : ContextProvider.getInstance().getOrganizationContext());
    }

    /**
     * Creates a pending image request, registers it in the list of
     * pending requests so later requests for the same image can wait
     * on it, and returns the newly created request.
     *
     * @param source The image source of the request.
     * @param listener The listener for the request.
     * @return the request that has been created.
     */
    private static RedundantCachedImageRequest createRedundantRequest(ICacheableImageDataSource source,
                                                                      ILoadingListener listener) {
        // The caller must hold the pendingRequests lock. The returned request replaces the
        // caller's listener, so the result fans out to any waiters.
        RedundantCachedImageRequest pendingRequest = new RedundantCachedImageRequest(source, listener);
        pendingRequests.add(pendingRequest);
        return pendingRequest;
    }

    /**
     * See {@link #loadImage(Context, IImageDataSource, IImageLoaderListener)}. This function hands the
     * load to the loader that fits the kind of data source.
     *
     * @param context The context
     * @param source The source of the image
     * @param theme The theme
     * @param listener A listener that should be notified when the image to load has been loaded or failed
     * @param patientContext A Patient context for loading images using a patient's PatientIndex. If no Patient is provided, the global OrganizationContext is used instead.
     */
    private static void dispatchImageLoad(Context context,
                                          IImageDataSource source,
                                          IPETheme theme,
                                          ILoadingListener listener,
                                          PatientContext patientContext) {

        boolean isProviderSource = source instanceof IProviderImageDataSource;
        Size resizeTo = isProviderSource ? defaultSize : null;

        // Check our redundant cache if we have an existing request for this image
        // If so.. append our request to the request that we already have

        if (source instanceof ICacheableImageDataSource) {
            // Lookup and registration happen under one lock, so two concurrent loads of the same
            // source cannot both start a fetch. A later load is added as a waiter and returns
            // without loading.
            synchronized (pendingRequests) {
                RedundantCachedImageRequest pendingRequest = findPendingRequest((ICacheableImageDataSource) source);
                if (pendingRequest != null) {
                    pendingRequest.getWaiters().add(listener);
                    return;
                }
                // From here on, the listener is the shared request. It notifies the original
                // listener and then every waiter, and removes itself from the pending list.
                listener = createRedundantRequest((ICacheableImageDataSource) source, listener);
            }
        }

        // The branch order decides the loader. A provider without a blob image or without a
        // patient context falls through to URL loading at defaultSize.
        if (source instanceof ImageKeyDataSource) {
            // If the theme is null, we should load from locals
            loadThemeImageKey((ImageKeyDataSource) source, theme, listener);
        } else if (isProviderSource && ((IProviderImageDataSource) source).hasImageOnBlob() && patientContext != null) {
            // This attempts to load Provider images from the web service
            loadProviderBlobPhoto(context, (IProviderImageDataSource) source, patientContext, listener);
        } else if (source instanceof PersonPhotoDataSource) {
            loadPersonPhoto(context, (PersonPhotoDataSource) source, listener);
        } else {
            loadUrlImage(context, source, listener, resizeTo);
        }

    }

    /**
     * All three conditions must hold; the short-circuit stops at the first null.
     */
    public static boolean isProviderPhotosEnabled() {
        // These need to be AND'ed together in case Orgs is null.
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();

        return organizationContext != null
                && organizationContext.getOrganization() != null
                && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.PROVIDER_PHOTOS);
    }

    /**
     * Returns false when the context or its organization is missing.
     */
    public static boolean isOrgLogoEnabled(OrganizationContext organizationContext) {
        if (organizationContext != null) {
            IPEOrganization org = organizationContext.getOrganization();
            if (org != null) {
                return org.isFeatureAvailable(SupportedFeature.SHOULD_USE_ORG_LOGO_CE);
            }
        }
        return false;
    }

    /**
     * These package-level accessors expose the shared static state to other classes in this
     * package.
     */
    static LruCache<String, BitmapDrawable> getBitmapCache() {
        return bitmapCache;
    }

    static HashSet<String> getFailedProviderIds() {
        return failedProviderIds;
    }

    static HashSet<String> getFailedUrls() {
        return failedUrls;
    }

    static List<RedundantCachedImageRequest> getPendingRequests() {
        return pendingRequests;
    }

    /**
     * Finds a pending {@link RedundantCachedImageRequest} whose data source matches the given one.
     *
     * @param dataSource the underlying {@link ICacheableImageDataSource} of the image load request.
     * @return the matching pending request, or null if there is none.
     */
    private static RedundantCachedImageRequest findPendingRequest(ICacheableImageDataSource dataSource) {
        // Called with the pendingRequests lock held. Returns the first request whose source
        // matches under matchesDataSource.
        for (RedundantCachedImageRequest r: pendingRequests) {
            if (r.getSource().matchesDataSource(dataSource)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Loads a Theme (Placeholder image from an image key)
     * @param source The source of the image
     * @param theme The theme
     * @param listener A listener that should be notified when the image to load has been loaded or failed.
     */
    private static void loadThemeImageKey(ImageKeyDataSource source, IPETheme theme, ILoadingListener listener) {
        // Without a theme, only the bundled drawable is tried. With a theme, the theme is asked
        // first and the bundled drawable is the fallback when the theme fails.
        if (theme == null) {
            BitmapDrawable themeImage = source.getLocalDrawable();
            if (themeImage != null) {
                listener.onLoaded(themeImage);
            } else {
                // There is no local drawable for this source, so it can't be loaded
                listener.onFailure();
            }
        } else {
            theme.getImageForKey(source.getImageKey(), new ILoadingListener() {
                @Override
                public void onLoaded(BitmapDrawable drawable) {
                    listener.onLoaded(drawable);
                }

                @Override
                public void onFailure() {
                    BitmapDrawable localDrawable = source.getLocalDrawable();
                    if (localDrawable != null) {
                        listener.onLoaded(localDrawable);
                    } else {
                        listener.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Loads a MyChart person's profile photo from the blob into a {@link BitmapDrawable}.
     * @param context The application context.
     * @param dataSource The data source which describes the person photo.
     * @param listener The listener that will be called when the image load is complete, succeeds,
     * or fails.
     */
    private static void loadPersonPhoto(final Context context, final PersonPhotoDataSource dataSource,
                                        final ILoadingListener listener) {
        // Each missing precondition reports failure right away, without a network call.
        if (!dataSource.hasImageOnBlob()) {
            listener.onFailure();
            return;
        }

        final String blobResourceTicket = dataSource.getBlobResourceTicket();
        if (StringUtils.isNullOrEmpty(blobResourceTicket)) {
            listener.onFailure();
            return;
        }

        IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appApi == null) {
            listener.onFailure();
            return;
        }

        UserContext userContext = appApi.getUserContext();
        if (userContext == null) {
            listener.onFailure();
            return;
        }

        blobResourceWebServiceAPI.createBlobResourceWebServiceForUser(userContext, blobResourceTicket, null)
                .setCompleteListener(response -> {
                    if (response == null) {
                        listener.onFailure();
                        return;
                    }

                    // The response is raw image bytes; bytes that cannot be decoded give a null
                    // bitmap and are reported as a failure.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                    if (bitmap != null) {
                        listener.onLoaded(new BitmapDrawable(context.getResources(), bitmap));
                    } else {
                        listener.onFailure();
                    }
                })
                .setErrorListener(exception -> listener.onFailure())
                .run();
    }

    /**
     * Loads a provider from the web service populated from blob.
     *
     * @param context The context
     * @param dataSource The source of the image
     * @param patientContext The patient context that is required for this call
     * @param listener A listener that should be notified when the image to load has been loaded or failed.
     */
    private static void loadProviderBlobPhoto(final Context context,
                                              final IProviderImageDataSource dataSource,
                                              final PatientContext patientContext,
                                              final ILoadingListener listener) {
        IOrganizationInfo dataSourceOrganization = dataSource.getOrganization();
        // The organization ID is sent whether or not the provider is external; isExternal is false
        // when there is no organization.
        String dataSourceOrgID = dataSourceOrganization == null ? null : dataSourceOrganization.getOrganizationID();
        boolean isExternal = dataSourceOrganization != null && dataSourceOrganization.isExternal();

        // The final true asks the server for a blob resource ticket (sent as
        // UseBlobResourceTicket).
        IWebService<ProviderBlobPhotoResponse> webService =
                blobImageWebServiceAPI.fetchImageService(
                        patientContext,
                        dataSource.getProviderID(),
                        dataSourceOrgID,
                        isExternal,
                        dataSource.isProviderIdEncrypted(),
                        true
                );
        webService.setCompleteListener(response -> {
            if (response == null) {
                listener.onFailure();
                return;
            }

            // If there is no photo, check for a blob resource ticket
            // If there is one, fetch the photo with it.
            if (!response.hasPhoto() && !StringUtils.isNullOrEmpty(response.getBlobResourceTicket())) {
                // The organization ID is passed only for external providers; internal ones pass
                // null.
                String orgId = dataSourceOrganization == null || !dataSourceOrganization.isExternal() ?
                        null :
                        dataSourceOrganization.getOrganizationID();

                GeneratedBlobResourceWebServiceAPI.getBlobResourceWebServiceAPI()
                        .createBlobResourceWebService(patientContext, response.getBlobResourceTicket(), orgId)
                        .setCompleteListener(photoBytes -> {
                            // Bytes from the second call are stored in the first response so that
                            // its toBitmapDrawable can decode them.
                            response.setProviderPhoto(photoBytes);

                            // Retrieve drawable from the response
                            BitmapDrawable drawable = response.toBitmapDrawable(context);
                            if (drawable != null) {
                                listener.onLoaded(drawable);
                            } else {
                                listener.onFailure();
                            }
                        }).setErrorListener(ex -> listener.onFailure()).run();
                return;
            }

            // Retrieve drawable from the response
            BitmapDrawable drawable = response.toBitmapDrawable(context);
            if (drawable != null) {
                listener.onLoaded(drawable);
            } else {
                listener.onFailure();
            }
        });
        webService.setErrorListener(ex -> listener.onFailure());
        webService.run();
    }

    private static void loadUrlImage(Context context, IImageDataSource source, ILoadingListener listener, Size size) {
        String imgUrl = source.getImageURL();
        // An empty URL fails before any request is built.
        if (StringUtils.isNullOrEmpty(imgUrl)) {
            listener.onFailure();
            return;
        }

        // Request our image from the backend!!
        WebService<BitmapUtil.DecodedBitmap> webService = urlImageWebServiceAPI.buildImageService(imgUrl, size);
        webService.setCompleteListener(decodedBitmap -> {
            if (decodedBitmap == null) {
                listener.onFailure();
                return;
            }
            // Three outcomes: a complete bitmap is delivered, a bitmap needing a resize triggers a
            // second pass, and anything else fails.
            if (decodedBitmap.isComplete()) {
                listener.onLoaded(new BitmapDrawable(context.getResources(), decodedBitmap.getBitmap()));
            }
            else if (decodedBitmap.needsResize()) {
                // Run the call again, decoding on top of the partial result at the target size
                webService.setResponseProcessor(new ImageResponseProcessor(decodedBitmap, size));
                // The complete listener is replaced before the rerun, so the second result cannot
                // reach the resize branch again and loop.
                webService.setCompleteListener(resizedBitmap -> {
                    if (resizedBitmap != null && resizedBitmap.isComplete()) {
                        listener.onLoaded(new BitmapDrawable(context.getResources(), resizedBitmap.getBitmap()));
                    } else {
                        listener.onFailure();
                    }
                });

                webService.run();
            } else {
                listener.onFailure();
            }
        });
        webService.setErrorListener(webServiceFailedException -> listener.onFailure());
        webService.run();
    }

    /**
     * Loads the given image into the given {@link ImageView} as a circular portrait,
     * or shows a default logo if loading fails.
     * @param context The context
     * @param source The source of the image
     * @param imageView The imageView to load the image into
     */
    public static void loadPortraitInto(final Context context,
                                        ICacheableImageDataSource source, final ImageView imageView) {
        // The color is resolved once, before the asynchronous load starts.
        final int defaultBackground = ContextCompat.getColor(context, R.color.wp_portrait_default_background);
        loadImage(context, source, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource imageDataSourceLoaded) {
                CircularBitmapDrawable circleDrawable = new CircularBitmapDrawable(context, drawable.getBitmap(), (char) 32, defaultBackground, 1.0f);
                imageView.setImageDrawable(circleDrawable);
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {
                // Also shown when canLoad rejects the source, since loadImage then reports failure
                // synchronously.
                imageView.setImageResource(R.drawable.wp_external_data_default_logo); // Default image if failed
            }
        });
    }

    // Builds a (hopefully) unique cache key based on the image URL as well as the org id which this image
    // came from.
    static String buildCacheKey(ICacheableImageDataSource source) {
        // Key forms are "ORG|<org>|Provider|<id>" for blob providers, "ORG|<org>|<url>", or the
        // bare URL when no current organization exists. For example, org "A1" and provider "42"
        // give "ORG|A1|Provider|42". Returns null when no key can be formed.
        String baseKey;
        String organizationIdentifier = null;
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            organizationIdentifier = organizationContext.getOrganization().getIdentifier();
        }

        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource) source).hasImageOnBlob()) {
            IProviderImageDataSource providerSource = (IProviderImageDataSource) source;
            String providerID = providerSource.getProviderID();
            if (StringUtils.isNullOrEmpty(providerID)) {
                // cannot construct cache key for provider without providerID
                return null;
            }

            // If the provider is external, use their org ID
            // Otherwise, use the identifier of the current organization
            IOrganizationInfo source_org = providerSource.getOrganization();
            // External providers are keyed under their own organization and others under the
            // current one, so one provider ID in two organizations gets two entries.
            String providerOrgID = source_org != null && source_org.isExternal() ? source_org.getOrganizationID() : organizationIdentifier;
            if (StringUtils.isNullOrEmpty(providerOrgID)) {
                // cannot construct cache key for provider without org ID
                return null;
            }

            return orgPrefix(providerOrgID) + "Provider|" + providerID;
        }

        String imgUrl = source.getImageURL();
        if (StringUtils.isNullOrEmpty(imgUrl)) {
            return null;
        }

        // Without a current organization identifier, the bare URL is the key and is shared across
        // organizations.
        if (StringUtils.isNullOrEmpty(organizationIdentifier)) {
            baseKey = imgUrl;
        } else {
            baseKey = orgPrefix(organizationIdentifier) + imgUrl;
        }
        return baseKey;
    }

    private static String orgPrefix(String fromOrg) {
        return "ORG|" + fromOrg + "|";
    }

    /**
     * Loads the given image source locally or from the image cache, returning a Bitmap.
     * @param imageSource The source of the image
     * @param theme The theme to load from
     * @return A bitmap, or null if none is available without loading
     */
    public static Bitmap getLocalBitmap(IImageDataSource imageSource, IPETheme theme) {
        // Sources held in memory return directly. Anything not found here falls through to the
        // memory cache below.
        if (imageSource instanceof LocalImageDataSource) {
            return BitmapUtil.drawableToBitmap(((LocalImageDataSource) imageSource).getDrawable());
        } else if (imageSource instanceof ImageKeyDataSource) {
            // With a theme, only the theme's local image is checked; the bundled drawable is not
            // used in this path.
            if (theme == null) {
                return BitmapUtil.drawableToBitmap(((ImageKeyDataSource) imageSource).getLocalDrawable());
            } else {
                Bitmap localThemeImage = theme.getImageForKeyFromLocal(((ImageKeyDataSource) imageSource).getImageKey());
                if (localThemeImage != null) {
                    return localThemeImage;
                }
            }
        } else if (imageSource instanceof PersonPhotoDataSource) {
            Bitmap localBitmap = ((PersonPhotoDataSource) imageSource).getBitmap();
            if (localBitmap != null) {
                return localBitmap;
            }
        }

        if (imageSource instanceof ICacheableImageDataSource) {
            String cacheKey = buildCacheKey((ICacheableImageDataSource) imageSource);
            if (!StringUtils.isNullOrEmpty(cacheKey)) {
                BitmapDrawable cachedDrawable = bitmapCache.get(cacheKey);
                if (cachedDrawable != null) {
                    return cachedDrawable.getBitmap();
                }
            }
        }

        return null;
    }

    /**
     * Read and changed only while synchronized on this list.
     */
    private static final List<RedundantCachedImageRequest> pendingRequests = new ArrayList<>();

    /**
     * Evicts the content that was fetched from the given data source from the image cache.
     *
     * @param dataSource An {@link ICacheableImageDataSource} that defines which cache entry should be evicted.
     */
    public static void evictFromCache(ICacheableImageDataSource dataSource) {
        // Does nothing when no key can be built for the source.
        String cacheKey = buildCacheKey(dataSource);
        if (!StringUtils.isNullOrEmpty(cacheKey)) {
            bitmapCache.remove(cacheKey);
        }
    }

    /**
     * Checks run in this order, and the first type that matches decides. Cacheable sources with no
     * key are rejected before the provider and URL checks.
     */
    private static boolean isLoadable(IImageDataSource source, OrganizationContext organizationContext) {
        if (source == null) {
            return false;
        }

        if (source instanceof LocalImageDataSource) {
            return ((LocalImageDataSource) source).getDrawable() != null;
        }

        if (source instanceof ImageKeyDataSource) {
            ImageKeyDataSource castedSource = (ImageKeyDataSource) source;
            return castedSource.getImageKey() != null || castedSource.getLocalDrawable() != null;
        }

        if (source instanceof PersonPhotoDataSource) {
            PersonPhotoDataSource castedSource = (PersonPhotoDataSource) source;
            return castedSource.getBitmap() != null || castedSource.hasImageOnBlob();
        }

        if (source instanceof ICacheableImageDataSource) {
            String cacheKey = buildCacheKey((ICacheableImageDataSource) source);
            //If we can't generate a cache key, we won't be able to load this resource
            if (StringUtils.isNullOrEmpty(cacheKey)) {
                return false;
            }
        }

        // A blob provider also needs the PROVIDER_PHOTOS feature, a non-empty ID, and no earlier
        // failure for that ID.
        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource) source).hasImageOnBlob()) {
            // The organization's PROVIDER_PHOTOS feature decides whether images can be loaded from blob
            return organizationContext != null && organizationContext.getOrganization() != null &&
                    organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.PROVIDER_PHOTOS) &&
                    !StringUtils.isNullOrEmpty(((IProviderImageDataSource) source).getProviderID()) &&
                    !failedProviderIds.contains(((IProviderImageDataSource) source).getProviderID());
        }

        String imageUrl = source.getImageURL();
        // Other sources need a URL that URLUtil accepts and that has not failed before.
        return !StringUtils.isNullOrEmpty(imageUrl) && URLUtil.isValidUrl(imageUrl) && !failedUrls.contains(imageUrl);
    }

    /**
     * Loads the given image source and fires the listener.
     * NOTE: It is expected that {@link #canLoad(IImageDataSource)} will return true before calling this.
     * @param context The context
     * @param source The source of the image
     * @param listener The listener we should notify of when the image is loaded or fails
     */
    public static void loadImage(Context context,
                                 final IImageDataSource source,
                                 final IImageLoaderListener listener) {
        loadImageWithContext(context, source, listener, null);
    }

    /**
     * See {@link #loadImage(Context, IImageDataSource, IImageLoaderListener)}. This allows a {@link PatientContext} to be passed in
     * in place of a global {@link OrganizationContext}.
     *
     * @param context The context
     * @param source The source of the image
     * @param listener The listener we should notify of when the image is loaded or fails
     * @param patientContext A Patient context for loading images using a patient's PatientIndex. If no Patient is provided, the global OrganizationContext is used instead.
     */
    public static void loadImageWithContext(Context context,
                                 final IImageDataSource source,
                                 final IImageLoaderListener listener,
                                 PatientContext patientContext) {

        // Rejection is reported synchronously through the same failure callback as a failed load.
        if (!canLoadWithContext(source, patientContext)) {
            listener.onImageLoadFailed(source);
            return;
        }

        // NOTE: Theme can be NULL, no need to check here
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // Local or cached images are delivered synchronously and never touch the pending list or
        // the cache.
        Bitmap localBitmap = getLocalBitmap(source, currentTheme);
        if (localBitmap != null) {
            // if we have the image locally, just return it immediately
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), localBitmap), source);
            return;
        }

        // Not available locally, so load it and cache the result
        dispatchImageLoad(context, source, currentTheme, new ILoadingListener() {
            @Override
            public void onLoaded(BitmapDrawable drawable) {
                if(source instanceof ICacheableImageDataSource){
                    // The key is rebuilt at completion time, so it reflects the organization
                    // context current at that moment.
                    String cacheKey = buildCacheKey((ICacheableImageDataSource) source);
                    if (!StringUtils.isNullOrEmpty(cacheKey)) {
                        getBitmapCache().put(cacheKey, drawable);
                    }
                }

                listener.onImageLoaded(drawable, source);
            }

            @Override
            public void onFailure() {
                // The failure is recorded under the same key isLoadable tests, so later loads of
                // this source are rejected up front.
                if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource) source).hasImageOnBlob()) {
                    getFailedProviderIds().add(((IProviderImageDataSource) source).getProviderID());
                } else {
                    getFailedUrls().add(source.getImageURL());
                }
                listener.onImageLoadFailed(source);
            }
        }, patientContext);
    }

    /**
     * Loads the image into the cache when it can be loaded, with no listener waiting for it.
     */
    public static void preloadImage(IImageDataSource source) {
        IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        Context context = appApi != null ? appApi.getAppContext() : null;
        if (context != null && canLoad(source)) {
            loadImage(context, source, new LoadImageCallback());
        }
    }

    /**
     * Listener for loads whose only purpose is to fill the cache; the result is not used.
     */
    public static class LoadImageCallback implements IImageLoaderListener {
        @Override
        public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
        }

        @Override
        public void onImageLoadFailed(IImageDataSource dataSource) {
        }
    }

    /**
     * Listener for loading an image that has either loaded or failed.
     */
    public interface ILoadingListener {

        /**
         * Called when {@link BitmapDrawable} has loaded successfully.
         * @param drawable The loaded drawable
         */
        void onLoaded(BitmapDrawable drawable);

        /**
         * Called when the load fails.
         */
        void onFailure();
    }

    /**
     * Acts as the listener for the first load of a cacheable source. Later matching loads join as
     * waiters and receive the same result.
     */
    private static class RedundantCachedImageRequest implements ILoadingListener {

        public RedundantCachedImageRequest(ICacheableImageDataSource source, ILoadingListener listener) {
            this.source = source;
            this.listener = listener;
        }

        private final List<ILoadingListener> waiters = new ArrayList<>();
        private final ICacheableImageDataSource source;
        private final ILoadingListener listener;

        public ICacheableImageDataSource getSource() {
            return source;
        }

        public List<ILoadingListener> getWaiters() {
            return waiters;
        }

        @Override
        public void onLoaded(BitmapDrawable drawable) {
            // Fan-out and removal happen under the lock that dispatchImageLoad uses, so no waiter
            // can be added after notification and be missed. Callbacks run while the lock is held.
            synchronized (pendingRequests) {
                listener.onLoaded(drawable);
                for (ILoadingListener listener : waiters) {
                    listener.onLoaded(drawable);
                }
                pendingRequests.remove(this);
            }
        }

        @Override
        public void onFailure() {
            synchronized (pendingRequests) {
                listener.onFailure();
                for (ILoadingListener listener : waiters) {
                    listener.onFailure();
                }
                pendingRequests.remove(this);
            }
        }
    }
}
