/*
 * Holds one composable lambda, built once into a static field and handed out by getLambda for use
 * as a preview slot. Its body, permissionsPreviewContent, either skips its group or runs, and when
 * it runs it only opens and closes a trace event, drawing no UI.
 */
package epic.mychart.android.library.location.fragments;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AppointmentArrivalPermissionsSingletons {
    public final static AppointmentArrivalPermissionsSingletons INSTANCE = new AppointmentArrivalPermissionsSingletons();


    private static Function2 lambda1 = ComposableLambdaKt.composableLambdaInstance(1961222072, false,
            (Function2) (composer, changed) -> permissionsPreviewContent((Composer) composer, (Integer) changed));
    
    public final Function2 getLambda() {
        return lambda1;
    }

    private static final Unit permissionsPreviewContent(Composer composer, int changed) {

        // The body must run when the low two bits of changed are anything but 2; when they equal
        // 2, the composer may skip and skipToGroupEnd is called instead.
        if (composer.shouldExecute(!((changed & 3) == 2), (changed & 1))) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1961222072, changed, -1, "epic.mychart.android.library.location.fragments.ComposableSingletons$AppointmentArrivalPermissionsDisplayFragmentKt.lambda$1961222072.<anonymous> (AppointmentArrivalPermissionsDisplayFragment.kt:80)");
            }

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }
}
