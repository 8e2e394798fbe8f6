/*
 * Supplies the image for the empty-feed card and chooses between two paths by whether the current
 * organization has the HP_REMOVE_FUN_ICONS feature. With the feature, the image is the drawable
 * resource named by the icon key passed in. Without it, each item draws a random built-in image
 * once and keeps it. Draws come from a static pool shared by all instances, so items get distinct
 * images until all nine are used and the pool refills.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import android.content.Context;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Feed item that's displayed when there's no other feed items available.
 */
public class ZeroStateFeedItem extends FeedItem {
    private static int[] ZERO_STATE_DRAWABLES = new int[] {
        R.drawable.healthfeed_zerostateboat,
        R.drawable.healthfeed_zerostateglasses,
        R.drawable.healthfeed_zerostatehelicopter,
        R.drawable.healthfeed_zerostatehotairballoon,
        R.drawable.healthfeed_zerostatekite,
        R.drawable.healthfeed_zerostateplant,
        R.drawable.healthfeed_zerostatestar,
        R.drawable.healthfeed_zerostatesubmarine,
        R.drawable.healthfeed_zerostatesun
    };

    /**
     * Images not yet handed out. The list is built lazily from ZERO_STATE_DRAWABLES and refilled
     * when it is empty.
     */
    private static List<Integer> imageIdsRemaining;

    private int _zeroStateDrawableId = 0;
    private String _zeroStateIconKey;

    public ZeroStateFeedItem() { }

    /**
     * Constructor that also takes in a String iconKey
     */
    public ZeroStateFeedItem(String zeroStateIconKey) {
        _zeroStateIconKey = zeroStateIconKey;
    }

    public int getDrawableId(Context context) {
        ContextProvider contextProvider = ContextProvider.getInstance();
        IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
        List<IPEUser> user = ContextProvider.getInstance().getOrganizationContext().getUsers();
        // Takes the organization from the user context of the first user listed in the
        // organization context, and checks the feature there.
        IPEOrganization curOrg = contextProvider.getUserContext(org, user.get(0)).getOrganization();
        if(curOrg.isFeatureAvailable(SupportedFeature.HP_REMOVE_FUN_ICONS)){
            // Remove the "fun" drawables and only show the image returned in the backend.
            if(StringUtils.isNullOrEmpty(getZeroStateIconKey())){
                return 0;
            }
            // Looks up a drawable by the key's name in this app's package. Android returns 0 when
            // no such resource exists, the same value returned for a missing key.
            return context.getResources().getIdentifier(getZeroStateIconKey(), "drawable", context.getPackageName());
        }
        else {
            // If no other image, pick a random image that hasn't been used yet.
            if (_zeroStateDrawableId == 0) {
                if (imageIdsRemaining == null || imageIdsRemaining.size() == 0) {
                    imageIdsRemaining = new ArrayList<>();
                    for (int id : ZERO_STATE_DRAWABLES) {
                        imageIdsRemaining.add(id);
                    }
                }
                int randomIndex = new Random().nextInt(imageIdsRemaining.size());
                _zeroStateDrawableId = imageIdsRemaining.get(randomIndex);
                imageIdsRemaining.remove(randomIndex);
            }
            return _zeroStateDrawableId;
        }
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_zero_state;
    }
    public String getZeroStateIconKey(){return _zeroStateIconKey;}

}
