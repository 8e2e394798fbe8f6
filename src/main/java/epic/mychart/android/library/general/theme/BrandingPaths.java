package epic.mychart.android.library.general.theme;

import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where a website keeps the files of one branding: its style sheet and its images (library.svg and the background
 * image). Paths are relative to the website url. Either read from the server's branding paths answer (then
 * setWebsiteUrl and updatePaths) or built from the branding id alone.
 */
public class BrandingPaths implements IBrandedAssetsProvider, Serializable {

    @SerializedName("BrandingId")
    private String brandingId;

    @SerializedName("StyleSheetPath")
    private String styleSheetPath;

    @SerializedName("AssetPath")
    private String assetPath;

    @SerializedName("BackgroundImagePath")
    private String backgroundImagePath;

    @SerializedName("AssetsEnabled")
    private boolean assetsEnabled;

    private String websiteUrl;

    private transient ThemeImageLoader svgImageLoader;

    public static String getBrandingPathsUrl(String websiteUrl, String brandingId) {
        return websiteUrl + "branding/paths?brandingId=" + brandingId;
    }

    public BrandingPaths(String brandingId, String websiteUrl) {
        this.brandingId = brandingId;
        this.websiteUrl = websiteUrl;
        updatePaths();
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    /**
     * Fills the paths the server left out with the branding id's default folders and drops the image loader, so it
     * is made again for the current paths.
     */
    public void updatePaths() {
        String folder = StringUtils.isNullOrEmpty(brandingId) ? "" : brandingId + "/";
        if (StringUtils.isNullOrEmpty(styleSheetPath)) {
            styleSheetPath = folder + "styles/branding.css";
        }
        if (StringUtils.isNullOrEmpty(assetPath)) {
            assetPath = folder + "images/";
        }
        if (StringUtils.isNullOrEmpty(backgroundImagePath)) {
            backgroundImagePath = assetPath + "background.png";
        }
        svgImageLoader = null;
    }

    public String getStyleSheetPath() {
        return styleSheetPath;
    }

    /**
     * The loader of the images in the branding's library.svg; null without a website url.
     */
    public ThemeImageLoader getSvgImageLoader() {
        if (svgImageLoader == null && !StringUtils.isNullOrEmpty(getBaseUrl())) {
            svgImageLoader = new ThemeImageLoader(getBaseUrl() + getAssetPath(), isAssetsEnabled());
        }
        return svgImageLoader;
    }

    @Override
    public String getBaseUrl() {
        return websiteUrl != null ? websiteUrl : "";
    }

    @Override
    public String getAssetPath() {
        return assetPath != null ? assetPath : "";
    }

    @Override
    public String getBackgroundImagePath() {
        return backgroundImagePath != null ? backgroundImagePath : "";
    }

    @Override
    public String getAssetId() {
        return brandingId != null ? brandingId : "";
    }

    @Override
    public boolean isAssetsEnabled() {
        return assetsEnabled;
    }

    @Override
    public void preloadMenuImages() {
        ThemeImageLoader loader = getSvgImageLoader();
        if (loader != null) {
            loader.preloadMenuImages();
        }
    }

    @Override
    public void clearCache() {
        svgImageLoader = null;
    }

    @Override
    public void getImageForKey(String key, ImageLoader.ILoadingListener listener) {
        ThemeImageLoader loader = getSvgImageLoader();
        if (loader == null) {
            listener.onFailure();
            return;
        }
        loader.loadImage(key, listener);
    }

    @Override
    public Bitmap getImageForKeyFromLocal(String key) {
        ThemeImageLoader loader = getSvgImageLoader();
        return loader != null ? loader.getBitmap(key) : null;
    }
}
