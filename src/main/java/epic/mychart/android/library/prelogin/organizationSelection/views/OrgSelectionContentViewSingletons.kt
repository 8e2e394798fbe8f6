/*
 * Builds one composable lambda, once at object init, through d.b with a fixed number and false,
 * and getSpacerItem hands it out unchanged. The lambda takes a c item, a composer and a changed
 * int and delegates to OrgSelectionContentViewItem. That function either calls f1.a with a p0.i
 * modifier sized h.l(8f), or calls only composer.z() when composer.B returns false.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.layout.f1
import androidx.compose.foundation.layout.p0
import androidx.compose.foundation.lazy.c
import androidx.compose.runtime.internal.d
import androidx.compose.runtime.l
import androidx.compose.runtime.o

object OrgSelectionContentViewSingletons {
    private val spacerItemLambda: Function3<*, *, *, *> = d.b(
        -122596953,
        false
    ) { item: c, composer: l, changed: Int ->
        OrgSelectionContentViewItem(item, composer, changed)
    }

    // Lazy list item holding an 8dp high spacer
    private fun OrgSelectionContentViewItem(item: c, composer: l, changed: Int) {
        if (composer.B(changed and  0x11 != 16, changed and 1)) {
            // o.P and o.O each run only when o.H() returns true at that moment; the number given
            // to o.P matches the one given to d.b above.
            if (o.H()) {
                o.P(
                    -122596953,
                    changed,
                    -1,
                    "epic.mychart.android.library.prelogin.organizationSelection.views.ComposableSingletons\$OrgSelectionContentViewKt.lambda\$-122596953.<anonymous> (OrgSelectionContentView.kt:240)"
                )
            }
            f1.a(
                p0.i(androidx.compose.ui.l.a_4, androidx.compose.ui.unit.h.l(8f)),
                composer,
                6
            )
            if (o.H()) {
                o.O()
            }
        } else {
            composer.z()
        }
    }

    /**
     * Every call returns the instance created at init, so callers never receive a new lambda.
     */
    fun getSpacerItem(): Function3<*, *, *, *> {
        return spacerItemLambda
    }
}
