package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * ComponentActivity with a custom toolbar.  Use for INFORMATION_POPOVER navigation requests.
 */

public class ComponentPopupActivity extends ComponentActivity
{
    private View actionBarView;
    private ImageView iconView;
    private TextView popupTitleView;

    /**
     * Creates an Intent to launch ComponentPopupActivity.
     * @param context Active activity.
     * @param fragment Fragment to be displayed.
     */
    public static Intent createIntent(Context context, Fragment fragment)
    {
        // The keys "fragmentArguments" and "fragmentClassName" are the same ones
        // ComponentHostFragment.createFragmentFromArguments reads. Only the arguments bundle and
        // the class are passed, so state held on the fragment instance outside its arguments does
        // not reach the new activity.
        Intent intent = new Intent(context, ComponentPopupActivity.class);
        intent.putExtra("fragmentArguments", fragment.getArguments());
        intent.putExtra("fragmentClassName", fragment.getClass());
        return intent;
    }

    //Sets the background and title colors on the toolbar.
    private void applyThemeColors()
    {
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null)
        {
            actionBarView.setBackgroundColor(currentTheme.getBrandedColor(ComponentPopupActivity.this, IPETheme.BrandedColor.BAR_TINT_COLOR));
        }

        // The title is white whether or not a theme is available; without a theme the bar keeps
        // its layout background.
        popupTitleView.setTextColor(getResources().getColor(R.color.wp_White));
    }

    @Override
    public void setupComponentLayout()
    {
        // Do nothing - we're overriding this behavior here.
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navType)
    {
        // A null shared-element array means no shared-element transition.
        navigateWithSharedElements(fragment, navType, null);
    }

    @Override
    public void showTitle(String title)
    {
        // Update the text in the toolbar.
        setTitle(title);
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType navType, Pair[] sharedElementViews)
    {
        // A popover requested from inside this popup is passed up as a DRILLDOWN, so it is not
        // handled as another popover.
        if (navType == NavigationType.INFORMATION_POPOVER)
        {
            super.navigateWithSharedElements(fragment, NavigationType.DRILLDOWN, sharedElementViews);
        }
        else
        {
            super.navigateWithSharedElements(fragment, navType, sharedElementViews);
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_com_component_popup_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        actionBarView = findViewById(R.id.wp_component_popup_action_bar);
        iconView = findViewById(R.id.wp_actionbar_icon);
        popupTitleView = findViewById(R.id.wp_actionbar_title);
        // applyThemeColors uses actionBarView and popupTitleView, so it must run after these lookups.
        applyThemeColors();
        setupToolbar();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // popupTitleView is null until onCreate looks it up; a title set before then is dropped, not
        // kept for later.
        if(popupTitleView != null)
        {
            popupTitleView.setText(title);
        }
    }
}
