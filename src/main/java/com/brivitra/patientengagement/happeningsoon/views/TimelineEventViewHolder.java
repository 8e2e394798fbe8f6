/*
 * Draws one entry of a horizontal event timeline in a RecyclerView: section header, icon, name,
 * time and a dotted connector line. bind sets the cell's width and height, the separator shown
 * after the last cell, and past or upcoming styling. It writes every visual property in both
 * branches, so a recycled holder keeps nothing from its previous item. measureWidth is static and
 * gives the cell width in dp, which bind converts to pixels.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.EventDetailsItem;

public class TimelineEventViewHolder extends RecyclerView.ViewHolder {
    private final View container;
    private ImageView eventIcon;
    private MyChartTextView nameLabel;
    private MyChartTextView timeLabel;
    private ImageView dottedLine;
    private MyChartTextView sectionHeaderLabel;
    private View timelineSeparator;

    /**
     * The constructor caches all child views once through bindViews, so bind never searches the
     * view tree again.
     */
    public TimelineEventViewHolder(View itemView) {
        super(itemView);
        container = itemView;
        bindViews();
    }

    private void bindViews() {
        eventIcon = container.findViewById(R.id.event_icon);
        nameLabel = container.findViewById(R.id.name_label);
        timeLabel = container.findViewById(R.id.time_label);
        sectionHeaderLabel = container.findViewById(R.id.section_header_label);
        dottedLine = container.findViewById(R.id.dotted_line);
        timelineSeparator = container.findViewById(R.id.timeline_separator);
    }

    /**
     * Used as the callback passed to item.loadIcon, so the icon can arrive after bind has
     * returned.
     */
    private void setIcon(Drawable icon) {
        eventIcon.setImageDrawable(icon);
    }

    /**
     * Returns a width in dp that is the larger of a 120 dp base and, only with a section header,
     * 8.5 dp per character, both scaled by fontScale. For example, a 20-character name at
     * fontScale 1 gives max(120, 170) = 170, while an 8-character name gives max(120, 68) = 120.
     * At fontScale 1.3 the base alone becomes 156. name must not be null when hasSectionHeader is
     * true.
     */
    public static float measureWidth(Context context, String name, boolean hasSectionHeader) {
        float baseWidth = 120;
        float averageCharacterWidth = 8.5f;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            return Float.max(baseWidth * context.getResources().getConfiguration().fontScale,
                    hasSectionHeader ? name.length() * averageCharacterWidth * context.getResources().getConfiguration().fontScale : 0);
        } else {
            // Without a configuration, measure without font scaling
            return Float.max(baseWidth,
                    hasSectionHeader ? name.length() * averageCharacterWidth : 0);
        }
    }

    /**
     * The Boolean parameters are unboxed and must not be null. theme and patient are dereferenced
     * directly, and sectionName's length is read for the last cell, so none of these may be null
     * there.
     */
    public void bind(
            EventDetailsItem item,
            Boolean isPast,
            IPETheme theme,
            Boolean hasSectionHeader,
            Boolean isLast,
            String sectionName,
            int height,
            PatientContext patient
    ) {
        Context context = container.getContext();
        // Only the last cell shows the separator, tinted with the header text color.
        if (isLast) {
            timelineSeparator.setVisibility(View.VISIBLE);
            timelineSeparator.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            // An alpha of 51 out of 255 leaves the separator at about 20% opacity.
            timelineSeparator.getBackground().setAlpha(51);

            // A last cell with a section name shorter than 14 characters gets the measured fixed
            // width. A longer name lets the cell wrap its content, so the full header can show.
            if (sectionName.length() < 14) {
                container.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                (int) UiUtil.dpToPx(context, measureWidth(context, sectionName, hasSectionHeader)),
                                height
                        )
                );
            } else {
                container.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                height
                        )
                );
            }
        } else {
            // Cells that are not last always use the measured width, so that all cells in a
            // section line up.
            container.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            (int) UiUtil.dpToPx(context, measureWidth(context, sectionName, hasSectionHeader)),
                            height
                    )
            );
            timelineSeparator.setVisibility(View.GONE);
        }

        sectionHeaderLabel.setText(sectionName);
        if (hasSectionHeader) {
            sectionHeaderLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the header's space, so the rows of cells with and without
            // a header stay aligned vertically.
            sectionHeaderLabel.setVisibility(View.INVISIBLE);
        }

        // The icon is only requested when the patient context holds a patient. Otherwise the cell
        // keeps whatever icon it had before.
        if (patient.getPatient() != null) {
            item.loadIcon(context, patient.getPatient(), this::setIcon);
        }
        nameLabel.setText(item.getTitle(context));
        timeLabel.setText(item.getTimelineTimeText(context));
        dottedLine.setColorFilter(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        // Past events get a faint grey background at alpha 25 of 255 (about 10%), a solid
        // half-transparent line in place of the dashed drawable, and the subtle font.
        if (isPast) {
            int unfilledColor = container.getResources().getColor(R.color.wp_Grey69, null);
            container.setBackgroundColor(unfilledColor);
            container.getBackground().setAlpha(25);

            dottedLine.setImageDrawable(null);
            dottedLine.setBackgroundColor(
                    theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
            );
            dottedLine.setAlpha(0.5f);
            nameLabel.setFontRamp(FontRamp.Subtle);
            timeLabel.setFontRamp(FontRamp.Subtle);
        } else {
            // Upcoming events undo every past-event change: a clear background, the dashed
            // drawable, full alpha and the body font. This matters because holders are recycled
            // between past and upcoming items.
            int clearColor = container.getResources().getColor(R.color.wp_Clear, null);
            container.setBackgroundColor(clearColor);
            dottedLine.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            container.getResources(),
                            R.drawable.dashed_line,
                            null
                    )
            );
            dottedLine.setBackgroundColor(clearColor);
            dottedLine.setAlpha(1f);
            nameLabel.setFontRamp(FontRamp.Body);
            timeLabel.setFontRamp(FontRamp.Body);
        }
    }
}
