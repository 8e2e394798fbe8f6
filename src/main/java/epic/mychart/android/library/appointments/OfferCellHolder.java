/*
 * Looks up a wait list offer cell's views once per inflated row. OffersAdapter stores the holder
 * as the row's tag, so recycled rows are rebound without new findViewById calls. All fields are
 * final and set only in the constructor.
 */
package epic.mychart.android.library.appointments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * Holds the views of a wait list offer cell (R.layout.wp_offercell). OfferManager.bindOffer fills them.
 */
public class OfferCellHolder {
	public final View root;
	public final TextView topic;
	public final TextView date;
	public final TextView time;
	public final TextView provider;
	public final TextView expiration;
	public final View acceptButton;
	public final View declineButton;
	public final ProgressBar progress;

	/**
	 * root must be inflated from wp_offercell. With any other layout these lookups return null,
	 * and bindOffer throws a NullPointerException when it sets text or visibility.
	 */
	public OfferCellHolder(View root) {
		this.root = root;
		topic = root.findViewById(R.id.wp_offercell_topic);
		date = root.findViewById(R.id.wp_offercell_date);
		time = root.findViewById(R.id.wp_offercell_time);
		provider = root.findViewById(R.id.wp_offercell_provider);
		expiration = root.findViewById(R.id.wp_offercell_expiration);
		acceptButton = root.findViewById(R.id.wp_offercell_accept);
		declineButton = root.findViewById(R.id.wp_offercell_decline);
		progress = root.findViewById(R.id.wp_offercell_progress);
	}
}
