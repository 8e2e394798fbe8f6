/*
 * Renders one message-bubble row: the sender's name, a preview of the text, an optional sent date
 * and side icon, and a bubble with a tail tinted either from the item's tab color or from a
 * warning palette. bind looks up the child views on first use, tints freshly loaded drawables for
 * the bubble and both tail pieces, and then picks the avatar. When the sender is a user whose id
 * matches a person in the item's patient context, that person's photo is shown; otherwise a
 * provider portrait is loaded. The two photo views share one spot, and the unused one is made
 * INVISIBLE.
 */
package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.auxiliary.BrandingHelper;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ProviderTextBubbleViewModel;

import java.util.List;

public class ProviderTextBubbleControl extends LinearLayout {

    protected ProviderImageView providerPhoto;
    protected PersonImageView personPhoto;
    protected MyChartTextView personName;
    protected MyChartTextView messagePreview;
    protected ImageView messageTail;
    protected ImageView messageTailBorder;
    protected View messageBackground;
    private MyChartTextView dateSent;
    private ImageLoaderImageView nextToBubbleIcon;

    public ProviderTextBubbleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderTextBubbleControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Finds children by id after inflation; bind calls it the first time while personName is still
     * null.
     */
    protected void initViews(){
        providerPhoto = findViewById(R.id.wp_provider_photo);
        personPhoto = findViewById(R.id.wp_person_photo);
        personName = findViewById(R.id.wp_person_name);
        messagePreview = findViewById(R.id.wp_message_preview);
        messageTail = findViewById(R.id.wp_message_tail);
        messageTailBorder = findViewById(R.id.wp_message_tail_border);
        messageBackground = findViewById(R.id.wp_message_background);
        dateSent = findViewById(R.id.wp_date_sent);
        nextToBubbleIcon = findViewById(R.id.wp_feed_next_to_bubble_icon);
    }

    /**
     * Expects a non-null item, because its colors, texts and patient context are read with no null
     * check on the item itself.
     */
    public void bind(ProviderTextBubbleViewModel item) {
        if(personName == null) {
            initViews();
        }
        // The photo colors always follow the tab color, even in warning style
        int tabBorderColor = ColorUtils.blendARGB(BrandingHelper.getPersonColor(item.getTabColor(), getContext()), Color.WHITE, 0.5f);
        // Blending toward white lightens the tab color. At 0.5, a pure red (255, 0, 0) becomes
        // (255, 127, 127), and the 0.85 background takes 85% of each channel from white.
        int tabBackgroundColor = ColorUtils.blendARGB(BrandingHelper.getPersonColor(item.getTabColor(), getContext()), Color.WHITE, 0.85f);
        int borderColor = tabBorderColor;
        int backgroundColor = tabBackgroundColor;
        // Warning style changes only the bubble and tail colors, to a light grey border and a
        // warning background half-blended with white; the photo keeps the tab colors.
        if (item.getIsWarningStyle()){
            borderColor = getResources().getColor(R.color.wp_LightGrey, null);
            backgroundColor = ColorUtils.blendARGB(getResources().getColor(R.color.wp_softwarningbackground, null), Color.WHITE, 0.5f);
        }
        personName.setText(item.getPersonName());
        messagePreview.setText(item.getMessagePreview());
        // A null or empty sent date collapses the date view.
        if (!StringUtils.isNullOrEmpty(item.getDateSentDisplayText())){
            dateSent.setText(item.getDateSentDisplayText());
            dateSent.setVisibility(VISIBLE);
        } else {
            dateSent.setVisibility(GONE);
        }
        // The side icon is optional in the layout, and when it is present it is shown only for
        // items that supply an icon.
        if (nextToBubbleIcon != null){
            if (item.getNextBubbleIcon() != null){
                nextToBubbleIcon.loadImage(item.getNextBubbleIcon(), null, null, null, null);
                nextToBubbleIcon.setVisibility(VISIBLE);
            } else {
                nextToBubbleIcon.setVisibility(GONE);
            }
        }

        // The bubble is a two-layer drawable: layer 0 is tinted as the fill and layer 1 as the
        // border.
        LayerDrawable bubbleDrawable = (LayerDrawable)ContextCompat.getDrawable(getContext(), R.drawable.wp_message_bubble_oval);
        if (bubbleDrawable != null){
            // mutate gives this drawable its own state, so tinting it does not change other
            // bubbles loaded from the same resource.
            bubbleDrawable.mutate();
            bubbleDrawable.getDrawable(0).setTint(backgroundColor);
            bubbleDrawable.getDrawable(1).setTint(borderColor);
        }

        // Both tail pieces are fetched again on each bind and tinted to match the bubble's fill
        // and border.
        Drawable tail = ContextCompat.getDrawable(getContext(), R.drawable.wp_hmp_new_tail);
        Drawable tailBorder = ContextCompat.getDrawable(getContext(), R.drawable.wp_hmp_new_tail_border);

        UiUtil.tintDrawable(tail, backgroundColor);
        UiUtil.tintDrawable(tailBorder, borderColor);

        messageTail.setImageDrawable(tail);
        messageTailBorder.setImageDrawable(tailBorder);
        messageBackground.setBackground(bubbleDrawable);
        boolean isMyChartUser = item.isSenderMyChartUser();
        String userWPRID = item.getSenderWprId();

        // Only a sender flagged as a user and carrying an id is looked up among the patient
        // context's people.
        if (isMyChartUser && userWPRID != null) {

            List<IPEPerson> people;
            people = item.getPatientContext().getPersonList();


            if (people != null) {
                boolean isProxyViewer = false;
                for (IPEPerson pe : people) {
                    // Ids are compared ignoring case and the first match wins; that person's photo
                    // is drawn at size 48 with the tab border color.
                    if (pe != null && userWPRID.equalsIgnoreCase(pe.getIdentifier())){
                        isProxyViewer = true;
                        personPhoto.setPerson(pe, 48, tabBorderColor);
                        break;
                    }
                }

                if (isProxyViewer) {
                    providerPhoto.setVisibility(INVISIBLE);
                    personPhoto.setVisibility(VISIBLE);
                    // Returning here skips loading the provider portrait below.
                    return;
                }
            }
        }

        // Used for other senders, for users with no id and for users not found in the people list;
        // the portrait takes the tab colors and a 1 dp border converted to pixels.
        providerPhoto.loadPortraitWithSize(item.getPersonImage(), item.getPersonNameWithoutAdjustment(),
                                           item.getPatientContext(), tabBackgroundColor,
                                           tabBorderColor, (int) UiUtil.dpToPx(getContext(), 1.0f));
        // INVISIBLE, unlike GONE, keeps the hidden photo's space in the layout.
        personPhoto.setVisibility(INVISIBLE);
        providerPhoto.setVisibility(VISIBLE);
    }
}
