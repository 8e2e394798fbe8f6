/*
 * Holds one f value from construction; each invoke makes two x.a calls: the scope's j() goes with
 * h().e(), and its e() goes with the held constraint's b().
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.constraintlayout.compose.e
import androidx.constraintlayout.compose.f
import androidx.constraintlayout.compose.x

internal class ConstrainAsLambda(private val constraint: f) : (e) -> Unit {
    fun applyConstraints(constrainScope: e) {
        x.a(constrainScope.j(), constrainScope.h().e(), 0.0f, 0.0f, 6, null)
        x.a(constrainScope.e(), constraint.b(), 0.0f, 0.0f, 6, null)
    }

    override fun invoke(constrainScope: e) {
        applyConstraints(constrainScope)
    }
}
