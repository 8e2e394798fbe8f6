package epic.mychart.android.library.location.fragments

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.R

@Composable
internal fun PermissionFragmentContainer(userContext: UserContext?) {
    // The factory casts its context to AppCompatActivity, so this only works when the host is one.
    // It replaces the permission fragment each time AndroidView creates the view. commit() is
    // asynchronous, so the fragment attaches after this factory returns.
    AndroidView(
        factory = { context ->
            val view = LayoutInflater.from(context)
                .inflate(R.layout.wp_fragment_container, null, false)
            val fragmentActivity = context as AppCompatActivity
            val fragmentTransaction = fragmentActivity.supportFragmentManager.beginTransaction()

            val permissionFragment =
                AppointmentArrivalPermissionsFragment.newInstance(userContext)
            fragmentTransaction.replace(R.id.fragment_container_view, permissionFragment)
            fragmentTransaction.commit()
            view
        },
        modifier = Modifier.fillMaxWidth()
    )
}
