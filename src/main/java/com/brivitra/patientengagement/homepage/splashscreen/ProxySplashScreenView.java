/*
 * Fills the inflated layout's title and people list in bind, which must run after the layout's
 * children exist because it looks them up by id. bind clears the list first, so binding again
 * replaces the rows instead of duplicating them. Each row's tap hands its person to the listener,
 * and updateLayout pads the whole screen for the system bars.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;

import java.util.List;

/**
 * Shown over the home page when the user can see several people's records and none is chosen yet:
 * the people to choose from. Choosing one selects that person and removes the screen.
 */
public class ProxySplashScreenView extends FrameLayout {

    /**
     * The home page, told which person was chosen.
     */
    public interface ProxySplashScreenListener {
        /**
         * Called first on a tap, before removeOverlays.
         */
        void selectPerson(IPEPerson person);

        /**
         * Called right after selectPerson, so the screen is removed only once the person is
         * chosen.
         */
        void removeOverlays();
    }

    private MyChartTextView title;
    private LinearLayout peopleContainer;

    public ProxySplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(UserContext userContext, ProxySplashScreenListener listener) {
        title = findViewById(R.id.wp_proxy_splash_title);
        peopleContainer = findViewById(R.id.wp_proxy_splash_people);
        peopleContainer.removeAllViews();
        // Without a user, the title keeps whatever text it already has.
        if (userContext.getUser() != null) {
            title.setText(getResources().getString(R.string.wp_home_proxy_splash_title, userContext.getUser().getNickname(getContext(), true)));
        }
        List<IPEPerson> people = userContext.getPersonList();
        // A null list leaves the list empty and also skips updateLayout, so no insets padding is
        // applied.
        if (people == null) {
            return;
        }
        int imageSize = HomePageDimens.getNavIconSize(getContext());
        int margin = HomePageDimens.getGeneralMargin(getContext());
        for (IPEPerson person : people) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(margin, margin, margin, margin);
            PersonImageView image = new PersonImageView(getContext());
            image.setPerson(person, imageSize);
            row.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));
            MyChartTextView name = new MyChartTextView(getContext());
            name.setText(person.getNickname(getContext(), true));
            name.setPadding(margin, 0, 0, 0);
            row.addView(name);
            // Lets a screen reader read the row by the person's name.
            row.setContentDescription(person.getNickname(getContext(), true));
            row.setOnClickListener(view -> {
                listener.selectPerson(person);
                listener.removeOverlays();
            });
            peopleContainer.addView(row);
        }
        updateLayout();
    }

    /**
     * Keeps the content clear of the system bars.
     */
    public void updateLayout() {
        WindowInsetsCompat insets = HomePageDimens.getWindowInsets();
        if (insets != null) {
            // The system bars and display cutout are combined so that the padding covers the
            // larger of the two on each side; with null insets the padding stays as it was.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
    }
}
