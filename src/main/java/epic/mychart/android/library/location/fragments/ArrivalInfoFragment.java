/*
 * Abstract base fragment for the arrival info screens. onCreateView inflates one shared layout,
 * caches its views, then calls configureActionBar, the subclass's setupContent and applyBranding,
 * in that order. Subclasses fill the page through bindContent, setImage, setOverlayImage,
 * animateImageSwap and setButtonListeners. These need the cached views, so they only work once
 * onCreateView has run. The UserContext stored by createArguments is read back through
 * getUserContext to pick the theme colors and the action bar logo.
 */
package epic.mychart.android.library.location.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

public abstract class ArrivalInfoFragment extends Fragment {
    /**
     * Set only in onAttach when the hosting context implements IComponentHost; otherwise it stays
     * null.
     */
    IComponentHost componentHost;
    private View imageContainerView;
    private View circleView;
    private View contentContainerView;
    private MyChartTextView titleTextView;
    private MyChartTextView descriptionTextView;
    private LegacyCoreButton positiveButton;
    private LegacyCoreButton negativeButton;
    private LegacyCoreButton neutralButton;
    private ImageView imageView;
    private ImageView overlayImageView;

    /**
     * Called from onCreateView after every view field is assigned and the action bar is set up, so
     * subclasses can call bindContent, setImage and setButtonListeners here.
     */
    abstract void setupContent();

    /**
     * Returns ID of String for accessibility announcement when page is rendered, or -1 for none.
     */
    public int getAccessibilityStringId() {
        // With the default of -1, configureActionBar never posts the logo announcement.
        return -1;
    }

    void setImage(int imageId) {
        // Throws NullPointerException if called before onCreateView has assigned imageView;
        // setOverlayImage has the same precondition.
        this.imageView.setImageResource(imageId);
    }

    void setOverlayImage(int imageId) {
        this.overlayImageView.setImageResource(imageId);
    }

    static Bundle createArguments(UserContext userContext) {
        Bundle args = new Bundle();
        // Uses the same "userContext" key that getUserContext reads back; the caller must set this
        // Bundle as the fragment's arguments.
        args.putParcelable("userContext", userContext);

        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
            // The host toolbar is hidden on every attach, so the page shows only the action bar
            // set up below.
            componentHost.setToolbarVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.wp_apt_arrival_info_fragment, container, false);

        imageContainerView = view.findViewById(R.id.wp_image_container_view);
        circleView = view.findViewById(R.id.wp_circle_view);
        contentContainerView = view.findViewById(R.id.wp_content_container_view);
        titleTextView = view.findViewById(R.id.wp_title_text_view);
        descriptionTextView = view.findViewById(R.id.wp_description_text_view);
        positiveButton = view.findViewById(R.id.wp_positive_button);
        negativeButton = view.findViewById(R.id.wp_negative_button);
        neutralButton = view.findViewById(R.id.wp_neutral_button);
        imageView = view.findViewById(R.id.wp_image_view);
        overlayImageView = view.findViewById(R.id.wp_overlay_image);

        configureActionBar();
        setupContent();
        // Runs after setupContent, so the themed backgrounds are the ones finally shown.
        applyBranding(view);

        // Keeps the circle view at 10% opacity.
        circleView.setAlpha(0.1f);

