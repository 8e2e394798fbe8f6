/*
 * Shows one attachment full-screen, either playing it as a video or displaying it as an image.
 * doLoad takes the attachment URI from the launching intent's data and its kind from the TYPE
 * extra. displayData then shows the matching view and hides the other. Instance state is neither
 * saved nor restored here, so the intent alone decides what is shown.
 */
package epic.mychart.messages;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;

/**
 * Provides a full-screen preview for an attachment.
 * @extra Data - The URI of the attachment to preview.
 * @extra TYPE - The type of the attachment. 
 *
 */
public class AttachmentPreviewActivity extends
        TitledMyChartActivity {

	private Uri attachmentUri;
	private Attachment.AttachmentType attachmentType;
	private VideoView videoView;
	private ImageView imageView;
	
	public static String TYPE = "type";
	
	@Override
	protected int layoutID()
	{
		return (R.layout.attachmentpreview);
	}

	@Override
	protected void doLoad() {
		Intent i = getIntent();
		attachmentUri = i.getData();
		String type = i.getExtras().getString(TYPE);
		// A type string that getEnum maps to VIDEO plays as video; any other result, null
		// included, falls to the image branch in displayData.
		attachmentType = Attachment.AttachmentType.getEnum(type);
		displayData();
	}

	@Override
	protected void packInstanceState(Bundle outState) {
		return;
	}

	@Override
	protected void unpackInstanceState(Bundle savedInstanceState) {
		return;
	}

	@Override
	protected Object packNonConfigurationInstance() {
		return null;
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object data) {
		return false;
	}
	
	@Override
	protected void setupBasicLayout()
	{
		videoView = (VideoView) findViewById(R.id.AttachmentPreview_VideoPreview);
		imageView = (ImageView) findViewById(R.id.AttachmentPreview_ImagePreview);
	}

	@Override
	protected void displayData() {
		
		if (this.attachmentType == Attachment.AttachmentType.VIDEO)
		{
			videoView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			videoView.setVideoURI(attachmentUri);
			videoView.setMediaController(new MediaController(this));
			videoView.requestFocus();
			// Playback starts as soon as the URI is set, and the MediaController attached above
			// supplies the on-screen controls.
			videoView.start();
		}
		else
		{
			imageView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
			imageView.setImageURI(attachmentUri);
		}
		
	}

	@Override
	protected boolean isDataDisplayed() {
		return false;
	}

	@Override
	protected boolean isDataReady() {
		return attachmentUri != null && attachmentType != null;
	}

	@Override
	protected void onDestroy()
	{
		// Only images hold a bitmap here. Recycling it frees its pixel memory at once, and
		// clearing the view afterwards keeps the view from drawing a recycled bitmap.
		if (attachmentType == Attachment.AttachmentType.IMAGE)
		{
			BitmapDrawable bd = (BitmapDrawable)imageView.getDrawable();
			if (bd != null)
			{
				bd.getBitmap().recycle();
			}
			imageView.setImageBitmap(null);
		}

		super.onDestroy();
	}
	

}
