/*
 * Stateless singleton function of e; each invoke makes one x.a call, pairing the scope's j() with
 * h().e() and passing 0.0f, 0.0f, 6 and null.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.constraintlayout.compose.e
import androidx.constraintlayout.compose.x

internal object StartConstrainLambda : (e) -> Unit {
    fun constrainStart(constrainScope: e) {
        x.a(constrainScope.j(), constrainScope.h().e(), 0.0f, 0.0f, 6, null)
    }

    override fun invoke(constrainScope: e) {
        constrainStart(constrainScope)
    }
}
