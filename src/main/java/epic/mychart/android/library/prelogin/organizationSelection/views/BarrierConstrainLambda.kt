/*
 * Singleton function of e whose invoke hands the scope to constrainBarrierAndStart, where two x.a
 * calls pair scope getters with h() getters and u.a.a() then goes to the scope's o.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.constraintlayout.compose.e
import androidx.constraintlayout.compose.u
import androidx.constraintlayout.compose.x

internal object BarrierConstrainLambda : (e) -> Unit {
    fun constrainBarrierAndStart(constrainScope: e) {
        x.a(constrainScope.e(), constrainScope.h().b(), 0.0f, 0.0f, 6, null)
        x.a(constrainScope.j(), constrainScope.h().e(), 0.0f, 0.0f, 6, null)
        constrainScope.o(u.a.a())
    }

    override fun invoke(constrainScope: e) {
        constrainBarrierAndStart(constrainScope)
    }
}
