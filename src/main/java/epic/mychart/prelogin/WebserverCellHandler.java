package epic.mychart.prelogin;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListenerServerList;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPString;

/**
 * Builds and sets up the view for the lisview. ListView containing the list of available servers.
 *
 */
public class WebserverCellHandler
{
    private boolean isEditMode;
    private String draggingID = "";

    public WebserverCellHandler()
    {
    }

    /**
     * Builds and sets the layout of a single list item from above.
     * @param v Child Current item.
     * @param server The given organization object for the given list item being created.
     */
    public void setView(View v, WebServer server)
    {
        // Binding the holder also records this server's image handle, which the async completion
        // check below compares against.
        ViewHolder vh = getViewHolder(v, server);

        if(server.getImage() != null) {
            setImage(vh.loadingView, vh.bannerView, server.getImage());
        } else {
            // Hide the banner first so a reused row never shows the previous server's image while
            // this one loads.
            hideImage(vh);
            getImageForServerAndView(v, vh.loadingView, vh.bannerView, server);
        }

        //Fill the view children with the info for the user
        vh.titleView.setText(server.getMyChartBrandName());
        vh.subtitleView.setText(server.getLocationsString());
        vh.nameView.setText(server.getName());

        //Is this a custom item? Then it will have a different look. No delete button, etc
        if(!server.isCustom())
        {
            // Only non-custom servers get delete and drag controls, and only in edit mode.
            // INVISIBLE rather than GONE keeps the row layout the same in both modes.
            vh.deleteView.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
            vh.draggableView.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
        }
        else
        {
            //Default
            vh.deleteView.setVisibility(View.INVISIBLE);
            vh.draggableView.setVisibility(View.INVISIBLE);
        }

        //Set the background state
        v.setBackgroundResource(isEditMode ? R.drawable.webserver_background : R.drawable.webserver_background_selector);
        // The row whose org ID matches the one being dragged stays invisible. getOrgID() must not
        // be null here.
        v.setVisibility(!server.getOrgID().equals(draggingID) ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setImage(final View loadingView, final ImageView bannerView, final Bitmap image) {
        bannerView.setImageBitmap(image);
        bannerView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }
    protected void getImageForServerAndView(final View v, final View loadingView, final ImageView bannerView, final WebServer server)
    {
        loadingView.setVisibility(View.VISIBLE);
        //Image needs to be gotten
        WPAsyncTask<Bitmap> task = new WPAsyncTask<Bitmap>(new WPAsyncListenerServerList<Bitmap>(v, server) {

            @Override
            public void onTaskCompleted(Bitmap data) {
                if (data != null) {
                    // Cache the bitmap on the server even when the row has moved on, so the next
                    // setView for it skips the fetch.
                    item.setImage(data);
                    // The holder's imageUrl is overwritten on every bind, so it identifies the
                    // server the row shows now.
                    ViewHolder vh = (ViewHolder) this.v.getTag();
                    // We may have recycled our holder for a different item. We don't want the wrong
                    // image in the wrong place, so ensure that these images still match up.
                    if (vh != null && !WPString.isNullOrWhiteSpace(vh.imageUrl)
                            && vh.imageUrl.equals(item.getImageHandle())) {
                        WebserverCellHandler.this.setImage(loadingView, bannerView, data);
                    }
                }
            }

            @Override
            public void onTaskFailed(WPCallInformation parameter) {

            }
        });
        task.getImageFromUrl(server.getImageHandle());
    }

    public void hideImage(ViewHolder vh) {
        vh.bannerView.setVisibility(View.GONE);
        vh.loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Set the edit mode on or off
     */
    public void setEditMode(boolean isEditMode)
    {
        // Rows already bound keep their old look until setView is called on them again.
        this.isEditMode = isEditMode;
    }

    /**
     * Retrieve a viewholderfrom the tag, or create and set a new one as the tag.
     * Only find the view by ID once.
     * Make the view the viewholder's referenced view and return that newly tagged viewholder.
     */
    private ViewHolder getViewHolder(View v, WebServer server) {
        ViewHolder vh = (ViewHolder) v.getTag();
        if (vh == null) {
            vh = new ViewHolder();
            vh.bannerView = (ImageView) v.findViewById(R.id.ListItem_Banner);
            vh.deleteView = v.findViewById(R.id.WebServerListItem_Delete);
            vh.draggableView = v.findViewById(R.id.ListItem_Draggable);
            vh.loadingView = v.findViewById(R.id.WebServerListItem_Loading);
            vh.nameView = (TextView) v.findViewById(R.id.WebServerListItem_Name);
            vh.subtitleView = (TextView) v.findViewById(R.id.ListItem_SubTitle);
            vh.titleView = (TextView) v.findViewById(R.id.ListItem_Title);
            v.setTag(vh);
        }
        // Record the image URL used for this view. The holder may be reused for another
        // server, so we use the server instead of the vh.
        vh.imageUrl = server.getImageHandle();
        return vh;
    }

    public void setDragging(String orgID)
    {
        // As with edit mode, this only affects rows bound by later setView calls.
        draggingID = orgID;
    }

    private static class ViewHolder {
        ImageView bannerView;
        View deleteView;
        View draggableView;
        String imageUrl;
        View loadingView;
        TextView nameView;
        TextView subtitleView;
        TextView titleView;
    }
}
