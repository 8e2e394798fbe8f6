/*
 * Pairs each Google Fit read permission with its OAuth scope URI. The scope getter wraps that URI
 * in a Play services Scope.
 */
package epic.mychart.android.library.externalaccounts.googlefit

import com.google.android.gms.common.api.Scope

/**
 * The Google Fit OAuth read scopes a metric's data needs.
 */
enum class GoogleFitScope(private val scopeUri: String) {
    /**
     * Each URI string goes into Scope unchanged, so it must match the scope text that Google
     * grants.
     */
    ACTIVITY_READ("https://www.googleapis.com/auth/fitness.activity.read"),
    BLOOD_GLUCOSE_READ("https://www.googleapis.com/auth/fitness.blood_glucose.read"),
    BLOOD_PRESSURE_READ("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    BODY_READ("https://www.googleapis.com/auth/fitness.body.read"),
    BODY_TEMPERATURE_READ("https://www.googleapis.com/auth/fitness.body_temperature.read"),
    HEART_RATE_READ("https://www.googleapis.com/auth/fitness.heart_rate.read"),
    LOCATION_READ("https://www.googleapis.com/auth/fitness.location.read"),
    OXYGEN_SATURATION_READ("https://www.googleapis.com/auth/fitness.oxygen_saturation.read");

    /**
     * This is computed, not stored, so every read builds a new Scope from scopeUri.
     */
    val scope: Scope
        get() = Scope(scopeUri)
}
