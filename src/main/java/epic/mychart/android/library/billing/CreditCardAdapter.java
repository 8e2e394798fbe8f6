/*
 * Feeds a Spinner with the saved payment cards plus one extra row at the end for adding a new
 * card. getView picks the row kind by position. Both kinds share one layout and one view holder,
 * so a recycled row of either kind can be refilled as the other. The drop-down list reuses getView
 * and then shows the check mark only on the row whose index was set through setSelectedPosition.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.List;

public class CreditCardAdapter extends BaseAdapter implements SpinnerAdapter {
    private List<CreditCard> cardlist;
    private Activity activity;
    /**
     * Index of the row that gets the check mark in the drop-down; it starts at 0, the first card,
     * until setSelectedPosition changes it.
     */
    private int selectedItemIndex;
    
    private static final int TYPE_CREDIT_CARD = 0;
    private static final int TYPE_ADD_NEW = 1;

    public CreditCardAdapter(List<CreditCard> cardlist, Activity activity) {
        this.cardlist = cardlist;
        this.activity = activity;
    }

    /**
     * Swaps the backing list and activity; rows on screen change only when the adapter's observers
     * are next notified.
     */
    public void AddList(List<CreditCard> cardlist, Activity activity) {
        this.cardlist = cardlist;
        this.activity = activity;
    }

    public int getCount() {
    	// item at the end of the list is the add new view
        return cardlist.size() + 1;
    }

    /**
     * Returns null for the last position, the add-new row, so callers must check before using the
     * card.
     */
    public CreditCard getItem(int position) {
        if (position < cardlist.size()) {
            return cardlist.get(position);
        } else {
          //that last item is the 'add new' item.
          return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        View row = getView(position, convertView, parent);
        
        // The add-new row never shows the check mark, even when selectedItemIndex equals its
        // position. INVISIBLE keeps the mark's space, so checked and unchecked rows line up.
        if(getItemViewType(position) != TYPE_ADD_NEW && position == selectedItemIndex){
        	((ImageView) row.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox)).setVisibility(View.VISIBLE);
        }else{
        	((ImageView) row.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox)).setVisibility(View.INVISIBLE);
        }
        
        return row;
     }
    
    public int getViewTypeCount(){
    	// A Spinner takes only adapters of one view type (Spinner.setAdapter throws otherwise); both
    	// rows inflate the same layout and set every part they show.
    	return 1;
    }

    public int getItemViewType(int position){
    	// Only the position equal to the list size is the add-new row; for example, with 3 cards,
    	// positions 0 to 2 are cards and 3 is add-new.
    	return ((position == cardlist.size())? TYPE_ADD_NEW : TYPE_CREDIT_CARD);
    }

    // This function creates a list view for the spinner
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view;
    	
    	switch(getItemViewType(position)){
    	case TYPE_ADD_NEW:
    		view = getAddNewView(position, convertView, parent);
    		break;
    	case TYPE_CREDIT_CARD:
    		view = getCreditCardView(position, convertView, parent);
    		break;
    	default:
    		view = convertView;
    	}
    	
    	return view;
    }
    
    /**
     * Fills a card row. On first use it inflates the shared layout and caches its views in a
     * CardViewHolder; otherwise it reuses the holder from the tag of the recycled row.
     */
    private View getCreditCardView(int position, View convertView, ViewGroup parent){
    	CreditCard card = null;
    	CardViewHolder viewHolder;
        if (position < this.cardlist.size()) {
            card = this.cardlist.get(position);
        }

        if(convertView == null){
        	viewHolder = new CardViewHolder();
        	convertView = activity.getLayoutInflater().inflate(R.layout.wp_bil_credit_card_list_item, null);
        	viewHolder.creditCardBrand = convertView.findViewById(R.id.CreditCardListItem_Brand);
			viewHolder.cardHolderName = convertView.findViewById(R.id.CreditCardListItem_Title); 
			viewHolder.last4Digits = convertView.findViewById(R.id.CreditCardListItem_Last4Digits); 
			viewHolder.expDate = convertView.findViewById(R.id.CreditCardListItem_ExpirationDate); 
			viewHolder.selectedCardCheckbox = convertView.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox);
			viewHolder.addIcon = convertView.findViewById(R.id.CreditCardListItem_AddIcon);
			viewHolder.addCardLabel = convertView.findViewById(R.id.CreditCardListItem_AddCardLabel);
    		
    		convertView.setTag(viewHolder);
        }else{
        	viewHolder = (CardViewHolder)convertView.getTag();
        }
        
        if(card != null){
	    	// The name, expiry and digit views are set visible again because a recycled row may
	    	// last have been the add-new row, which hides them.
	    	viewHolder.cardHolderName.setText(card.getCardHolderName()); 
	    	viewHolder.cardHolderName.setVisibility(View.VISIBLE);
			// The month and year are passed as format arguments in that order.
			viewHolder.expDate.setText(activity.getString(R.string.wp_billing_creditcardexpirationdate,
					card.getExpirationMonth(), card.getExpirationYear()));
	        viewHolder.last4Digits.setText(activity.getString(R.string.wp_billing_creditcardlastfour,
	                        card.getLastFourDigits()));
	        viewHolder.expDate.setVisibility(View.VISIBLE);
	        viewHolder.last4Digits.setVisibility(View.VISIBLE);
	        	
	        	// The card's brand id is cast to int and mapped to a drawable, where 0 means no
	        	// known brand. In that case the old image is cleared so a recycled row doesn't
	        	// keep another card's icon.
	        	int resource = BillingUtils.getImageResource((int) card.getCardType().getId());
				if (resource != 0) {
					viewHolder.creditCardBrand.setVisibility(View.VISIBLE);
					viewHolder.creditCardBrand.setImageResource(resource);
				} else {
					viewHolder.creditCardBrand.setImageDrawable(null);
				}
				
			// The add-new parts are hidden and the check mark is reset; getDropDownView sets the
			// mark afterwards for the drop-down.
			viewHolder.selectedCardCheckbox.setVisibility(View.INVISIBLE);
			viewHolder.addIcon.setVisibility(View.INVISIBLE);
			viewHolder.addCardLabel.setVisibility(View.INVISIBLE);
        }
		
		return convertView;
    }
    
    public View getAddNewView(int position, View convertView, ViewGroup parent) {
    	CardViewHolder viewHolder;
        if(convertView == null){
        	viewHolder = new CardViewHolder();
        	convertView = activity.getLayoutInflater().inflate(R.layout.wp_bil_credit_card_list_item, null);
        	viewHolder.creditCardBrand = convertView.findViewById(R.id.CreditCardListItem_Brand);
			viewHolder.cardHolderName = convertView.findViewById(R.id.CreditCardListItem_Title); 
			viewHolder.last4Digits = convertView.findViewById(R.id.CreditCardListItem_Last4Digits); 
			viewHolder.expDate = convertView.findViewById(R.id.CreditCardListItem_ExpirationDate); 
			viewHolder.selectedCardCheckbox = convertView.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox);
			viewHolder.addIcon = convertView.findViewById(R.id.CreditCardListItem_AddIcon);
			viewHolder.addCardLabel = convertView.findViewById(R.id.CreditCardListItem_AddCardLabel);
    		
    		convertView.setTag(viewHolder);
        }else{
        	viewHolder = (CardViewHolder)convertView.getTag();
        }
        
    	// Uses GONE so the card parts take no space and the add icon and label fill the row.
    	viewHolder.expDate.setVisibility(View.GONE);
    	viewHolder.last4Digits.setVisibility(View.GONE); 
    	viewHolder.creditCardBrand.setVisibility(View.GONE);
    	viewHolder.cardHolderName.setVisibility(View.GONE);
    	viewHolder.selectedCardCheckbox.setVisibility(View.GONE);
    	viewHolder.addIcon.setVisibility(View.VISIBLE);
		viewHolder.addCardLabel.setVisibility(View.VISIBLE);
		
		return convertView;
    }
    
    public int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	public void setSelectedPosition(int itemIndex) {
		this.selectedItemIndex = itemIndex;
	}
    
    /**
     * Caches a row's views so recycled rows skip findViewById; the same holder serves both row
     * kinds.
     */
    private static class CardViewHolder{
    	ImageView creditCardBrand;
    	TextView cardHolderName;
    	TextView last4Digits;
    	TextView expDate;
    	ImageView selectedCardCheckbox;
    	ImageView addIcon;
    	TextView addCardLabel;
    }
}
