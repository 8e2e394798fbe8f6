package epic.mychart.prelogin;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.R;

import java.util.ArrayList;
import java.util.Stack;

// For the "Pre-login" view pager, with one login page per web server.
public class LoginAdapter extends PagerAdapter
{
    private final ArrayList<WebServer> serverList;
    private final LayoutInflater inflater;
    private final LoginViewHandler handler;
    private final Stack<View> unusedViews;
    private final SparseArray<View> activeViews;

    public LoginAdapter(LoginActivity host, ArrayList<WebServer> webServers)
    {
        serverList = webServers;
        inflater = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        handler = new LoginViewHandler(host);

        unusedViews = new Stack<View>();
        activeViews = new SparseArray<View>();
    }

    @Override
    public int getCount()
    {
        // We just have one page for each potential data source
        return serverList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // If the view is linked to the object instance by itself
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        WebServer server = serverList.get(position);

        // Get previously used page view
        View pageView = null;
        if(!unusedViews.isEmpty())
        {
            pageView = unusedViews.pop();
        }
        if(pageView == null)
        {
            pageView = inflater.inflate(R.layout.loginitem, null);
        }

        // Set up the layout
        handler.setView(pageView, server);

        // "Instantiate"
        container.addView(pageView);

        activeViews.put(position, pageView);
        return pageView;
    }

    @Override
    public String getPageTitle(int position)
    {
        return serverList.get(position).getName();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View view = (View)object;
        container.removeView(view);
        handler.voidView(view);
        unusedViews.push(view);
        activeViews.remove(position);
    }

    public void scrubPassword(int pageToScrub)
    {
        View view = activeViews.get(pageToScrub);
        handler.scrubPassword(view);
    }

    public void onKeyboardChange(boolean softKeyboardOut, int page)
    {
        View view = activeViews.get(page);

        handler.onKeyboardChange(view, serverList.get(page), softKeyboardOut);

        // Update the page on the left...
        if(page > 0)
        {
            view = activeViews.get(page - 1);
            if(view != null)
            {
                handler.onKeyboardChange(view, serverList.get(page - 1), softKeyboardOut);
            }
        }

        // ...and on the right.
        if(page < serverList.size() - 1)
        {
            view = activeViews.get(page + 1);
            if(view != null)
            {
                handler.onKeyboardChange(view, serverList.get(page + 1), softKeyboardOut);
            }
        }
    }

    public boolean canGoBack(int page)
    {
        return handler.canGoBack(activeViews.get(page), serverList.get(page));
    }

    public boolean onBackPressed(int page)
    {
        return handler.onBackPressed(activeViews.get(page), serverList.get(page));
    }

    public void backToCustom(int page)
    {
        handler.backToCustom(activeViews.get(page));
    }

    public boolean canSwitchToWebView(int page)
    {
        return handler.canSwitchToWebView(activeViews.get(page), serverList.get(page));
    }
}
