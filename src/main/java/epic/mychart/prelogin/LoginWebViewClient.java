package epic.mychart.prelogin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import epic.mychart.android.R;
import epic.mychart.springboard.WPCustomFeature;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPWeb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class LoginWebViewClient extends WebViewClient
{
	/**
	 * Lowercased URI of the home page. Arriving there again counts as being home. It is null until
	 * the first page starts.
	 */
	private Uri homeUri;
	/**
	 * When empty, links are checked against the home host instead.
	 */
	private final ArrayList<String> allowedHosts = new ArrayList<String>(1);

	private final LoginViewHandler.ViewHolder viewHolder;
	private final LoginActivity activity;

	public LoginWebViewClient(LoginActivity activity, LoginViewHandler.ViewHolder vh, Collection<? extends String> allowedHosts)
	{
		viewHolder = vh;
		this.activity = activity;
		// A null or empty collection leaves the list empty, which selects the home-host check.
		if (allowedHosts != null && allowedHosts.size() > 0)
		{
			this.allowedHosts.addAll(allowedHosts);
		}
    }

	@Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url)
	{
		// A fixed locale keeps the prefix checks independent of the device locale, e.g. Turkish
		// dotted i.
		String lowUrl = url.toLowerCase(Locale.US);

		// The page's openlogin link swaps the WebView for the native login controls. Returning
		// true cancels the load.
		if(lowUrl.startsWith("epicmychart://openlogin"))
		{
			// Animate the webview out of view.
			Animation outAnim = AnimationUtils.loadAnimation(viewHolder.webView.getContext(), R.anim.myc_pseudoopeningactivity);
			outAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					viewHolder.webView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationStart(Animation animation)
				{
				}
			});
			viewHolder.webView.startAnimation(outAnim);

			// And bring the login controls in while the webview is animating
			// out.
			Animation inAnim = AnimationUtils.loadAnimation(viewHolder.webView.getContext(), R.anim.myc_pseudoopenedactivity);
			inAnim.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
					viewHolder.scrollView.setVisibility(View.VISIBLE);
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
			// The controls start animating in halfway through the WebView's exit.
			inAnim.setStartOffset(outAnim.getDuration() / 2);

			viewHolder.scrollView.setAnimation(inAnim);

			activity.hideControlsForWebView(view, true);
			return true;
		}
		else if (lowUrl.startsWith("epicmychart://googleplay/"))
		{
			Uri uri = Uri.parse(url);

			List<String> pathSegments = uri.getPathSegments();
			int pathSegmentsCount = pathSegments.size();

			String packageName = "";
			String bundleIdent = "";
			if (pathSegmentsCount > 0) {
				packageName = pathSegments.get(pathSegmentsCount - 1);
				if (pathSegmentsCount > 1) {
					bundleIdent = pathSegments.get(pathSegmentsCount - 2);
				}
			}

			Intent intent = WPUtil.makeIntentFromPackageAndClassName(activity, packageName, "");
			WPUtil.launchIntentOrPlayStore(activity, intent, bundleIdent, false, -1, WPCustomFeature.WPFeatureType.APP);
			return true;
		}
		else if (allowedHosts.isEmpty() && WPWeb.applicationShouldHandleUrlWithAllowedHost(lowUrl, homeUri.getHost())
			|| !allowedHosts.isEmpty() && WPWeb.applicationShouldHandleUrlWithAllowedHosts(lowUrl, allowedHosts))
		{
			// Go to browser
			activity.setOutUrl(url);
			// Returning true keeps the WebView from loading the URL while the user decides.
			activity.displayYesNoAlert(R.string.web_gotobrowser, -1, R.string.web_yes, R.string.web_no, url);
			return true;
		}

		// And pass everything else on
		activity.hideControlsForWebView(view, !isGoingHome(lowUrl, null)); // false for going back
		return false;
	}

	@Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		super.doUpdateVisitedHistory(view, url, isReload);
		// Lowercased to match homeUri, which is always stored in lowercase.
		boolean isGoingHome = isGoingHome(url.toLowerCase(Locale.US), view);
		// Since we've landed somewhere new, clear webView's history so that we
		// don't double back.
		if (isGoingHome)
		{
			// Clearing history at home makes canGoBack false there, so back leaves the WebView
			// instead of stepping to earlier pages.
			view.clearHistory();
		}
		activity.hideControlsForWebView(view, !isGoingHome); // false for going back
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		// Only the first page started becomes home; force is false, so later pages never replace
		// it.
		setHome(url, false);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		activity.hideControlsForWebView(view, !isGoingHome(url.toLowerCase(Locale.US), view));
	}


	/**
	 * Check if arriving at 'lowUrl' means we've gone home.
	 * @param lowUrl the new url in all lowercase.
	 * @param view the webview.
	 * @return
	 *   True means LoginWebview is back home, so hide the back button.
	 *   False means LoginWebview should show the back button.
	 */
	private boolean isGoingHome(String lowUrl, WebView view)
	{
		// With no back history, the current page becomes home and counts as home. Otherwise home
		// is set only if unset and then compared. A null view always takes the comparison path.
		boolean result = true;
		Uri lowUri = Uri.parse(lowUrl);

		// Set home to the url if the webview cannot go back.
		if (view != null && !view.canGoBack())
		{
			setHome(lowUri, true);
		}
		else
		{
			// Set home to lowUrl if no home has been set.
			setHome(lowUri, false);
			// Uri equality compares the full string, so a different query or fragment means not
			// home.
			result = homeUri.equals(lowUri);
		}

		return result;
	}

	/**
	 * Lowercases the URL so homeUri matches the lowercase URLs it is compared with.
	 */
	private void setHome(String url, boolean force)
	{
		if (force || homeUri == null)
		{
			setHome(Uri.parse(url.toLowerCase(Locale.US)), true);
		}
	}

	private void setHome(Uri uri, boolean force)
	{
		if (force || homeUri == null)
		{
			homeUri = uri;
		}
	}
}