        return view;
    }

    private void applyBranding(View view) {
        // If the user context, organization or theme is missing, the layout's own background
        // colors stay in place.
        if (getUserContext() != null && getUserContext().getOrganization() != null) {
            IPETheme peTheme = getUserContext().getOrganization().getTheme();

            if (peTheme != null) {
                // The root and the content container both get BACKGROUND_COLOR, and the image
                // container gets HEADER_BACKGROUND_COLOR, which sets the header apart.
                view.setBackgroundColor(peTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
                imageContainerView.setBackgroundColor(peTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
                contentContainerView.setBackgroundColor(peTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }
    }

    private void configureActionBar() {
        // Does nothing unless the host is an AppCompatActivity with a support action bar.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Hide the title
                actionBar.setDisplayShowTitleEnabled(false);

                // Hide the default back arrow
                actionBar.setDisplayHomeAsUpEnabled(false);

                // Use the actionbar layout
                actionBar.setDisplayShowCustomEnabled(true);

                // Show the organization image instead
                if (getContext() != null && getUserContext() != null && getUserContext().getOrganization() != null) {
                    // The logo arrives later through the listener. If loading fails, the custom
                    // area stays empty, because custom display was already turned on.
                    getUserContext().getOrganization().getBrandLogo(getContext(), new IImageLoaderListener() {
                        @Override
                        public void onImageLoaded(BitmapDrawable bitmap, IImageDataSource source) {
                            // Checks that the fragment still has a context when the image arrives;
                            // otherwise the logo is dropped.
                            if (getContext() != null) {
                                ImageView view = new ImageView(getContext());
                                view.setImageDrawable(bitmap);
                                actionBar.setCustomView(view);

                                if (getAccessibilityStringId() != -1) {
                                    // Posting waits until the new view is on the view's message
                                    // queue after setCustomView, so the focus event and the
                                    // announcement target a view that is already in the action
                                    // bar.
                                    view.post(() -> announceView(view));
                                }
                            }
                        }

                        @Override
                        public void onImageLoadFailed(IImageDataSource source) {
                            // No logo
                        }

                        private void announceView(ImageView view) {
                            // Moves accessibility focus to the logo before the page string is spoken.
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            view.announceForAccessibility(getResources().getString(getAccessibilityStringId()));
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * Swaps the overlay image in two 500 ms steps. It shows startImage and shrinks it to nothing
     * with an accelerating curve. When that ends, it switches to endImage and grows it back with a
     * bounce, so a full swap takes about one second.
     */
    void animateImageSwap(final int startImage, final int endImage) {
        this.overlayImageView.setImageResource(startImage);

        // Both the pivots are at 70% of the overlay's own size. For a 100×100 px overlay, it
        // shrinks toward the point (70, 70).
        Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.7f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image changes only after the shrink ends, so endImage never shows at full
                // size before it grows.
                overlayImageView.setImageResource(endImage);

                Animation newAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0.7f);
                newAnimation.setDuration(500);
                newAnimation.setInterpolator(new BounceInterpolator());

                overlayImageView.setAnimation(newAnimation);
            }
        });

        this.overlayImageView.setAnimation(animation);
    }

    /**
     * Each button gets its own listener. Hidden buttons keep theirs but cannot be tapped while
     * GONE.
     */
    void setButtonListeners(View.OnClickListener positiveListener, View.OnClickListener negativeListener, View.OnClickListener neutralListener) {
        this.positiveButton.setOnClickListener(positiveListener);
        this.negativeButton.setOnClickListener(negativeListener);
        this.neutralButton.setOnClickListener(neutralListener);
    }

    /**
     * A null or whitespace label hides its button with GONE, so the button takes no space. For
     * example, ("Title", "Desc", "OK", "", null) shows only the positive button with text "OK".
     */
    void bindContent(String title, String description, String positiveString, String negativeString, String neutralString) {
        this.titleTextView.setText(title);
        this.descriptionTextView.setText(description);

        if (StringUtils.isNullOrWhiteSpace(positiveString)) {
            this.positiveButton.setVisibility(View.GONE);
        } else {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setText(positiveString);
        }

        if (StringUtils.isNullOrWhiteSpace(negativeString)) {
            this.negativeButton.setVisibility(View.GONE);
        } else {
            this.negativeButton.setVisibility(View.VISIBLE);
            this.negativeButton.setText(negativeString);
        }

        if (StringUtils.isNullOrWhiteSpace(neutralString)) {
            this.neutralButton.setVisibility(View.GONE);
        } else {
            this.neutralButton.setVisibility(View.VISIBLE);
            this.neutralButton.setText(neutralString);
        }

        // Moves focus to the title after each bind, so navigation starts at the page heading.
        this.titleTextView.requestFocus();
    }

    UserContext getUserContext() {
        // Returns null when there are no arguments or the key is absent, and every caller in this
        // class checks for that null.
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }

        return null;
    }
}
