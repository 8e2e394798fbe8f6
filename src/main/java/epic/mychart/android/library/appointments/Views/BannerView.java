/*
 * Renders a BannerViewModel as a card with a header, body, icon and one action button, keeping
 * each piece in step with the model's observable fields. Both setViewModel overloads accept only a
 * BannerViewModel; the ItemViewModel one forwards to the AppointmentViewModel one. That overload
 * removes earlier bindings from this view, then binds each observable to a listener that updates
 * one child view. The button's visibility and click handler follow isVisible, its label follows
 * detailText and its colors follow headerColor and accentColor. Child views are looked up once in
 * initViews, which each constructor calls.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.BannerViewModel;
import epic.mychart.android.library.appointments.ViewModels.ItemViewModel;
import epic.mychart.android.library.customobjects.CustomText;
import epic.mychart.android.library.utilities.AuditLogger;

/**
 * A view to represent an appointment Banner.
 */
public class BannerView extends ConstraintLayout implements AppointmentListItemView, BannerBindableView {

    private CardView cardView;
    private TextView headerText, contentLabel;
    private ImageView iconView;
    private Button actionButton;

    public @Keep BannerView(Context context) {
        super(context);
        initViews();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Sets the view model for this BannerView.
     *
     * @param viewModel - ItemViewModel that needs to be a BannerViewModel, and is ignored if it is not.
     */
    @Override
    public void setViewModel(ItemViewModel viewModel) {
        // The check only decides whether to forward; the overload below repeats it before casting.
        if (!(viewModel instanceof BannerViewModel)) {
            return;
        }
        setViewModel((AppointmentViewModel) viewModel);
    }

    @Override
    public void setViewModel(AppointmentViewModel appointmentViewModel) {
        if (!(appointmentViewModel instanceof BannerViewModel)) {
            return;
        }
        final BannerViewModel bannerViewModel = (BannerViewModel) appointmentViewModel;
        // Clears listeners registered for this view, so a previously bound model no longer writes
        // into it once the new bindings are added.
        PEBindingManager.unbindAll(this);

        // A null CustomText clears the header; the text is resolved with this view's Context when
        // the value changes.
        bannerViewModel.headerText.bindTo(this, new IPEChangeEventListener<BannerView, CustomText>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable CustomText old, @Nullable CustomText current) {
                // A null CustomText clears the header. The text is resolved with the view's own
                // Context.
                AuditLogger.setText(headerText, current == null ? null : current.getText(view.getContext()));
            }
        });

        bannerViewModel.bodyText.bindTo(this, new IPEChangeEventListener<BannerView, CustomText>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable CustomText old, @Nullable CustomText current) {
                // The body follows the same rule as the header: a null value clears the label.
                AuditLogger.setText(contentLabel, current == null ? null : current.getText(view.getContext()));
            }
        });

        bannerViewModel.isVisible.bindTo(this, new IPEChangeEventListener<BannerView, Boolean>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Boolean old, @Nullable Boolean current) {
                // A null or false value hides the button; true shows it and attaches a click
                // handler.
                if (current != null && current) {
                    actionButton.setVisibility(VISIBLE);
                    // Each true value installs a fresh listener, replacing the previous one; the
                    // press goes to refresh, which decides whether anything happens.
                    actionButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bannerViewModel.refresh();
                        }
                    });
                } else {
                    actionButton.setVisibility(GONE);
                }
            }
        });

        bannerViewModel.detailText.bindTo(this, new IPEChangeEventListener<BannerView, CustomText>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable CustomText old, @Nullable CustomText current) {
                // A null detail leaves the button's previous label instead of clearing it.
                if (current != null) {
                    actionButton.setText(current.getText(view.getContext()));
                }
            }
        });

        bannerViewModel.headerColor.bindTo(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Integer old, @Nullable Integer current) {
                if (current != null) {
                    // headerColor colors the action button's background, not the header text.
                    actionButton.setBackgroundColor(current);
                }
            }
        });

        bannerViewModel.accentColor.bindTo(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Integer old, @Nullable Integer current) {
                if (current != null) {
                    // accentColor sets the action button's text color.
                    actionButton.setTextColor(current);
                }
            }
        });

        bannerViewModel.iconResId.bindTo(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Integer old, @Nullable Integer current) {
                if (current != null) {
                    // A null resource id leaves the icon unchanged.
                    iconView.setImageResource(current);
                }
            }
        });

        bannerViewModel.iconTint.bindTo(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Integer old, @Nullable Integer current) {
                if (current != null) {
                    // The tint is applied as a color filter over whatever image the icon holds;
                    // null keeps the previous filter.
                    iconView.setColorFilter(current);
                }
            }
        });

        bannerViewModel.backgroundColor.bindTo(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Integer old, @Nullable Integer current) {
                if (current != null) {
                    // The card's background follows backgroundColor; null keeps the current color.
                    cardView.setCardBackgroundColor(current);
                }
            }
        });

        bannerViewModel.textColor.bindTo(this, new IPEChangeEventListener<BannerView, Integer>() {
            @Override
            public void onChangeEvent(@NonNull BannerView view, @Nullable Integer old, @Nullable Integer current) {
                if (current != null) {
                    // textColor applies only to the header; the content label keeps the color from
                    // the layout.
                    headerText.setTextColor(current);
                }
            }
        });
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout here, so findViewById on this view
        // finds the children below.
        inflate(getContext(), R.layout.wp_banner_view, this);

        cardView = findViewById(R.id.wp_banner_card_view);
        headerText = findViewById(R.id.wp_banner_header);
        contentLabel = findViewById(R.id.wp_banner_content_label);
        iconView = findViewById(R.id.wp_banner_icon);
        actionButton = findViewById(R.id.wp_banner_action_button);
    }
}
