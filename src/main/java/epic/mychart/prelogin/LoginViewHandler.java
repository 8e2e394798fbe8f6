package epic.mychart.prelogin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListenerServerList;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPString;

import java.util.Random;

/**
 * Handle showing a registered LoginActivity
 */
public class LoginViewHandler
{
	private final LoginActivity activity;

	public LoginViewHandler(LoginActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Set up this view to show a login view.
	 *
	 * @param v the view
	 * @param server the server that we're logging in to
	 */
	public void setView(View v, WebServer server)
	{
		final ViewHolder vh = getViewHolder(v, server);

		setUpWebView(server, vh);
		setListeners(server, vh);

		// Set the labels of the login controls
		setLabels(server, vh);
		// Set background color
		setColorMask(server, vh);

		// Handle login image
		handleLoginImage(server, vh, v);

		// Modify the control IDs
		modifyIDs(vh);

		// Set up the default focus
		if (WPString.isNullOrWhiteSpace(vh.txtUsername.getText().toString()))
		{
			vh.txtUsername.requestFocus();
		}
		else
		{
			vh.txtPassword.requestFocus();
		}

		// Add activity as a listener
		vh.txtUsername.addTextChangedListener(activity);
	}

	/**
	 * Set up the webview for WebLogin if the server is configured for it.
	 * @param server
	 * @param vh
	 */
	private void setUpWebView(WebServer server, final ViewHolder vh)
	{

		// Set up webview, if applicable.
		final WebView wv = vh.webView;
		// Custom-login servers show the server page in the WebView and hide the native controls.
		// INVISIBLE rather than GONE keeps the scroll view's layout space.
		if(server.isCustomLogin())
		{
			WebSettings ws = wv.getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setCacheMode(2);
			wv.setWebChromeClient(new WebChromeClient()
			{
			});
			// Link handling and the switch to the native controls happen in LoginWebViewClient,
			// checked against the server's allowed hosts.
			wv.setWebViewClient(new LoginWebViewClient(activity, vh, server.getAllowedHosts()));
			wv.loadUrl(server.getCustomLogin());
			wv.setVisibility(View.VISIBLE);
			vh.scrollView.setVisibility(View.INVISIBLE);
		}
		else
		{
			vh.webView.setVisibility(View.INVISIBLE);
			vh.scrollView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Counterpart of setView. It removes the activity's text watcher, which setView adds on every
	 * call, so run it before a view is set up again. A null view, or one never set up, is ignored.
	 */
	public void voidView(View v)
	{
		if (v != null)
		{
			final ViewHolder vh = (ViewHolder) v.getTag();
			if (vh != null)
			{
				vh.txtUsername.removeTextChangedListener(activity);
			}
		}
	}

	/**
	 * @param v the view
	 */
	public void scrubPassword(View v)
	{
		if (v != null)
		{
			final ViewHolder vh = (ViewHolder) v.getTag();
			if (vh != null)
			{
				vh.txtPassword.setText("");
			}
		}
	}

	// Get all references to the display controls
	private ViewHolder getViewHolder(View v, WebServer server)
	{
		// The holder is cached in the view's tag so findViewById runs only on the first setup.
		// Other methods read the tag and treat null as not set up.
		ViewHolder vh = (ViewHolder) v.getTag();

		if (vh == null)
		{
			vh = new ViewHolder();
			vh.txtUsername = (TextView) v.findViewById(R.id.LoginItem_txtUserName);
			vh.txtPassword = (TextView) v.findViewById(R.id.LoginItem_txtPassword);
			vh.txtName = (TextView) v.findViewById(R.id.LoginItem_Name);
			vh.btnLogin = (Button) v.findViewById(R.id.LoginItem_btnLogin);
			vh.customServer = (TextView) v.findViewById(R.id.LoginItem_CustomServerURL);
			vh.bannerImg = (ImageView) v.findViewById(R.id.LoginItem_BannerImg);
			vh.loadingView = v.findViewById(R.id.LoginItem_LoadingContainer);
			vh.scrollView = (ScrollView) v.findViewById(R.id.LoginItem_ScrollView);
			vh.webView = (WebView) v.findViewById(R.id.LoginItem_WebView);
			vh.vgItmContainer = (ViewGroup) v.findViewById(R.id.LoginItem_Container);
			vh.vgRoot = (ViewGroup) v.findViewById(R.id.LoginItem_Root);

			v.setTag(vh);
		}

		// A null server (from setupBitmap) keeps the imageUrl from the latest setView, which the
		// download callback compares against.
		if (server != null)
		{
			vh.imageUrl = server.getLoginImageURL();
		}

		return vh;
	}


	// We don't want duplicate IDs, so create new IDs for each of the main views
	private void modifyIDs(ViewHolder vh)
	{
		// Each new ID is unique within the activity. The next-focus links below must use these IDs
		// so focus moves username -> password -> login button inside this item only.
		Random rand = new Random();
		int username = generateID(rand);
		int password = generateID(rand);
		int login = generateID(rand);

		vh.txtUsername.setId(username);
		vh.txtPassword.setId(password);
		vh.btnLogin.setId(login);

		vh.txtUsername.setNextFocusDownId(password);
		vh.txtUsername.setNextFocusRightId(password);
		vh.txtPassword.setNextFocusUpId(username);
		vh.txtPassword.setNextFocusLeftId(username);
		vh.txtPassword.setNextFocusDownId(login);
		vh.txtPassword.setNextFocusRightId(login);
		vh.btnLogin.setNextFocusUpId(password);
		vh.btnLogin.setNextFocusLeftId(password);
	}

	/**
	 * Draws random IDs until one is not found anywhere in the activity's views.
	 */
	private int generateID(Random rand)
	{
		int id = Math.abs(rand.nextInt());
		while (activity.findViewById(id) != null)
		{
			id = Math.abs(rand.nextInt());
		}
		return id;
	}

	// Set up the labels and texts of the controls
	private void setLabels(WebServer server, ViewHolder vh)
	{
		vh.txtUsername.setHint(server.getLoginIDLabel());
		vh.txtPassword.setHint(server.getLoginPWLabel());
		// The saved username is filled in here. setView reads it afterwards to pick the initial
		// focus.
		vh.txtUsername.setText(activity.getSavedUsername(server));
		vh.txtName.setText(server.getName());
	}

	// Set up all the listeners for the login controls
	private void setListeners(final WebServer server, final ViewHolder vh)
	{
		vh.txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The Enter key (null event or IME_NULL) and the keyboard's Done or Next action
				// all submit. A key event counts only on ACTION_DOWN, so the down and up of one
				// press do not submit twice.
				if (((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) && ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_NULL)))
				{
					activity.handleLoginAttempt(server, vh.txtUsername, vh.txtPassword);
					return true;
				}
				return false;
			}
		});

