package com.brivitra.patientengagement.core.component

import android.util.Pair
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

/**
 * Hosts component fragments: the activity or fragment a component's screens are shown in.
 */
interface IComponentHost {

    /**
     * Whether the host starts location monitoring when it resumes.
     */
    val isLocationMonitoringEnabled: Boolean
        get() = false

    /**
     * @return true if the host handled the session error
     */
    fun handleSessionError(e: WebServiceFailedException?): Boolean

    /**
     * @return true if the host handled the service error
     */
    fun handleServiceError(e: WebServiceFailedException?): Boolean

    fun navigateTo(fragment: Fragment, navigationType: NavigationType?)

    fun navigateWithSharedElements(fragment: Fragment, navigationType: NavigationType?, sharedElements: Array<Pair<View, String>>?)

    fun closeComponent(fragmentId: Int)

    fun setNavigationEnabled(enabled: Boolean)

    fun showTitle(title: String?) {
    }

    fun setAppBarExpanded(expanded: Boolean) {
    }

    fun setTitleMode(title: String?) {
    }

    /**
     * The page's icon changed; a host without an icon leaves it.
     */
    fun setIcon(iconUrl: String?) {
    }

    fun setToolbarVisible(visible: Boolean) {
    }

    fun canGoBack(): Boolean = false

    fun refreshHostContent() {
    }

    /**
     * Removes the component fragment with the given id from the host.
     */
    fun dismissComponent(fragmentId: Int) {
        val fragmentManager = hostFragmentManager() ?: return
        fragmentManager.findFragmentById(fragmentId)?.let {
            fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    /**
     * Leaves the component fragment with the given id (its callers close their screen with it, e.g. the arrival
     * onboarding's dismissOnboarding).
     */
    fun hideMenu(fragmentId: Int) {
        dismissComponent(fragmentId)
    }

    /**
     * The fragment manager the host shows its component fragments in, or null if the host has none.
     */
    private fun hostFragmentManager(): FragmentManager? = when {
        this is FragmentActivity -> supportFragmentManager
        this is Fragment && isAdded -> childFragmentManager
        else -> null
    }
}
