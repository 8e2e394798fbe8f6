/*
 * Keeps three Compose content lambdas as static singletons for the date/time preference screen: a
 * date icon and a time icon, each paired with its own localized accessibility description, and a
 * sample preference row. The row builds a UTC time provider and a change handler, wraps them with
 * the last-EULA-consent preference in a DatePreference, and renders it through
 * MyChartPreferencesDateTimePicker.DateTimePicker. Each lambda is created once when the class
 * loads, and the two icons are handed out through INSTANCE's getters, so every caller shares the
 * same function objects.
 */
package epic.mychart.android.library.preferences.date;

import androidx.compose.material.icons.b;
import androidx.compose.material3.a1;
import androidx.compose.runtime.internal.d;
import androidx.compose.runtime.l;
import androidx.compose.runtime.o;
import androidx.compose.ui.res.h;

import epic.mychart.android.library.R;
import epic.mychart.android.library.preferences.MyChartPreference;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Singleton composables used by the date/time preference picker.
 */
public final class DateTimePickerComposables {
    /**
     * Shared instance through which callers reach the icon getters; the class keeps no
     * per-instance state, since all three lambdas are static.
     */
    public static final DateTimePickerComposables INSTANCE = new DateTimePickerComposables();

    /**
     * Built during class initialization, so every call to getIconComposable returns this same
     * object rather than a new lambda.
     */
    private static Function2 iconComposable = d.b(-1363221530, false, (Function2<l, Integer, Unit>) (composer, i) -> {
        if (composer.B((i & 3) != 2, i & 1)) {
            if (o.H()) {
                o.P(-1363221530, i, -1, "epic.mychart.android.library.preferences.date.ComposableSingletons$MyChartPreferencesDateTimePickerKt.lambda$-1363221530.<anonymous> (MyChartPreferencesDateTimePicker.kt:73)");
            }
            // The date icon passes the date picker accessibility string from resources; the time
            // icon below differs only in its icon and its string.
            a1.b(
                    androidx.compose.material.icons.filled.d.a(b.a_4.a()),
                    h.a(R.string.wp_date_picker_accessibility_description, composer, 0),
                    null,
                    0,
                    composer,
                    0,
                    12
            );
            if (o.H()) {
                o.O();
            }
        } else {
            composer.z();
        }
        return Unit.INSTANCE;
    });

    /**
     * Same shape as the date icon lambda, built once at class load and returned by
     * getTimeIconComposable.
     */
    private static Function2 timeIconComposable = d.b(-1921331811, false, (Function2<l, Integer, Unit>) (composer, i) -> {
        if (composer.B((i & 3) != 2, i & 1)) {
            if (o.H()) {
                o.P(-1921331811, i, -1, "epic.mychart.android.library.preferences.date.ComposableSingletons$MyChartPreferencesDateTimePickerKt.lambda$-1921331811.<anonymous> (MyChartPreferencesDateTimePicker.kt:86)");
            }
            a1.b(
                    androidx.compose.material.icons.filled.a.a(b.a_4.a()),
                    h.a(R.string.wp_time_picker_accessibility_description, composer, 0),
                    null,
                    0,
                    composer,
                    0,
                    12
            );
            if (o.H()) {
                o.O();
            }
        } else {
            composer.z();
        }
        return Unit.INSTANCE;
    });

    /**
     * Sample preference row whose DatePreference targets DocumentUpdateLastEulaConsentInstant,
     * with that preference's title and description strings.
     */
    private static Function2 preferenceComposable = d.b(1898232711, false, (Function2<l, Integer, Unit>) (composer, i) -> {
        if (composer.B((i & 3) != 2, i & 1)) {
            if (o.H()) {
                o.P(1898232711, i, -1, "epic.mychart.android.library.preferences.date.ComposableSingletons$MyChartPreferencesDateTimePickerKt.lambda$1898232711.<anonymous> (MyChartPreferencesDateTimePicker.kt:161)");
            }

            // Remember the callbacks across recompositions
            Object timeProvider = composer.f();
            if (timeProvider == l.a_4.a()) {
                // The clock is read each time the provider is called, not when it is created, so
                // the picker starts from the current instant; for example a device at 14:00 local
                // time in UTC+2 yields 12:00Z.
                timeProvider = (Function0<ZonedDateTime>) () -> currentUtcTime();
                composer.J(timeProvider);
            }
            Object timeChangedHandler = composer.f();
            if (timeChangedHandler == l.a_4.a()) {
                timeChangedHandler = (Function1<ZonedDateTime, Unit>) time -> onTimeChanged(time);
                composer.J(timeChangedHandler);
            }

            // The provider and handler built above are cast back to their function types here, so
            // they must stay a Function0 of ZonedDateTime and a Function1 returning Unit.
            DatePreference datePreference = new DatePreference(
                    MyChartPreference.DocumentUpdateLastEulaConsentInstant,
                    R.string.wp_preferences_last_eula_consent_instant_title,
                    R.string.wp_preferences_last_eula_consent_instant_description,
                    false,
                    false,
                    false,
                    (Function0) timeProvider,
                    (Function1) timeChangedHandler,
                    56,
                    null);
            MyChartPreferencesDateTimePicker.DateTimePicker(datePreference, composer, 0);

            if (o.H()) {
                o.O();
            }
        } else {
            composer.z();
        }
        return Unit.INSTANCE;
    });

    /**
     * Uses ZoneOffset.UTC rather than the system zone, so the returned value's offset is always Z
     * whatever the device setting.
     */
    private static ZonedDateTime currentUtcTime() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }

    /**
     * Returns Unit.INSTANCE so it fits the Function1 handler type that DatePreference takes.
     */
    private static Unit onTimeChanged(ZonedDateTime time) {
        return Unit.INSTANCE;
    }

    public Function2 getIconComposable() {
        return iconComposable;
    }

    public Function2 getTimeIconComposable() {
        return timeIconComposable;
    }

}