		// Now set up the button listeners
		vh.btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.handleLoginAttempt(server, vh.txtUsername, vh.txtPassword);
			}
		});
	}

	private void setColorMask(WebServer server, ViewHolder vh)
	{
		// Forces full alpha on the server's RGB value, e.g. 0x3366CC becomes 0xFF3366CC.
		int color = 0xFF000000;
		color |= server.getLoginColor();

		// Set new color mask
		Drawable d = vh.vgRoot.getBackground();
		// mutate() makes the filter change only this drawable, not others sharing its resource
		// state.
		d.mutate();
		// SCREEN only lightens the background toward the server color.
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SCREEN);
		d.setColorFilter(colorFilter);

		setButtonColor(color, vh);
	}

	private void setButtonColor(int color, ViewHolder vh)
	{
		int buttonColor = getButtonColor(color, vh);
		// Set color mask
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
		// MULTIPLY tints the button background with the derived color.
		Drawable d = vh.btnLogin.getBackground();
		d.mutate();
		d.setColorFilter(colorFilter);
	}

	/**
	 * Grey colors (saturation 0) fall back to the default button color. Other colors keep hue and
	 * value, with saturation raised to at least 0.3, e.g. HSV(210, 0.1, 0.8) becomes HSV(210, 0.3,
	 * 0.8).
	 */
	@SuppressWarnings("deprecation")
	private int getButtonColor(int color, ViewHolder vh)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		int buttonColor;
		// Checking if color is grayscale (no saturation)
		if (hsv[1] == 0)
		{
			// Use default login color if grayscale
			buttonColor = vh.btnLogin.getContext().getResources().getColor(R.color.DefaultLogInButtonColor);
		}
		else
		{
			// Otherwise, just use the hue
			// But we don't want just any color, we want a color with at least 30% saturation
			if (hsv[1] < 0.3f)
			{
				hsv[1] = 0.3f;
			}
			buttonColor = Color.HSVToColor(hsv);
		}
		return buttonColor;
	}

	// Set up the bitmap for the login image, and check against the downloaded bitmap
	private void handleLoginImage(WebServer server, ViewHolder vh, View v)
	{
		// Show login image if exists
		if (!server.isCustom())
		{
			// If we have a login image, set it as the loaded image
			if (server.getLoginImage() != null)
			{
				setupBitmap(vh.bannerImg, vh.loadingView, server.getLoginImage());
			}

			// Otherwise we have a normal image we can set for now - but only if the login image URL is empty or is the regular image URL
			else if (server.getImage() != null && (WPString.isNullOrWhiteSpace(server.getLoginImageURL()) || server.getLoginImageURL().equalsIgnoreCase(server.getImageHandle())))
			{
				setupBitmap(vh.bannerImg, vh.loadingView, server.getImage());
			}

			// Otherwise, let's start downloading the real login image
			else
			{
				// Shows the loading view and starts a download. The result is applied only if the
				// view still expects this image URL.
				loadBitmap(v, server, vh.bannerImg, vh.loadingView);
			}
			vh.customServer.setVisibility(View.GONE);
		}
		// For custom servers, we don't have an image, so show the custom url
		else
		{
			vh.customServer.setText(server.getUrl());
			vh.customServer.setVisibility(View.VISIBLE);
			// Custom servers have no downloaded image, so the bundled placeholder is shown and the
			// loading view hidden.
			vh.bannerImg.setImageResource(R.drawable.custom_server);
			vh.loadingView.setVisibility(View.GONE);
			vh.bannerImg.setVisibility(View.VISIBLE);
		}
	}

	// Assign the view parameters for the bitmap set up and set the bitmap
	private void setupBitmap(View v, Bitmap orgImage)
	{
		// Passing a null server leaves vh.imageUrl as the latest setView set it.
		final ViewHolder vh = getViewHolder(v, null);

		setupBitmap(vh.bannerImg, vh.loadingView, orgImage);
	}

	// Actually do the work for setting the bitmap
	private void setupBitmap(ImageView bannerImg, View loadingView, Bitmap orgImage)
	{
		// A null bitmap means the image is still pending: the loading view is shown and the banner
		// hidden.
		if (orgImage != null)
		{
			bannerImg.setImageBitmap(orgImage);
			loadingView.setVisibility(View.GONE);
			bannerImg.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingView.setVisibility(View.VISIBLE);
			bannerImg.setVisibility(View.GONE);
		}
	}

	// Download the bitmap
	public void loadBitmap(View v, final WebServer server, ImageView bannerImg, final View loadingView)
	{
		// The loading view stays until the callback sets a bitmap. onTaskFailed changes nothing,
		// so it also stays after a failure.
		loadingView.setVisibility(View.VISIBLE);
		bannerImg.setVisibility(View.GONE);

		WPAsyncTask<Bitmap> task = new WPAsyncTask<Bitmap>(activity, new WPAsyncListenerServerList<Bitmap>(v, server) {
			@Override
			public void onTaskCompleted(Bitmap data)
			{
				if (data != null)
				{
					// Cached on the server even if the view has moved on, so the next setView can
					// use it directly.
					server.setLoginImage(data);

					// The view may have been rebound to another server during the download. Its
					// holder's imageUrl says which image it expects now.
					final ViewHolder vh = (ViewHolder) this.v.getTag();

					// Set the image if the login image for the downloaded image is this server's login image
					if (vh != null && !WPString.isNullOrWhiteSpace(vh.imageUrl) && vh.imageUrl.equals(server.getLoginImageURL()))
					{
						LoginViewHandler.this.setupBitmap(this.v, data);
					}
				}
			}

			@Override
			public void onTaskFailed(WPCallInformation callInfo)
			{
			}

		});
		// No progress dialog is shown; the inline loading view shows progress instead.
		task.setShowDialog(false);
		task.getImageFromUrl(server.getLoginImageURL());
	}

	public void onKeyboardChange(View v, WebServer webServer, boolean softKeyboardOut)
	{
		// Scroll to top of login block if keyboard is open
		if (softKeyboardOut)
		{
			final ViewHolder vh = getViewHolder(v, webServer);
			// Runs later on the UI thread. It scrolls so that 10 px remain above the username
			// field.
			vh.scrollView.post(new Runnable() {
				@Override
				public void run()
				{
					vh.scrollView.scrollTo(0, vh.txtUsername.getTop() - 10);
				}
			});
		}
	}

	/**
	 * Go back the current server's webview, switching back to the layout if necessary.
	 *
	 * @param view
	 *            the view holding the server's controls.
	 * @return True if webview could go back, or if it switched back to the server's controls. False if the backpress
	 *         needs to be handled by the activity.
	 */
	public boolean onBackPressed(View view, WebServer webserver)
	{
		if (view != null)
		{
			final ViewHolder vh = (ViewHolder) view.getTag();
			if (vh != null)
			{
				final WebView wv = vh.webView;
				// If the login controls are showing, switch back to the webview.
				if (canSwitchToWebView(view, webserver))
				{
					backToCustom(view);
					activity.hideControlsForWebView(wv, false); // false for just
																// going back
					return true;
				}
				else if (wv.canGoBack())
				{
					// A current index of 0 or 1 means this step returns to the first page, so the
					// controls are updated for going back.
					boolean atStart = wv.copyBackForwardList().getCurrentIndex() <= 1;
					wv.goBack();
					if (atStart)
					{
						activity.hideControlsForWebView(wv, false); // false for
																	// just
																	// going
																	// back
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Matches onBackPressed: returns true exactly when that method would handle the press.
	 */
	public boolean canGoBack(View view, WebServer webserver)
	{
		if (view != null)
		{
			final ViewHolder vh = (ViewHolder) view.getTag();
			if (vh != null)
			{
				final WebView wv = vh.webView;
				if (wv.canGoBack() || canSwitchToWebView(view, webserver))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Switch from the login layout back to the webview with animation.
	 * @param view the view of the server login module
	 */
	@SuppressWarnings("deprecation")
	public void backToCustom(View view)
	{
		if (view != null)
		{
			final ViewHolder vh = (ViewHolder) view.getTag();
			if (vh != null)
			{
				// Switching to the custom login webview
				Animation animOut = AnimationUtils.loadAnimation(activity, R.anim.myc_pseudobackingactivity);
				animOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The controls are hidden only once their exit animation has ended.
						vh.scrollView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
						// The WebView becomes visible as the controls start leaving, so both show
						// during the transition.
						vh.webView.setVisibility(View.VISIBLE);
					}

				});
				vh.scrollView.startAnimation(animOut);
				Animation animIn = AnimationUtils.loadAnimation(activity, R.anim.myc_pseudobackedtoactivity);
				animIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
					}
				});
				// The WebView starts halfway through the controls' exit, e.g. a 400 ms exit gives
				// a 200 ms offset.
				animIn.setStartOffset(animOut.getDuration() / 2);
				vh.webView.setAnimation(animIn);
			}
		}
	}

	/**
	 * Check if the given view can switch from the login controls layout to the
	 * webview layout.
	 *
	 * @param view
	 *            the view of the active webserver
	 * @param ws
	 *            the webserver of the active view
	 * @return True is the webserver only uses a webview login layout, and the
	 *         given view is showing the login controls, false if not
	 *         applicable.
	 */
	public boolean canSwitchToWebView(View view, WebServer ws)
	{
		// Only custom-login servers have a WebView to return to. A WebView that is not visible
		// means the native controls are showing.
		if (ws.isCustomLogin() && view != null && view.getTag() != null && view.getTag() instanceof ViewHolder)
		{
			final ViewHolder vh = (ViewHolder) view.getTag();
			if (vh.webView.getVisibility() != View.VISIBLE)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * View holder pattern to help with performance.
	 */
	class ViewHolder
	{
		TextView txtUsername;
		TextView txtPassword;
		TextView txtName;
		Button btnLogin;
		TextView customServer;
		ImageView bannerImg;
		View loadingView;
		ScrollView scrollView;
		WebView webView;
		String imageUrl;
		ViewGroup vgItmContainer;
		ViewGroup vgRoot;
	}
}
