package com.brivitra.patientengagement.core.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IComponentFragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.bar.CoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemAppPreferences
import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemLogOut
import com.brivitra.patientengagement.core.compose.button.ProvidePETheme
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.addEdgeToEdgePadding

/**
 * Hosts Compose content in a ComposeView under a themed Scaffold whose top bar shows the title,
 * close button and menu; subclasses supply getTitle and ComposableContent.
 */
abstract class ComposableHostComponentFragment : Fragment(),
    IComponentFragment {
    /**
     * Start with all insets as zero, then update with the usual method if needed
     */
    val insetsState: MutableState<WindowInsetsCompat> by lazy { mutableStateOf(WindowInsetsCompat.Builder().build()) }
    /**
     * Starts at 1 so the title is fully opaque until an expandBasedOn* helper writes a lower value
     * during composition.
     */
    private val topBarAlpha: MutableFloatState by lazy { mutableFloatStateOf(1f) }

    /**
     * The page content; [height] is the top bar height in dp
     */
    @Composable
    abstract fun ComposableContent(height: Float)

    /**
     * Should represent whether the fragment is full bleed or not
     */
    open val isFullBleed: Boolean
        get() = false

    /**
     * Determine whether to show the top bar or not
     */
    open val shouldShowTopBar: Boolean
        get() = true

    /**
     * Determine whether to show the user row below the top bar
     */
    open val shouldShowUser: Boolean
        get() = false

    /**
     * Determine whether the close button should be displayed
     */
    open val shouldShowCloseButton: Boolean
        get() = true

    /**
     * The title to display in the top bar
     */
    @Composable
    abstract fun getTitle(): String?

    /**
     * True: the host hands its insets to onApplyInsets. Override to return false for the standard
     * system bar insets
     */
    override fun handlesWindowInsets(): Boolean {
        return true
    }

    /**
     * Called when the component host has been shown.
     */
    override fun onHostShown() {}

    /**
     * Called by the component host to determine if a fragment can be unloaded from the host view controller.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Callback to handle the insets set by the host
     */
    override fun onApplyInsets(insets: WindowInsetsCompat, view: View) {
        // Writing to this state recomposes every padding calculation that reads insetsState.value.
        insetsState.value = insets
    }

    /**
     * Returns the parent fragment, or else the context, if it is an [IComponentHost]
     */
    open fun getComponentHost(): IComponentHost? {
        // The parent fragment is checked before the context, so a hosting fragment wins over a
        // hosting activity.
        if (parentFragment is IComponentHost) {
            return parentFragment as IComponentHost
        }

        if (context is IComponentHost) {
            return context as IComponentHost
        }

        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // The composition is tied to the view tree lifecycle, so it is disposed with the
            // fragment's view and rebuilt in the next onCreateView.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ProvidePETheme(theme = PEThemeProvider.getTheme()) {
                    FragmentContent()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The host toolbar is hidden because this fragment draws its own top bar in Compose.
        val activity = getComponentHost()
        activity?.setToolbarVisible(false)

        // The safe cast yields null for activities that are not AppCompatActivity, and the call
        // below is then skipped.
        val activityCompat = getActivity() as? androidx.appcompat.app.AppCompatActivity

        activityCompat?.supportActionBar?.hide()
    }

    @Composable
    fun FragmentContent() {
        ProvidePETheme(theme = PEThemeProvider.getTheme()) {
            // Only the fourth inset flag is applied on the Scaffold itself; the content column
            // applies the rest.
            Scaffold(
                modifier = Modifier.addEdgeToEdgePadding(insetsState.value, false, false, false, true),
                topBar = {
                    if (shouldShowTopBar) {
                        CoreTopBar(
                            title = getTitle(),
                            alpha = topBarAlpha.floatValue,
                            actions = {
                                if (shouldShowCloseButton) {
                                    // Finishes the whole hosting activity, not just this fragment;
                                    // nothing happens while the fragment is detached.
                                    CoreCloseIconButton({ activity?.finish() })
                                }

                                CoreBarMenu {
                                    TopBarMenuItems(it)
                                }
                            },
                            person = if (shouldShowUser) {
                                // Null when the Application API is not registered or has no user
                                // context.
                                ComponentAPIProvider.getSharedInstance()
                                    .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
                                    ?.getUserContext()?.user
                            } else {
                                null
                            },
                            insets = insetsState.value
                        )
                    }
                }
            ) { paddingValues ->
                Column(
                    modifier = Modifier.background(
                            Color(
                                PEThemeProvider.getTheme().getBrandedColor(
                                    LocalContext.current,
                                    IPETheme.BrandedColor.BACKGROUND_COLOR
                                )
                            )
                        ).addEdgeToEdgePadding(
                        insetsState.value,
                        !isFullBleed,
                        false,
                        !isFullBleed,
                        false
                    ).padding(paddingValues)
                ) {
                    // Content gets 0 when the MyChartRef API reports the toolbar hidden (the top
                    // bar then has no second row) and 56 otherwise, including when that API is absent.
                    val topBarHeight = if (getMyChartRefAPI()?.shouldHideToolBar() == true) {
                        0f
                    } else {
                        56f
                    }
                    ComposableContent(height = topBarHeight)
                }
            }
        }
    }

    /**
     * The expected Menu Items for ComposableHostComponentFragment
     */
    @Composable
    open fun TopBarMenuItems(onDismiss: () -> Unit) {
        // Order sets menu order; both take onDismiss so the menu closes after a choice.
        CoreBarMenuItemAppPreferences(onDismiss = onDismiss)
        CoreBarMenuItemLogOut(onDismiss = onDismiss)
    }


    /**
     * Fades the top bar out as the column scrolls
     * @return The scroll state to attach to the column
     */
    @Composable
    fun expandBasedOnColumn(): ScrollState {
        val lazyState = rememberScrollState()
        // 56dp in pixels, for example 168px at density 3.
        val minHeight: Float = with(LocalDensity.current) { 56.dp.toPx() }
        // Remembered so the derived state survives recomposition and readers recompose only when
        // the Int changes.
        val scrollValue = remember { derivedStateOf { readScrollValue(lazyState) } }
        // Alpha is 1 − value / minHeight clamped to 0..1; with minHeight 168, a value of 84 gives
        // 0.5 and anything from 168 up gives 0.
        topBarAlpha.floatValue = (1f - (readScrollValueState(scrollValue) / minHeight)).coerceIn(minimumValue = 0f, maximumValue = 1f)
        return lazyState
    }


    private fun readScrollValue(lazyState: ScrollState): Int {
        return lazyState.value
    }


    private fun readScrollValueState(lazyState: State<Int>): Int {
        return lazyState.value
    }

    /**
     * Fades the top bar out as the list scrolls, hiding it once the list has scrolled past its first item
     * @return The LazyListState to attach to the list
     */

    @Composable
    fun expandBasedOnLazyList(): LazyListState {
        val lazyListState = rememberLazyListState()
        val minHeight: Float = with(LocalDensity.current) { 56.dp.toPx() }
        val idx = remember {
            derivedStateOf {
                readFirstVisibleIndex(lazyListState)
            }
        }
        val offset = remember {
            derivedStateOf {
                readFirstVisibleOffset(lazyListState)
            }
        }
        // Any later first visible index forces alpha to 0; at index 0 the clamped formula applies
        // to the scroll offset, so offset 0 gives alpha 1.
        if (readFirstVisibleIndexState(idx) == 0) topBarAlpha.floatValue = (1f - (readFirstVisibleOffsetState(offset) / minHeight)).coerceIn(
            minimumValue = 0f,
            maximumValue = 1f
        )
        else topBarAlpha.floatValue = 0f

        return lazyListState
    }

    private fun readFirstVisibleIndex(lazyListState: LazyListState): Int {
        return lazyListState.firstVisibleItemIndex

    }

    private fun readFirstVisibleIndexState(idx: State<Int>): Int {
        return idx.value
    }

    private fun readFirstVisibleOffset(lazyListState: LazyListState): Int {
        return lazyListState.firstVisibleItemScrollOffset
    }

    private fun readFirstVisibleOffsetState(offset: State<Int>): Int {
        return offset.value
    }
}
