package com.brivitra.patientengagement.homepage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * The latest window insets of the home page (set by HomePageDimens.setWindowInsets), for views and
 * composables that lay out around the system bars.
 */
object WindowInsetsProvider {
    private val insetsLiveData = MutableLiveData<WindowInsetsCompat?>()

    @JvmStatic
    fun getInsetsLiveData(): MutableLiveData<WindowInsetsCompat?> = insetsLiveData

    /**
     * The insets as Compose state, updated while the caller is in composition.
     */
    @Composable
    fun windowInsetsState(): State<WindowInsetsCompat?> {
        val state = remember { mutableStateOf(insetsLiveData.value) }
        DisposableEffect(Unit) {
            val observer = Observer<WindowInsetsCompat?> { state.value = it }
            insetsLiveData.observeForever(observer)
            onDispose { insetsLiveData.removeObserver(observer) }
        }
        return state
    }
}
