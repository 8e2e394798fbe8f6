package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.ImageDataSources;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Base class for the items shown in the home page feed.
 */
@JsonAdapter(FeedItemAdapter.class)
public class FeedItem extends FeedCardType implements FeedActionButtonsControl.ActionButtons {

    // region Fields

    @SerializedName("TopicId")
    private int _topicId;

    @SerializedName("Identifier")
    private String _identifier;

    @SerializedName("DisplayText")
    protected String _displayText;

    @SerializedName("IconKey")
    protected String _iconKey;

    @SerializedName("SubiconKey")
    private String _subiconKey;

    /**
     * Gson builds items through their no-arg constructors, so this initializer holds and the
     * watermark shows when the JSON omits the key.
     */
    @SerializedName("ShouldShowWatermark")
    private boolean _shouldShowWatermark = true;

    @SerializedName("Priority")
    private double _priority;

    @SerializedName("PrimaryAction")
    protected Action _primaryAction;

    @SerializedName("SecondaryAction")
    protected Action _secondaryAction;

    @SerializedName("TertiaryAction")
    protected Action _tertiaryAction;

    @SerializedName("GroupCount")
    private int _groupCount;

    @SerializedName("ActionAuditId")
    private String _actionAuditId;

    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("ActionAuditExtras")
    private Map<String, String> _actionAuditExtras;

    @SerializedName("CareEverywhereInformation")
    private CareEverywhereInformation _careEverywhereInformation;

    private boolean _isHidden;

    private boolean _shouldUsePromotedLayout = false;
    private boolean _shouldUseLegacyCard = false;
    private boolean _applyBackground = false;

    /**
     * Checked first in getSelectedPromotedViewHolderLayoutId, ahead of the font mode.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean _isIsXOrgVV = false;

    // endregion Fields

    // region Public API Properties/Methods

    /**
     * Gets the audit extras for this feed item.
     *
     * @return The audit extras for this feed item.
     */
    public Map<String, String> getActionAuditExtras() {
        return _actionAuditExtras;
    }

    /**
     * Gets the audit id for this feed item.
     *
     * @return The audit id for this feed item.
     */
    public String getActionAuditId() {
        return _actionAuditId;
    }

    /**
     * Gets the Care Everywhere info (i.e. the external org) for this feed item, if available.
     *
     * @return The Care Everywhere Information.
     */
    public CareEverywhereInformation getCareEverywhereInformation() {
        return _careEverywhereInformation;
    }

    public int getCompactPromotedViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_promoted_compact;
    }

    /**
     * Gets the display text for this feed item.
     *
     * @return The display text for this feed item.
     */
    public String getDisplayText() {
        return _displayText;
    }

    /**
     * Gets the number of indicator dots to display.
     *
     * @return The number of indicator dots to display.
     */
    public int getGroupCount() {
        return _groupCount;
    }

    /**
     * Gets the image data source for the icon displayed on this feed item.
     *
     * @return The icon's image data source.
     */
    public IImageDataSource getIcon(Context context) {
        // Resolved from _iconKey on every call; nothing is cached here.
        return ImageDataSources.getImageDataSource(context, _iconKey);
    }

    /**
     * Gets a unique identifier for this feed item.
     *
     * @return The unique identifier for this feed item.
     */
    public String getIdentifier() {
        return _identifier;
    }

    @Override
    public Action getPrimaryAction() {
        return _primaryAction;
    }

    public int getPromotedViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_promoted;
    }

    @Override
    public Action getSecondaryAction() {
        return _secondaryAction;
    }

    public int getSelectedPromotedViewHolderLayoutId() {
        // This layout takes precedence over the font-based choice below.
        if (_isIsXOrgVV) {
            return R.layout.wp_hmp_feed_promoted_time_sensitive_xorg_video_visit;
        }
        UiUtil.UIContentLayoutMode uiContentLayoutMode = UiUtil.getContentLayoutMode();
        if (uiContentLayoutMode == UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT) {
            return getCompactPromotedViewHolderLayoutId();
        } else {
            return getPromotedViewHolderLayoutId();
        }
    }

    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_base;
    }

    /**
     * Gets the IImageDataSource for the secondary icon displayed on this feed item.
     *
     * @return The Subicon's image data source.
     */
    public IImageDataSource getSubicon(Context context) {
        return ImageDataSources.getImageDataSource(context, _subiconKey);
    }

    /**
     * Gets the key for the secondary icon displayed on this feed item.
     *
     * @return The Subicon's image key.
     */
    public String getSubiconKey() {
        return _subiconKey;
    }

    @Override
    public Action getTertiaryAction() {
        return _tertiaryAction;
    }

    /**
     * Gets the topic id for this feed item.
     *
     * @return The topic id for this feed item.
     */
    public int getTopicId() {
        return _topicId;
    }

    @Override
    public int getViewHolderLayoutId() {
        // Subclasses override only the standard layout, so promoted items share the same layouts
        // whatever their type.
        if (_shouldUsePromotedLayout) {
            return getSelectedPromotedViewHolderLayoutId();
        } else {
            return getStandardViewHolderLayoutId();
        }
    }

    /**
     * Is this feed item hidden?
     *
     * @return true if this feed item is hidden, false otherwise.
     */
    public boolean isHidden() {
        return _isHidden;
    }

    public void setHidden(boolean hidden) {
        _isHidden = hidden;
    }

    @SuppressWarnings("SameParameterValue")
    public void setIsXOrgVV(boolean isXOrgVV) {
        this._isIsXOrgVV = isXOrgVV;
    }

    public void setShouldApplyBackground(boolean shouldApplyBackground) {
        this._applyBackground = shouldApplyBackground;
    }

    public void setShouldUseLegacyCard(boolean shouldUseLegacyCard) {
        this._shouldUseLegacyCard = shouldUseLegacyCard;
    }

    /**
     * Sets the promoted flag that getViewHolderLayoutId, shouldShowSideBar and
     * shouldUseCompactLayout all read.
     */
    public void setShouldUsePromotedLayout(boolean useLargeTextLayout) {
        this._shouldUsePromotedLayout = useLargeTextLayout;
    }

    public void setSubiconKey(String subiconKey) {
        _subiconKey = subiconKey;
    }

    public boolean shouldApplyBackground() {
        return _applyBackground;
    }

    @Override
    public boolean shouldShowSideBar() {
        // Promoted items never show the side bar. Standard items show it unless they are hidden.
        if (shouldUsePromotedLayout()) {
            return false;
        } else {
            return !_isHidden;
        }
    }

    /**
     * Gets whether or not to show a watermark on this feed item.
     *
     * @return True if it should be shown, false otherwise.
     */
    public boolean shouldShowWatermark() {
        return _shouldShowWatermark;
    }

    public boolean shouldUseCompactLayout() {
        // Mirrors the large-font branch of getSelectedPromotedViewHolderLayoutId.
        return shouldUsePromotedLayout() && UiUtil.getContentLayoutMode() == UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT;
    }

    public boolean shouldUseLegacyCard() {
        return _shouldUseLegacyCard;
    }

    public boolean shouldUsePromotedLayout() {
        return _shouldUsePromotedLayout;
    }

    // endregion Public API Properties/Methods
}
