/*
 * Hosts the home page onboarding fragment in the wp_hmp_onboarding_fragment container and passes
 * on its completion. showOnboarding stores the caller's listener, configures a new
 * HomePageOnboardingFragment with this view as its listener and puts it in the container. When the
 * fragment reports completion, onOnboardingComplete removes it and forwards the result to the
 * stored listener, so showOnboarding must run first.
 */
package com.brivitra.patientengagement.homepage.onboarding

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.homepage.R

class HomePageOnboardingIntermediateView(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet), IOnboardingListener {

    private var userContext: UserContext? = null
    /**
     * Set by showOnboarding; onOnboardingComplete dereferences it with !!, so a null value throws
     * there.
     */
    private var onboardingListener: IOnboardingListener? = null
    private var componentHost: IComponentHost? = null

    init {
        setComponentHost(context)
    }

    private fun setComponentHost(context: Context) {
        if (context is IComponentHost) {
            componentHost = context
        }
    }

    override fun onOnboardingComplete(onboardingActionCompleted: Boolean) {
         // The view's context must be an AppCompatActivity, or this cast throws
         // ClassCastException.
         val fragmentManager: FragmentManager? = (getContext() as AppCompatActivity).supportFragmentManager
         val onboardingFragment: Fragment? = fragmentManager?.findFragmentById(R.id.wp_hmp_onboarding_fragment)
         if (onboardingFragment != null) {
            val ft = fragmentManager?.beginTransaction()
            ft?.remove(onboardingFragment)?.commit()
        }
        onboardingListener!!.onOnboardingComplete(onboardingActionCompleted)
    }

    fun showOnboarding(userContext: UserContext?, onboardingListener: IOnboardingListener?) {
        this.userContext = userContext
        this.onboardingListener = onboardingListener
        val fragmentManager: FragmentManager? = (getContext() as AppCompatActivity).supportFragmentManager
        val onboardingFragment: HomePageOnboardingFragment = HomePageOnboardingFragment()
        onboardingFragment.configure(this.userContext, this, componentHost)
        // replace drops any fragment already in the container, so calling this again leaves only
        // the newest onboarding fragment.
        fragmentManager?.beginTransaction()?.replace(R.id.wp_hmp_onboarding_fragment, onboardingFragment)?.commit()
    }
}
