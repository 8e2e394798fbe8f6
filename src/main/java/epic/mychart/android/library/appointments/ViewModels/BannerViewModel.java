/*
 * Base view model for an appointment banner that keeps its display state in observable fields.
 * Subclasses write the protected staging fields and then call publishState. publishState first
 * applies the styling for the staged purpose, then copies each staged value into its observable.
 * Styling needs a theme, and setAppointment or onAppointmentEvent captures that theme. Until one
 * of them has run, publishState updates text, visibility and header and accent colours, but leaves
 * the icon and purpose colours unchanged. Each subclass defines refresh.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.CustomText;

public abstract class BannerViewModel
{
    /**
     * Written only by setAppointment, which also refreshes the theme.
     */
    protected Appointment appointment;

    /**
     * Captured from ContextProvider whenever an appointment is set. While null, applyPurpose does
     * nothing.
     */
    public IPETheme theme;

    /**
     * The text and visibility observables hold null or false until the first publishState.
     */
    public final PEChangeObservable<CustomText> headerText = new PEChangeObservable<>(null);
    public final PEChangeObservable<CustomText> bodyText = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> isVisible = new PEChangeObservable<>(false);
    public final PEChangeObservable<CustomText> detailText = new PEChangeObservable<>(null);

    /**
     * headerColor and accentColor are set by publishState. The other four are set only by
     * applyPurpose, so they keep 0 until a purpose is styled with a theme present.
     */
    public final PEChangeObservable<Integer> headerColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> accentColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> iconResId = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> iconTint = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> backgroundColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> textColor = new PEChangeObservable<>(0);


    protected BannerListener listener;

    /**
     * Staging values that subclasses fill in. Observers see them only when publishState runs, and
     * null values are published as they are.
     */
    protected CustomText headerSource = null;
    protected CustomText bodySource = null;
    protected CustomText detailSource = null;
    protected boolean visibleFlag = false;
    protected int headerColorValue = 0;
    protected int accentColorValue = 0;
    protected BannerPurpose purpose = null;

    /**
     * Purpose styling runs before the text and colour values are pushed. All six staged values are
     * republished on every call, even if they are unchanged.
     */
    protected void publishState() {
        applyPurpose(purpose);
        headerText.setValue(headerSource);
        bodyText.setValue(bodySource);
        isVisible.setValue(visibleFlag);
        detailText.setValue(detailSource);
        headerColor.setValue(headerColorValue);
        accentColor.setValue(accentColorValue);
    }

    /**
     * Objects that don't implement BannerListener are ignored, and any earlier listener stays in
     * place.
     */
    public void setListener(Object listener)
    {
        if (listener instanceof BannerListener bl) {
            this.listener = bl;
        }
    }

    public void onAppointmentEvent(AppointmentHolder holder)
    {
        // Reads holder.appointment directly, so the holder must not be null.
        setAppointment(holder.appointment);
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
        // The theme is read again on each call, so a new current theme applies from the next
        // appointment set.
        this.theme = ContextProvider.getCurrentTheme();
    }

    protected void applyPurpose(BannerPurpose purpose) {
        // With a null theme or purpose, the icon, tint, background and text colours keep their
        // previous values.
        if (theme != null && purpose != null) {
            Context ctx = MyChartManager.applicationContext;
            // All branded and resource colours are resolved up front, although each branch uses
            // only some of them.
            int positiveBg = theme.getBrandedColor(ctx, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR);
            int informationalBg = theme.getBrandedColor(ctx, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
            int warningBg = theme.getBrandedColor(ctx, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
            int negativeBg = theme.getBrandedColor(ctx, IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR);
            int positiveText = theme.getBrandedColor(ctx, IPETheme.BrandedColor.POSITIVE_TEXT_COLOR);
            int tintColor = theme.getBrandedColor(ctx, IPETheme.BrandedColor.TINT_COLOR);

            int wp_Black = ctx.getResources().getColor(R.color.wp_Black);
            int wp_ErrorTextColor = ctx.getResources().getColor(R.color.wp_ErrorTextColor);

            // Only INFORMATIONAL sets iconTint. The other purposes leave whatever tint was set
            // earlier.
            switch (purpose) {
                case SUCCESS:
                    iconResId.setValue(R.drawable.wp_icon_circle_check_outline);
                    backgroundColor.setValue(positiveBg);
                    textColor.setValue(positiveText);
                    break;

                case INFORMATIONAL:
                    iconResId.setValue(R.drawable.wp_icon_info);
                    iconTint.setValue(tintColor);
                    backgroundColor.setValue(informationalBg);
                    textColor.setValue(tintColor);
                    break;

                case WARNING:
                    iconResId.setValue(R.drawable.announcements_alert);
                    backgroundColor.setValue(warningBg);
                    textColor.setValue(wp_Black);
                    break;

                case CRITICAL:
                    iconResId.setValue(R.drawable.wp_abnormal);
                    backgroundColor.setValue(negativeBg);
                    textColor.setValue(wp_ErrorTextColor);
                    break;
            }
        }
    }

    public abstract void refresh();

    /**
     * applyPurpose maps each constant to an icon, a background colour and a text colour.
     */
    public enum BannerPurpose {
        SUCCESS,
        INFORMATIONAL,
        WARNING,
        CRITICAL
    }

    public interface BannerListener
    {
        void onPrimaryAction(Appointment appointment);
        void onSecondaryAction(Appointment appointment);
    }
}
