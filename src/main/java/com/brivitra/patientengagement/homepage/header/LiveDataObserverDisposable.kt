package com.brivitra.patientengagement.homepage.header

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

/**
 * Removes the observer from the view model's focus LiveData when disposed.
 */
internal class LiveDataObserverDisposable(
    private val viewModel: EpicFunFactsViewModel,
    private val observer: Observer<Boolean>
) : DisposableEffectResult {
    /**
     * Without this, the LiveData keeps the observer, and the composition state it writes to, alive
     * after the effect leaves.
     */
    override fun dispose() {
        viewModel.getVisible().removeObserver(observer)
    }
}
