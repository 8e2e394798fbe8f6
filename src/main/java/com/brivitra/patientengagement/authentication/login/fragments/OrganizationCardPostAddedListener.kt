package com.brivitra.patientengagement.authentication.login.fragments

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * After target organization card fragment has been added to the adapter, resume the continuation
 * and remove [callback] from the adapter callback list
 */
internal class OrganizationCardPostAddedListener(
    val continuation: Continuation<Fragment>,
    val fragment: Fragment,
    val orgAdapter: OrgViewPagerAdapter,
    val callback: OrganizationCardTransactionCallback,
) : FragmentStateAdapter.FragmentTransactionCallback.OnPostEventListener {

    // Resume the continuation and remove the now-completed transaction callback
    override fun onPost() {
        // Resumes with the matched card fragment once its add transaction has finished.
        continuation.resume(fragment)
        // Unregistering stops later adds from building another listener, since the continuation
        // may be resumed only once.
        orgAdapter.unregisterFragmentTransactionCallback(callback)
    }
}
