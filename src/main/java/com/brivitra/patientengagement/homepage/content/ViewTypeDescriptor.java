/*
 * Serves as a value key for home feed view types: a card class plus five boolean flags, compared
 * field by field, so that cells needing identical construction map to one view type and can be
 * recycled for each other.
 */
package com.brivitra.patientengagement.homepage.content;

import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;

import java.util.Objects;

/**
 * A view type of the home feed: the card class and the layout flags its cell is created with.
 * Equal descriptors share a view type.
 */
class ViewTypeDescriptor {
    private final Class<? extends FeedCardType> feedCardType;
    private final boolean shouldUsePromotedLayout;
    private final boolean shouldApplyBackground;
    private final boolean shouldUseCompactLayout;
    private final boolean shouldUseLegacyCard;
    private final boolean isXOrgVV;

    /**
     * All fields are final and set only here, so a descriptor's equality and hash stay stable once
     * it is stored as a key.
     */
    ViewTypeDescriptor(Class<? extends FeedCardType> feedCardType, boolean shouldUsePromotedLayout, boolean shouldApplyBackground,
                       boolean shouldUseCompactLayout, boolean shouldUseLegacyCard, boolean isXOrgVV) {
        this.feedCardType = feedCardType;
        this.shouldUsePromotedLayout = shouldUsePromotedLayout;
        this.shouldApplyBackground = shouldApplyBackground;
        this.shouldUseCompactLayout = shouldUseCompactLayout;
        this.shouldUseLegacyCard = shouldUseLegacyCard;
        this.isXOrgVV = isXOrgVV;
    }

    Class<? extends FeedCardType> getFeedCardType() {
        return feedCardType;
    }

    boolean shouldUsePromotedLayout() {
        return shouldUsePromotedLayout;
    }

    boolean shouldApplyBackground() {
        return shouldApplyBackground;
    }

    boolean shouldUseLegacyCard() {
        return shouldUseLegacyCard;
    }

    boolean isXOrgVV() {
        return isXOrgVV;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViewTypeDescriptor)) {
            return false;
        }
        ViewTypeDescriptor other = (ViewTypeDescriptor) o;
        // Card classes are compared by reference, which is equality for Class objects; a null card
        // type equals only another null.
        return feedCardType == other.feedCardType && shouldUsePromotedLayout == other.shouldUsePromotedLayout
                && shouldApplyBackground == other.shouldApplyBackground && shouldUseCompactLayout == other.shouldUseCompactLayout
                && shouldUseLegacyCard == other.shouldUseLegacyCard && isXOrgVV == other.isXOrgVV;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal descriptors produce equal
        // hashes, as hash-based collections require.
        return Objects.hash(feedCardType, shouldUsePromotedLayout, shouldApplyBackground, shouldUseCompactLayout, shouldUseLegacyCard, isXOrgVV);
    }
}
