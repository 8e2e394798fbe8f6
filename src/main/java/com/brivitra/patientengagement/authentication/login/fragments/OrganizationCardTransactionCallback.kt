package com.brivitra.patientengagement.authentication.login.fragments

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter

import kotlin.coroutines.Continuation

/**
 * A transaction callback that searches for a specific fragment at a position in the adapter. When the
 * target fragment is found, it sets up the OrganizationCardPostAddedListener to run the callback when
 * the adapter transaction is complete.
 *
 * @param loginFragment The login fragment this transaction callback is being used for
 * @param index The position of the target fragment in the adapter.
 * @param continuation The continuation object that will be called after the fragment transaction is
 * complete
 * @param orgAdapter The organization adapter that the fragment is going into
 */
class OrganizationCardTransactionCallback(
    val loginFragment: LoginFragment,
    val index: Int,
    val continuation: Continuation<Fragment>,
    val orgAdapter: OrgViewPagerAdapter
) : FragmentStateAdapter.FragmentTransactionCallback() {

    override fun onFragmentPreAdded(fragment: Fragment): FragmentStateAdapter.FragmentTransactionCallback.OnPostEventListener {
        // Other fragment types get the default listener, so only an organization card can resume
        // the continuation.
        if (fragment !is OrganizationCardFragment) return super.onFragmentPreAdded(fragment)
        // index must lie within the favorite organizations list or indexing throws; cards for
        // other organizations are ignored.
        if (fragment.orgId != loginFragment.favoriteOrgs[index].orgId) return super.onFragmentPreAdded(fragment)
        // This listener resumes only once the add transaction has completed.
        return OrganizationCardPostAddedListener(continuation, fragment, orgAdapter, this)
    }
}
