/*
 * Builds one composable lambda once, at object init, through d.b, and getLocationButtons returns
 * it. On each run it reads the org state's selectedLocation to decide how many buttons to emit.
 * Its two click handlers act on the org state from OrgSelectionActivity.Companion.getOrgState().
 * setLocationClicked stores unsavedLocation, and clearLocationClicked drops the selection and
 * query text and then clears or reruns the results. Both end by setting locationSheetVisible to
 * false, which the header's location filter button sets to true.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.runtime.internal.d
import androidx.compose.runtime.l
import androidx.compose.runtime.o
import androidx.compose.ui.res.h
import com.brivitra.patientengagement.core.compose.button.CoreButtonViewsKt.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

object OrgSelectionLocationSheetViewSingletons {
    /**
     * -2008081678 matches the number OrgSelectionLocationSheetViewItem passes to o.P.
     */
    private val locationButtonsLambda: Function2<*, *, *> = d.b(
        -2008081678,
        false
    ) { composer: l, changed: Int ->
        OrgSelectionLocationSheetViewItem(composer, changed)
    }

    // Set location button, plus a clear location button when a location is selected
    private fun OrgSelectionLocationSheetViewItem(composer: l, changed: Int) {
        // On false from composer.B, only composer.z() runs and no button is emitted.
        if (composer.B(changed and 3 != 2, changed and 1)) {
            if (o.H()) {
                o.P(
                    -2008081678,
                    changed,
                    -1,
                    "epic.mychart.android.library.prelogin.organizationSelection.views.ComposableSingletons\$OrgSelectionLocationSheetViewKt.lambda\$-2008081678.<anonymous> (OrgSelectionLocationSheetView.kt:111)"
                )
            }
            val setLocationText =
                h.a(
                    R.string.wp_org_selection_location_sheet_set_location_button,
                    composer,
                    0
                )
            // Built only when composer.f() returns the very object given by l.a_4.a(). The lambda
            // captures nothing, so unlike the header row there is no second trigger for rebuilding
            // it.
            var rememberedValue: Any? = composer.f()
            val composerCompanion = l.a_4
            if (rememberedValue === composerCompanion.a()) {
                rememberedValue = { setLocationClicked() }
                composer.J(rememberedValue)
            }
            // Only the text, the string orgSelectionLocation_setLocation and the click lambda are
            // set; image, emphasis, shape and icon size are passed as null.
            @Suppress("UNCHECKED_CAST")
            StandardButton(
                setLocationText,
                null,
                "orgSelectionLocation_setLocation",
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                false,
                false,
                null,
                rememberedValue as () -> Unit,
                composer,
                384,
                1572864,
                65530
            )
            // Read during composition, so the second button appears only while the value is
            // non-null; after clearLocationClicked sets it to null, the next run takes the else
            // branch.
            if (OrgSelectionActivity.Companion.getOrgState().getSelectedLocation().value != null) {
                composer.S(1838592434)
                val clearLocationText =
                    h.a(
                        R.string.wp_org_selection_location_sheet_clear_location_button,
                        composer,
                        0
                    )
                val emphasis: TernaryPriority = TernaryPriority.Secondary
                // A second composer.f() read, rebuilt under the same single trigger as the first
                // button's lambda.
                var clearValue: Any? = composer.f()
                if (clearValue === composerCompanion.a()) {
                    clearValue = { clearLocationClicked() }
                    composer.J(clearValue)
                }
                // Differs from the first button in its text, the string
                // orgSelectionLocation_clearLocation, Secondary emphasis, its click lambda and its
                // fixed ints.
                @Suppress("UNCHECKED_CAST")
                StandardButton(
                    clearLocationText,
                    null,
                    "orgSelectionLocation_clearLocation",
                    null,
                    null,
                    emphasis,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    false,
                    false,
                    null,
                    clearValue as () -> Unit,
                    composer,
                    196992,
                    1572864,
                    65498
                )
            } else {
                composer.S(1833548176)
            }
            composer.I()
            if (o.H()) {
                o.O()
            }
        } else {
            composer.z()
        }
    }

    private fun setLocationClicked() {
        // setLocation is called before the sheet flag is written, so if it throws, the sheet stays
        // visible.
        val state = OrgSelectionActivity.Companion.getOrgState()
        state.setLocation(unsavedLocation)
        state.getLocationSheetVisible().value = false
    }

    /**
     * Resets in a set order: clear the place on the held location, null the selection, hide the
     * sheet, null the query text, then clear or rerun the results.
     */
    private fun clearLocationClicked() {
        val state = OrgSelectionActivity.Companion.getOrgState()
        if (state.getSelectedLocation().value != null) {
            // setPlace(null) goes to the object still held here; after the next line the state no
            // longer refers to it.
            state.getSelectedLocation().value!!.setPlace(null)
        }
        state.getSelectedLocation().value = null
        state.getLocationSheetVisible().value = false
        // Runs before the check below, which reads getSearchText() rather than this query.
        state.getLocationQuery().setText(null)
        // With no search text the results are emptied, otherwise the search runs again
        if (StringUtils.isNullOrEmpty(state.getSearchText().value as CharSequence?)) {
            state.getSearchResults().clear()
        } else {
            state.performSearch()
        }
    }

    /**
     * Returns the single instance built at init on every call.
     */
    fun getLocationButtons(): Function2<*, *, *> {
        return locationButtonsLambda
    }
}
