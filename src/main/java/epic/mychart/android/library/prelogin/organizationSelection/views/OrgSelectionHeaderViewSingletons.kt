/*
 * Builds four composable lambdas once, at object init, each through d.b with its own fixed number
 * and false, and exposes them unchanged through four getters. Two take only a composer and a
 * changed int: one shows the search placeholder string in FontRamp.Subtle and one passes the core
 * wp_ic_search drawable to f1.a. The third shows the preferences string in FontRamp.Body. The
 * fourth sets up a layout node holding a StandardButton whose text is read from the org state
 * given by OrgSelectionActivity.Companion.getOrgState(). A click on that button writes true to the
 * same state's locationSheetVisible, which the location sheet's click handlers set back to false.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import android.content.Context
import androidx.compose.foundation.layout.a1
import androidx.compose.foundation.layout.b1
import androidx.compose.foundation.layout.n
import androidx.compose.foundation.layout.p0
import androidx.compose.foundation.layout.y0
import androidx.compose.material.f1
import androidx.compose.runtime.g4
import androidx.compose.runtime.internal.d
import androidx.compose.runtime.l
import androidx.compose.runtime.o
import androidx.compose.runtime.y
import androidx.compose.ui.e
import androidx.compose.ui.k
import androidx.compose.ui.layout.f0
import androidx.compose.ui.node.g
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.platform.e1
import androidx.compose.ui.platform.t2
import androidx.compose.ui.unit.u
import androidx.compose.ui.unit.v
import com.brivitra.patientengagement.core.compose.MyChartTextKt.textResource
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.button.CoreButtonViewsKt.StandardButton
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

object OrgSelectionHeaderViewSingletons {
    /**
     * Created once at object init; 1613597160 matches the number searchPlaceholderContent passes
     * to o.P, and composer and changed are forwarded as they are.
     */
    private val searchPlaceholderLambda: Function2<*, *, *> = d.b(
        1613597160,
        false
    ) { composer: l, changed: Int ->
        searchPlaceholderContent(
            composer,
            changed
        )
    }

    private val searchIconLambda: Function2<*, *, *> = d.b(
        -1447305849,
        false
    ) { composer: l, changed: Int ->
        searchIconContent(
            composer,
            changed
        )
    }

    /**
     * Three-parameter lambda; the a1 scope, composer and changed int go straight to
     * preferencesMenuItemContent.
     */
    private val preferencesMenuItemLambda: Function3<*, *, *, *> = d.b(
        -10556199,
        false
    ) { scope: a1, composer: l, changed: Int ->
        preferencesMenuItemContent(scope, composer, changed)
    }

    /**
     * The n value arrives as boxWithConstraints and is forwarded with composer and changed to
     * locationFilterRowContent; 579066289 matches its o.P call.
     */
    private val locationFilterRowLambda: Function3<*, *, *, *> = d.b(
        579066289,
        false
    ) { boxWithConstraints: n, composer: l, changed: Int ->
        locationFilterRowContent(
            boxWithConstraints,
            composer,
            changed
        )
    }

    // Padded row holding the location filter button
    private fun locationFilterRowContent(
        boxWithConstraints: n,
        composer: l,
        changed: Int
    ) {
        // When composer.B returns false, none of the node setup or the button below runs, and the
        // else branch only calls composer.z().
        if (composer.B(changed and 0x11 != 16, changed and 1)) {
            if (o.H()) {
                o.P(
                    579066289,
                    changed,
                    -1,
                    "epic.mychart.android.library.prelogin.organizationSelection.views.ComposableSingletons\$OrgSelectionHeaderViewKt.lambda\$579066289.<anonymous> (OrgSelectionHeaderView.kt:441)"
                )
            }
            val modifierCompanion = androidx.compose.ui.l.a_4
            val padding = 8f
            val paddingStart = androidx.compose.ui.unit.h.l(padding)
            val paddingEnd = androidx.compose.ui.unit.h.l(padding)
            // With padding = 8f, the first three sizes passed to p0.m are each h.l(8f) and the
            // fourth is 0.0f.
            val paddedModifier =
                p0.m(modifierCompanion, paddingStart, androidx.compose.ui.unit.h.l(padding), paddingEnd, 0.0f, 8, null)
            val alignment = e.a_4.a()
            val measurePolicy: f0 = y0.b(androidx.compose.foundation.layout.e.a.f(), alignment, composer, 48)
            // Read once here and compared with constructor.f() after the node's first values are
            // set.
            val compositeKeyHash: Int = androidx.compose.runtime.h.a(composer, 0)
            val localMap: y = composer.E()
            val materialized = k.e(composer, paddedModifier)
            val nodeComponents = g.q_2
            val createNode = nodeComponents.a()
            if (composer.t() == null) {
                androidx.compose.runtime.h.c()
            }
            composer.q()
            // composer.l() picks the branch: when true, the factory from nodeComponents.a() goes
            // to composer.w; otherwise composer.G() is called and createNode goes unused.
            if (composer.l()) {
                composer.w(createNode)
            } else {
                composer.G()
            }
            // Each g4.c pairs a value with a nodeComponents member: measurePolicy with c(),
            // localMap with e(), and later materialized with d().
            val constructor = g4.a(composer)
            g4.c(constructor, measurePolicy, nodeComponents.c())
            g4.c(constructor, localMap, nodeComponents.e())
            val function2 = nodeComponents.b()
            // constructor.J and constructor.y run only when constructor.l() is true or
            // constructor.f() differs from the hash; for example, f() returning 5 against a hash
            // of 7 triggers both calls.
            if (constructor.l() || constructor.f() != compositeKeyHash) {
                constructor.J(compositeKeyHash)
                constructor.y(compositeKeyHash, function2)
            }
            g4.c(constructor, materialized, nodeComponents.d())
            val rowScope = b1.a_4
            // The cast is nullable, so a null from composer.A is kept as null and is then skipped
            // inside locationFilterClicked.
            val keyboardController = composer.A(e1.p()) as t2?
            val selectLocationText = OrgSelectionActivity.Companion.getOrgState()
                .getLocationFilterButtonText(composer.A(AndroidCompositionLocals_androidKt.g()) as Context)
            // The image comes from R.drawable.menu_onmyway, with 0.0f for both float arguments.
            val image = CoreButtonImageSpec.Companion.fromResource(
                R.drawable.menu_onmyway,
                0.0f,
                0.0f,
                composer,
                3072,
                6
            )
            // Emphasis, the u.b(v.f(14)) shape and the h.l(28f) icon size are fixed values, not
            // read from the org state.
            val emphasis: TernaryPriority = TernaryPriority.Secondary
            val shape = u.b(v.f(14))
            val iconSize = androidx.compose.ui.unit.h.h(androidx.compose.ui.unit.h.l(28f))
            // One of two triggers for building a new click lambda; the other is composer.f()
            // returning the very object given by l.a_4.a().
            val controllerChanged: Boolean = composer.R(keyboardController)
            var rememberedValue: Any? = composer.f()
            // When neither trigger holds, the value already read from composer.f() becomes the
            // click handler. Otherwise a new lambda captures the current keyboardController and is
            // stored through composer.J.
            if (controllerChanged || rememberedValue === l.a_4.a()) {
                rememberedValue = { locationFilterClicked(keyboardController) }
                composer.J(rememberedValue)
            }
            // Positional call: the text comes first, the string orgSelectionHeader_locationFilter
            // third, and then image, emphasis, shape and iconSize in fifth to eighth place. The
            // click lambda comes just before composer, and the trailing three ints are passed as
            // they are.
            @Suppress("UNCHECKED_CAST")
            StandardButton(
                selectLocationText,
                null,
                "orgSelectionHeader_locationFilter",
                null,
                image,
                emphasis,
                shape,
                iconSize,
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
                14352768,
                0,
                65290
            )
            // Called after the button as the close of the composer.q() made before node setup;
            // both sit in the same branch, so neither runs when composer.B returns false.
            composer.P()
            if (o.H()) {
                o.O()
            }
        } else {
            composer.z()
        }
    }

    /**
     * Calls textResource with R.string.wp_menu_preferences and FontRamp.Body, passing null or 0
     * for the other optional arguments.
     */
    private fun preferencesMenuItemContent(scope: a1, composer: l, changed: Int) {
        if (composer.B(changed and 0x11 != 16, changed and 1)) {
            if (o.H()) {
                o.P(
                    -10556199,
                    changed,
                    -1,
                    "epic.mychart.android.library.prelogin.organizationSelection.views.ComposableSingletons\$OrgSelectionHeaderViewKt.lambda\$-10556199.<anonymous> (OrgSelectionHeaderView.kt:425)"
                )
            }
            textResource(
                R.string.wp_menu_preferences,
                null,
                FontRamp.Body,
                null,
                0,
                0,
                composer,
                384,
                58
            )
            if (o.H()) {
                o.O()
            }
        } else {
            composer.z()
        }
    }

    /**
     * Unlike the three-parameter lambdas, it gates on changed masked with 3 and compared with 2
     * rather than 0x11 and 16. It then shows the search bar placeholder string in FontRamp.Subtle.
     */
    private fun searchPlaceholderContent(composer: l, changed: Int) {
        if (composer.B(changed and 3 != 2, changed and 1)) {
            if (o.H()) {
                o.P(
                    1613597160,
                    changed,
                    -1,
                    "epic.mychart.android.library.prelogin.organizationSelection.views.ComposableSingletons\$OrgSelectionHeaderViewKt.lambda\$1613597160.<anonymous> (OrgSelectionHeaderView.kt:291)"
                )
            }
            textResource(
                R.string.wp_org_selection_search_bar_placeholder,
                null,
                FontRamp.Subtle,
                null,
                0,
                0,
                composer,
                384,
                58
            )
            if (o.H()) {
                o.O()
            }
        } else {
            composer.z()
        }
    }

    // Hides the keyboard and opens the location sheet
    private fun locationFilterClicked(keyboardController: t2?) {
        // keyboardController is null when the nullable cast in locationFilterRowContent got null;
        // in that case only the sheet flag is set.
        if (keyboardController != null) {
            keyboardController.c()
        }
        // setLocationClicked and clearLocationClicked in the location sheet set this same flag
        // back to false.
        OrgSelectionActivity.Companion.getOrgState().getLocationSheetVisible().value = true
    }

    /**
     * Passes f1.a the result of androidx.compose.ui.res.d.c for the core library's wp_ic_search
     * drawable, with null and 0L for the later optional arguments.
     */
    private fun searchIconContent(composer: l, changed: Int) {
        if (composer.B(changed and 3 != 2, changed and 1)) {
            if (o.H()) {
                o.P(
                    -1447305849,
                    changed,
                    -1,
                    "epic.mychart.android.library.prelogin.organizationSelection.views.ComposableSingletons\$OrgSelectionHeaderViewKt.lambda\$-1447305849.<anonymous> (OrgSelectionHeaderView.kt:299)"
                )
            }
            f1.a(
                androidx.compose.ui.res.d.c(
                    com.brivitra.patientengagement.core.R.drawable.wp_ic_search,
                    composer,
                    0
                ),
                "",
                null,
                0L,
                composer,
                48,
                12
            )
            if (o.H()) {
                o.O()
            }
        } else {
            composer.z()
        }
    }

    /**
     * Each of the four getters returns the field set at init, so repeated calls give the same
     * lambda instance.
     */
    fun getSearchPlaceholder(): Function2<*, *, *> {
        return searchPlaceholderLambda
    }

    fun getSearchIcon(): Function2<*, *, *> {
        return searchIconLambda
    }

    fun getPreferencesMenuItem(): Function3<*, *, *, *> {
        return preferencesMenuItemLambda
    }

    fun getLocationFilterRow(): Function3<*, *, *, *> {
        return locationFilterRowLambda
    }
}
