/*
 * Feeds a list of wait list offers to a ListView-style widget and reuses cell views. On first
 * inflation each row keeps its OfferCellHolder as the view's tag, and OfferManager.bindOffer
 * refills it on every getView. The adapter keeps the caller's list rather than a copy, so list
 * changes show once the adapter is notified.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Offer;

/**
 * The rows of the wait list offers section: one offer cell an offer, whose Accept and Decline
 * buttons go to the listener.
 */
public class OffersAdapter extends BaseAdapter {

    private final Context context;
    private final List<Offer> offers;
    private final OfferActionListener listener;

    public OffersAdapter(Context context, List<Offer> offers, OfferActionListener listener) {
        this.context = context;
        this.offers = offers;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Offer getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever offers are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and builds a holder only when no recycled view is offered; a reused view
        // already carries its holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.wp_offercell, parent, false);
            convertView.setTag(new OfferCellHolder(convertView));
        }
        // The whole row is rebound each time, including visibility and click listeners.
        OfferManager.bindOffer(context, (OfferCellHolder) convertView.getTag(), getItem(position), position, listener);
        return convertView;
    }
}
