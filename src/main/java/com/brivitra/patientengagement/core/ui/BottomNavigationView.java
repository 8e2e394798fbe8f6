/*
 * Shows a row of tappable navigation items, each built from a NavigationItem and driven by a
 * NavigationItemViewHolder. populateItems, or setItems which calls it, must run first. It inflates
 * one view per item, gives every view the same weight, and routes each holder's clicks back to
 * this view. A click on an unselected item reaches onItemSelected, which notifies the outside
 * listener and then updates the holders: those whose id matches become selected and the rest
 * unselected, with each change animating the label size and the icon's top margin. Badge counts go
 * the other way, as updateItemCount finds holders by id and rebinds their views.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout implements INavigationItemClickListener{
    /**
     * Holds the NavigationItemViewHolder objects in display order. It is null until populateItems
     * runs and is replaced by each call to it.
     */
    List items;
    /**
     * Outside receiver of selections, set through setListener; it may stay null.
     */
    INavigationItemClickListener listener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Called by a holder's onClick, or directly by code that wants to change the selection. The
     * outside listener is told first, so while it runs the holders still show the old selection.
     * Example: ids 1, 2 and 3 with 1 selected and id 3 passed. Holder 1 is deselected and holder 3
     * selected, both animated, while holder 2 gets no call. Holders already in the right state are
     * skipped, so nothing re-animates.
     */
    @Override
    public void onItemSelected(int id) {
        if (listener != null) {
            listener.onItemSelected(id);
        }
        for (int i = 0; i < items.size();i++) {
            if (NavigationItemViewHolder.isSelected((NavigationItemViewHolder) items.get(i)) && NavigationItem.getId(NavigationItemViewHolder.getItemOf((NavigationItemViewHolder) items.get(i))) != id) {
                ((NavigationItemViewHolder) items.get(i)).setSelected(false);
            } else if (!NavigationItemViewHolder.isSelected((NavigationItemViewHolder) items.get(i)) && NavigationItem.getId(NavigationItemViewHolder.getItemOf((NavigationItemViewHolder) items.get(i))) == id){
                ((NavigationItemViewHolder) items.get(i)).setSelected(true);
            }
        }
    }

    /**
     * Plain data for one entry. The static getters let the enclosing view read the private fields,
     * and setBadgeCount lets a holder change the count after construction.
     */
    public static class NavigationItem {
        private IImageDataSource imageSource;
        private int id;
        private Drawable icon;
        private String title;
        private String contentDescription;
        private int badgeCount;

        /**
         * Constructor for the BottomNavigationView that will be set with setItems() to create an item in the BottomNavigationView
         * @param id The ID to associate with the NavigationItem
         * @param icon The icon to display for the NavigationItem
         * @param title The text associated with the NavigationItem
         * @param initialBadgeCount The initial count when the BottomNavigationView is created. This count can be changed after
         *                         creation by using updateItemCount() with the id of the item
         */
        public NavigationItem(int id, Drawable icon, String title, int initialBadgeCount){
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.badgeCount = initialBadgeCount;
            // With an empty description, bindViews uses the title as the accessibility text.
            this.contentDescription = "";
        }

        static String getContentDescription(NavigationItem item) {
            return item.contentDescription;
        }

        static int getBadgeCount(NavigationItem item) {
            return item.badgeCount;
        }

        static Drawable getIcon(NavigationItem item) {
            return item.icon;
        }

        static IImageDataSource getImageSource(NavigationItem item) {
            return item.imageSource;
        }

        static int getId(NavigationItem item) {
            return item.id;
        }

        static String getTitle(NavigationItem item) {
            return item.title;
        }

        static void setBadgeCount(NavigationItem item, int count) {
            item.badgeCount = count;
        }
    }

    protected class NavigationItemViewHolder implements View.OnClickListener {
        private NavigationItem item;
        /**
         * Last applied selection state. updateSelection compares against it to decide whether to
         * animate, then overwrites it.
         */
        private boolean selected;
        /**
         * Receives this item's clicks; populateItems passes the enclosing BottomNavigationView.
         */
        private INavigationItemClickListener listener;
        private ImageLoaderImageView iconView;
        private MyChartTextView labelView;
        private TextView countView;
        private View itemView;

        private int activeColor;
        private int inactiveColor;
        /**
         * When true, the label takes the subtle style color in both states, while the icon still
         * switches between the active and inactive tints.
         */
        private boolean subtleText;

        public NavigationItemViewHolder(NavigationItem item, View itemView, boolean selected, int activeColor, int inactiveColor, boolean rippleEffect, boolean subtleText, int iconSizePx, INavigationItemClickListener listener) {
            this.item = item;
            this.itemView = itemView;
            this.selected = selected;
            this.listener = listener;

            this.activeColor = activeColor;
            this.inactiveColor = inactiveColor;
            this.subtleText = subtleText;

            // The icon is forced square at iconSizePx on each side.
            this.iconView = itemView.findViewById(R.id.wp_icon);
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            layoutParams.width = iconSizePx;
            layoutParams.height = iconSizePx;
            iconView.setLayoutParams(layoutParams);
            this.labelView = itemView.findViewById(R.id.wp_label);
            this.countView = itemView.findViewById(R.id.wp_count);

            // The ripple is colored with the active color and has no content or mask layer. It
            // replaces the item view's background.
            if (rippleEffect) {
                ColorStateList colorStateList = ColorStateList.valueOf(this.activeColor);
                RippleDrawable mask = new RippleDrawable(colorStateList, null, null);

                itemView.setBackground(mask);
            }

            itemView.setOnClickListener(this);
            AccessibilityUtil.setAccessibilityRole(itemView, AccessibilityUtil.Role.BUTTON);

            // bindViews tints the icon by the initial state. updateSelection then applies the
            // colors for that state without animating.
            bindViews();
            updateSelection(selected, false);
        }

        static boolean isSelected(NavigationItemViewHolder holder) {
            return holder.selected;
        }

        static ImageLoaderImageView getIconView(NavigationItemViewHolder holder) {
            return holder.iconView;
        }

        static MyChartTextView getLabelView(NavigationItemViewHolder holder) {
            return holder.labelView;
        }

        static NavigationItem getItemOf(NavigationItemViewHolder holder) {
            return holder.item;
        }

        /**
         * Animates the label from startSize to endSize over 300 ms. The sizes come from
         * getDimension, so they are pixels, which is why COMPLEX_UNIT_PX is used.
         */
        private void animateTextSize(float startSize, float endSize) {
            ValueAnimator animator = ValueAnimator.ofFloat(startSize, endSize);
            animator.setDuration(300); // Animation duration in milliseconds

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Retrieve the animated value
                    float animatedValue = (float) animation.getAnimatedValue();

                    // Update the text size based on the animated value
                    NavigationItemViewHolder.getLabelView(NavigationItemViewHolder.this).setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue);
                }
            });

            animator.start();
        }

        /**
         * Animates the icon's top margin over 300 ms, truncating each frame's value to an int. The
         * cast below requires the icon's parent to be a RelativeLayout; any other parent throws
         * ClassCastException.
         */
        private void animateTopMargin(float fromValue, float toValue) {
            ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setDuration(300); // Duration in milliseconds

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();

                    // Update the icon's top margin
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getIconView(NavigationItemViewHolder.this).getLayoutParams();
                    layoutParams.topMargin = (int) value;
                    getIconView(NavigationItemViewHolder.this).setLayoutParams(layoutParams);
                }
            });

            animator.start();
        }

        /**
         * A Drawable icon takes precedence. The item's own drawable object is tinted and set, so
         * the same object is retinted on every state change. Otherwise the image source is loaded
         * and tinted in processImage once it arrives. With neither, the icon is cleared.
         */
        private void applyIconTint(int color) {
            if (NavigationItem.getIcon(this.item) != null) {
                Drawable drawableToTint = NavigationItem.getIcon(this.item);
                UiUtil.tintDrawable(drawableToTint, color);
                iconView.setImage(drawableToTint);
            } else if (NavigationItem.getImageSource(this.item) != null) {
                iconView.loadImage(NavigationItem.getImageSource(this.item),
                        null,
                        null,
                        null,
                        new ImageLoaderImageView.IImageProcessor() {
                            @Override
                            public Drawable processImage(BitmapDrawable imageDrawable) {
                                UiUtil.tintDrawable(imageDrawable, color);
                                return imageDrawable;
                            }
                        });
            } else {
                iconView.setImage(null);
            }
        }

        /**
         * Pushes the item's data into the views: tint by the stored selection, title, content
         * description and badge.
         */
        private void bindViews() {
            applyIconTint(selected ? activeColor : inactiveColor);
            labelView.setText(NavigationItem.getTitle(item));

            if (!StringUtils.isNullOrEmpty(NavigationItem.getContentDescription(item))) {
                itemView.setContentDescription(NavigationItem.getContentDescription(item));
            } else {
                itemView.setContentDescription(NavigationItem.getTitle(item));
            }

            // The badge shows only for positive counts; a count of 7 shows "7". Zero or a negative
            // count hides it as INVISIBLE, which keeps its layout space.
            if (NavigationItem.getBadgeCount(item) > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(NavigationItem.getBadgeCount(item) + "");
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
        }

        public NavigationItem getItem() {
            return item;
        }

        /**
         * Used by onItemSelected. It always requests animation, which still runs only when the
         * state flips.
         */
        public void setSelected(boolean selected) {
            updateSelection(selected, true);
        }

        /**
         * Colors and icon tint are applied on every call. The size and margin animations run only
         * when animateIfNecessary is true and the state actually changes. Without them, the label
         * size and icon margin are left as they are.
         */
        public void updateSelection(boolean selected, boolean animateIfNecessary) {
            // The subtle color is read from the FontRamp.Subtle text style on every call.
            int subtleColor = MyChartTextView.findTextStyle(FontRamp.Subtle).getColor(false);

            if (selected) {
                if (animateIfNecessary && !this.selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    animateTopMargin(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));

                }

                labelView.setTextColor(subtleText ? subtleColor : activeColor);
                applyIconTint(activeColor);
            } else {

                if (animateIfNecessary && this.selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));
                    animateTopMargin(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }

                labelView.setTextColor(subtleText ? subtleColor : inactiveColor);
                applyIconTint(inactiveColor);
            }

            // Stored last because the checks above compare against the previous state; setting it
            // earlier would stop every animation.
            this.selected = selected;
        }

        /**
         * Writes the count into the NavigationItem and rebinds all views, which also reapplies the
         * icon tint for the current state.
         */
        public void setBadgeCount(int count) {
            NavigationItem.setBadgeCount(item, count);
            bindViews();
        }

        @Override
        public void onClick(View v) {
            // Clicking the already selected item does nothing. Otherwise the id goes to listener,
            // which populateItems sets to the enclosing view, and the selection is changed there
            // rather than here.
            if (!selected) {
                listener.onItemSelected(NavigationItem.getId(item));
            }
        }

    }

    /**
     * Creates and inserts the BottomNavigationView views with the given NavigationItems
     * @param items List of NavigationItem objects
     * @param selectedId The id of the currently selected item
     * @param selectedColor The color for the selected item
     */
    public void setItems(List items, int selectedId, int selectedColor) {
        // Uses wp_TabBarItemColor for unselected items, turns the ripple on and subtle text off,
        // and takes the icon size from a dimension resource.
        populateItems(items,
                selectedId,
                selectedColor,
                getContext().getResources().getColor(R.color.wp_TabBarItemColor),
                true,
                false,
                getContext().getResources().getDimensionPixelSize(R.dimen.wp_bottom_navigation_icon_size));
    }

    public void populateItems(List items, int selectedId, int selectedColor, int unselectedColor, boolean rippleEffect, boolean subtleUnselectedText, int iconSizePx){
        // The holder list and the item views are replaced. Only items whose id equals selectedId
        // start selected. If no id matches, none is selected.
        removeAllViews();
        this.items = new ArrayList();
        LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Each item view gets MATCH_PARENT and weight 1, so the items split the layout's length
        // evenly along its orientation.
        LayoutParams itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        itemParams.weight = 1f;
        for (int i = 0; i< items.size(); i++) {
            // Inflated with attachToRoot false, so the view is added explicitly with the weighted
            // params.
            View view = inflater.inflate(R.layout.wp_gen_bottom_navigation_item, this, false);
            addView(view, itemParams);
            // Each holder reports clicks to this view, so they come back through onItemSelected.
            // If several items share selectedId, all of them start selected.
            this.items.add(new NavigationItemViewHolder((NavigationItem) items.get(i), view, NavigationItem.getId((NavigationItem) items.get(i)) == selectedId, selectedColor, unselectedColor, rippleEffect, subtleUnselectedText, iconSizePx, this));
        }
    }

    /**
     * Updates the badge count displayed for the item with the given id
     * @param id ID of the item that needs to update its count
     * @param count New value for the count
     */
    public void updateItemCount(int id, int count){
        // Before the first populateItems this is a no-op. Every holder with a matching id is
        // updated, so duplicate ids all change; an unknown id changes nothing.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (NavigationItem.getId(((NavigationItemViewHolder) items.get(i)).getItem())  == id) {
                    ((NavigationItemViewHolder) items.get(i)).setBadgeCount(count);
                }
            }
        }
    }

    /**
     * Sets the object that will be notified when a navigation item is selected
     * @param listener Object that is implementing INavigationItemClickListener
     */
    public void setListener(INavigationItemClickListener listener) {
        // Replaces any earlier listener. Null stops notification, because onItemSelected checks
        // for it.
        this.listener = listener;
    }

}
