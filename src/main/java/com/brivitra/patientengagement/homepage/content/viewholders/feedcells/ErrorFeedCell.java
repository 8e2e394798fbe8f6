/*
 * Renders an error card in the feed. bind sets the error text and the item's action label, chosen
 * by the error type, before running the base binding. bindWithMenu also stores a menu callback and
 * binds the action buttons with this cell as their handler. openMenuAction then forwards menu
 * selections to that callback. A feed-wide failure shows a generic title with a reload action; a
 * failure in one feature shows the item's own text with the organization's switch-patients label.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

public class ErrorFeedCell extends FeedCell {

    /**
     * Looked up in bind itself rather than in initViews, because bind uses it before calling
     * super.bind.
     */
    TextView errorTextView;
    /**
     * Set only by bindWithMenu. It stays null if the plain bind is used, and then menu actions are
     * not forwarded.
     */
    FeedCellCallbacks menuHandler;

    public ErrorFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(FeedCardType item) {
            if (item instanceof ErrorFeedItem) {
                errorTextView = findViewById(R.id.wp_feed_error_textview);

                ErrorFeedItem errorFeedItem = (ErrorFeedItem) item;
                // The action label is written onto the item itself, so the base binding and the
                // action buttons bound afterwards see the label chosen here.
                if (errorFeedItem.getErrorType() == ErrorFeedItem.ErrorType.feedFailure) {
                    errorFeedItem.setErrorAction(getContext().getString(R.string.wp_home_feed_button_reload));
                    errorTextView.setText(getContext().getString(R.string.wp_home_feed_error_title));
                } else if (errorFeedItem.getErrorType() == ErrorFeedItem.ErrorType.featureFailure){
                    OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
                    //Get switch patients custom string
                    if(orgContext != null) {
                        IPEOrganization org = orgContext.getOrganization();
                        if(org != null) {
                            errorFeedItem.setErrorAction(org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SWITCH_PATIENTS));
                        }
                    }
                    //show individual error text
                    errorTextView.setText(errorFeedItem.getDisplayText());
                }
            }

        // Runs after the error-specific setup, unlike the other cells, so the base binding sees
        // the updated action label.
        super.bind(item);
    }

    /**
     * Order matters: bind first sets the action label on the item, and bindActions then uses that
     * label. The person passed in is forwarded to the action buttons.
     */
    public void bindWithMenu(FeedCardType item, FeedCellCallbacks handler, IPEPerson person) {
        bind(item);
        menuHandler = handler;
        if (item instanceof FeedItem) {
            FeedItem feedItem = (FeedItem) item;
            actionButtons.bindActions(feedItem, null, person, this, feedItem);
        }
    }

    /**
     * The inherited handling runs first, then the stored callback, if any, receives the same
     * context, person and feature.
     */
    @Override
    public void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature) {
        super.openMenuAction(context, person, menuFeature);

        if(menuHandler != null) {
            menuHandler.openMenuAction(context, person, menuFeature);
        }
    }
}
