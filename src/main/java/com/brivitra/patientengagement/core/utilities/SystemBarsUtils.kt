package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.Window
import androidx.annotation.ColorInt
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.brivitra.patientengagement.core.extensions.setWindowInsetsListener
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import kotlin.math.max

/**
 * Utility object for managing system bars (status bar and navigation bar) appearance and behavior,
 * including edge-to-edge display support, theming, padding, and WindowInsets handling.
 *
 * This object provides:
 * - Window insets handling for Compose and Views
 * - System bar theming (status bar)
 * - Padding application based on window insets
 * - Color extraction from images for status bar theming
 */
object SystemBarsUtils {
    /**
     * Determines if edge-to-edge display is supported. Always true.
     *
     * @return True if edge-to-edge display is supported.
     */
    @JvmStatic
    fun isEdgeToEdgeSupported(): Boolean {
        // Every caller branches on this, so changing it switches all of them to their
        // non-edge-to-edge paths at once.
        return true
    }

    /**
     * The inset selection helpers ask this rather than isEdgeToEdgeSupported. Both give the same
     * answer.
     */
    fun shouldUseEdgeToEdge(): Boolean {
        return isEdgeToEdgeSupported()
    }

    /**
     * Set the status bar color and fully configure its content contrast and intensity.
     * @param activity The activity for which the status bar settings will be applied.
     * @param colorBehindStatusBar The color of the content behind the status bar in case transparency is neglected. If edge-to-edge is disabled, this color is also the visible color of the status bar.
     */
    @JvmStatic
    fun applyStatusBarColor(activity: AppCompatActivity, @ColorInt colorBehindStatusBar: Int) {
        applyStatusBarColorWithIcons(
            window = activity.window,
            context = activity,
            colorBehindStatusBar = colorBehindStatusBar,
        )
    }

    /**
     * Applies the status bar tint color of the given theme, or of the current theme if none is given,
     * to the status bar of the activity. Does nothing if no theme is available.
     *
     * @param activity The activity for which the status bar settings will be applied.
     * @param theme Optional theme to use instead of the current theme.
     */
    @JvmStatic
    fun applyThemeToStatusBar(activity: AppCompatActivity, theme: IPETheme?) {
        // An explicit theme wins, then the provider's theme. If both are null, nothing changes.
        val activeTheme = theme ?: PEThemeProvider.getTheme() ?: return
        applyStatusBarColorWithIcons(
            window = activity.window,
            context = activity,
            colorBehindStatusBar = activeTheme.getBrandedColor(activity, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR),
        )
    }

    /**
     * Helper method to apply status bar color and configure icon colors based on color background brightness.
     *
     * @param window The window to apply the status bar settings to.
     * @param context The context to use for determining if the color is dark or light.
     * @param colorBehindStatusBar The color behind the status bar.
     */
    private fun applyStatusBarColorWithIcons(window: Window?, context: Context?, @ColorInt colorBehindStatusBar: Int) {
        // A null window or context leaves the status bar untouched. ApplyColorToSystemBars passes
        // null when no AppCompatActivity is found.
        window?.let { nonNullWindow ->
            context?.let { nonNullContext ->
                nonNullWindow.statusBarColor = if (isEdgeToEdgeSupported()) Color.Transparent.toArgb() else colorBehindStatusBar
                // Icon contrast is judged from the color behind the bar, not from the color just
                // set on the window.
                setLightStatusBarIcons(
                    window = nonNullWindow,
                    isTextColorDark = !ColorUtil.isDarkColor(nonNullContext, colorBehindStatusBar),
                )
                if (isEdgeToEdgeSupported()) {
                    WindowInsetsControllerCompat(nonNullWindow, nonNullWindow.decorView).isAppearanceLightNavigationBars = true
                }
            }
        }
    }

    /**
     * Extracts the average color from the first row of pixels of the provided image.
     *
     * The red, green and blue components of every pixel in the first row are summed up and divided by the width.
     *
     * @param image The image from which to extract the average color.
     * @return The average color of the image.
     */
    private fun computeAverageColor(image: ImageBitmap): Color {
        var floatArrayR = 0f
        var floatArrayG = 0f
        var floatArrayB = 0f

        val pixelDataArray = image.toPixelMap()

        val width = image.width

        // Only row 0 is read, so lower rows never affect the result. Each component is a float
        // from 0 to 1. For example, two pixels with red 1.0 and 0.0 average to 0.5.
        for (i in 0 until width) {
            val color = pixelDataArray[i, 0]
            floatArrayR += color.red
            floatArrayG += color.green
            floatArrayB += color.blue
        }

        // The result is opaque because the pixel alpha is not summed. A zero-width image divides 0
        // by 0, giving NaN components.
        return Color(
            red = floatArrayR / width,
            green = floatArrayG / width,
            blue = floatArrayB / width,
        )
    }

    /**
     * Sets the light or dark appearance for system bar icons based on the provided boolean value.
     *
     * @param window The window object to modify.
     * @param isTextColorDark Whether the text color should be dark for the icons.
     */
    private fun setLightStatusBarIcons(window: Window, isTextColorDark: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = isTextColorDark
    }

    /**
     * Applies theme-specific colors and padding to layout views based on the active app theme.
     *
     * This functions sets the background colors for various layout views based on the
     * branded colors from the active theme. It also extracts the status bar color for
     * use as background for pseudo status bar views.
     *
     * @param pseudoStatusBarBackground The view representing the background behind the status bar.
     * @param pseudoActionBarBackground The view representing the background behind the action bar.
     * @param rootLayout The root layout container of the activity.
     * @param mainLayoutView The main content layout view.
     * @param contentView The content view where window insets are applied.
     * @param overrideTheme Optional custom theme to apply instead of the default theme.
     * @param actionBar Optional ActionBar instance for customization.
     */
    @JvmStatic
    fun AppCompatActivity.applyThemeToLayouts(
        pseudoStatusBarBackground: View?,
        pseudoActionBarBackground: View?,
        rootLayout: View?,
        mainLayoutView: View?,
        contentView: View?,
        overrideTheme: IPETheme? = null,
        actionBar: ActionBar? = null,
    ) {
        // mainLayoutView is not checked here. A null one makes the insets listener pad contentView
        // on all four sides.
        if (pseudoStatusBarBackground == null || pseudoActionBarBackground == null || rootLayout == null || contentView == null) {
            // Cannot apply layout in case of any of the views being null.
            return
        }

        // Falls back to the provider theme, and returns with nothing applied if there is none.
        val theme = overrideTheme ?: PEThemeProvider.getTheme() ?: return
        // The root background is set before the edge-to-edge check, so it is applied in either
        // mode.
        rootLayout.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR))
        if (isEdgeToEdgeSupported()) {
            // Handle safe area insets when edge-to-edge display is supported.
            contentView.setWindowInsetsListener { view, windowInsets ->
                applyActionBarInsets(mainLayoutView, pseudoActionBarBackground, theme, this@applyThemeToLayouts, actionBar, view, windowInsets)
            }
            applyStatusBarBackground(pseudoStatusBarBackground, theme)
            // The action bar background is applied here once and again on every insets dispatch,
            // so it is already set before the first dispatch arrives.
            applyActionBarBackground(pseudoActionBarBackground, theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR), actionBar)
        }
    }

    private fun applyActionBarInsets(
        mainLayoutView: View?,
        pseudoActionBarBackground: View,
        theme: IPETheme,
        activity: AppCompatActivity,
        actionBar: ActionBar?,
        view: View,
        windowInsets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // With a main layout, the top inset pads only mainLayoutView and the other three sides pad
        // the view receiving the insets, so the top is never padded twice. Without one, all four
        // sides go on that view.
        val statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        if (mainLayoutView != null) {
            mainLayoutView.setPadding(
                /* left = */ 0,
                /* top = */ statusBar.top,
                /* right = */ 0,
                /* bottom = */ 0,
            )
            view.setPadding(
                /* left = */ statusBar.left,
                /* top = */ 0,
                /* right = */ statusBar.right,
                /* bottom = */ statusBar.bottom,
            )
        } else {
            view.setPadding(
                /* left = */ statusBar.left,
                /* top = */ statusBar.top,
                /* right = */ statusBar.right,
                /* bottom = */ statusBar.bottom,
            )
        }
        // Layout is requested again 50 ms after this insets pass returns, separately from the
        // layout request setPadding already makes when a value changes. Each insets dispatch
        // queues one more delayed call, and each queued call keeps a reference to the view until
        // it runs.
        view.postDelayed({
            requestViewLayout(view)
        }, 50)
        applyActionBarBackground(pseudoActionBarBackground, theme.getBrandedColor(activity, IPETheme.BrandedColor.BAR_TINT_COLOR), actionBar)
        // The insets are consumed, so the children of this view do not receive them and will not
        // pad for the same bars again.
        return WindowInsetsCompat.CONSUMED
    }

    private fun requestViewLayout(view: View) {
        view.requestLayout()
    }

    private fun applyActionBarBackground(pseudoActionBarBackground: View, actionBarColor: Int, actionBar: ActionBar?) {
        actionBar?.elevation = 0f

        // A null action bar, or one where o() is not true, hides the pseudo background.
        if (actionBar?.isShowing == true) {
            pseudoActionBarBackground.apply {
                val actionBarHeightLayoutParams = layoutParams
                // measuredHeight is 0 until that view has been measured.
                actionBarHeightLayoutParams.height = if (actionBar.customView != null) actionBar.customView.measuredHeight else actionBar.height
                // The params are reassigned, not just mutated, so the view picks up the new
                // height.
                layoutParams = actionBarHeightLayoutParams
                visibility = View.VISIBLE
            }
        } else {
            pseudoActionBarBackground.visibility = View.GONE
        }

        // The color is set whether the view ends up visible or gone.
        pseudoActionBarBackground.setBackgroundColor(actionBarColor)
    }

    /**
     * Adds the status bar color to the pseudo status bar background, replacing the status bar.
     */
    @JvmStatic
    fun Context.applyStatusBarBackground(pseudoStatusBarBackground: View, theme: IPETheme) {
        pseudoStatusBarBackground.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR))
        // The color is set at once, while the height follows each insets dispatch.
        pseudoStatusBarBackground.setWindowInsetsListener { view, windowInsets ->
            applyStatusBarHeight(view, windowInsets)
        }
    }

    private fun applyStatusBarHeight(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
        with(view) {
            layoutParams.height = statusBarInsets.top
        }
        // Consumed, so children of the pseudo status bar receive no insets.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * The search walks baseContext through nested wrappers, for example a theme wrapper around an
     * activity. It returns null once it reaches a context that is not a ContextWrapper.
     */
    private fun findAppCompatActivity(context: Context): AppCompatActivity? {
        var currentContext = context
        while (currentContext is ContextWrapper) {
            if (currentContext is AppCompatActivity) {
                return currentContext
            }
            currentContext = currentContext.baseContext
        }
        return null
    }

    // region System Insets

    /**
     * Gets the insets used for the left and right padding from the provided [WindowInsetsCompat].
     *
     * Determines which insets to use based on edge-to-edge support and the provided
     * forInsets parameter.
     *
     * @param customWindowInsets The window insets to extract the insets from
     * @param forInsets List of system insets to include (System, Display Cutout)
     * @return The selected insets as an [Insets] object
     */
    private fun getSystemBarInsets(customWindowInsets: WindowInsetsCompat, forInsets: List<SystemInsetsType>): Insets {
        // System selects the same mask with or without DisplayCutOut. An empty list falls to the
        // else branch and reads only the systemBars mask. When edge-to-edge is off, only the displayCutout mask is
        // read and forInsets is ignored.
        return if (shouldUseEdgeToEdge()) {
            when {
                forInsets.contains(SystemInsetsType.System) && forInsets.contains(
                    SystemInsetsType.DisplayCutOut
                ) -> customWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                forInsets.contains(SystemInsetsType.System) -> customWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                forInsets.contains(SystemInsetsType.DisplayCutOut) -> customWindowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                else -> customWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            }
        } else {
            customWindowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
        }
    }

    /**
     * Gets the insets used for the top and bottom padding from the provided [WindowInsetsCompat].
     *
     * Counterpart of [getSystemBarInsets] for the vertical sides.
     *
     * @param customWindowInsets The window insets to extract the insets from
     * @param forInsets List of system insets to include (System, Display Cutout)
     * @return The selected insets as an [Insets] object
     */
    private fun getNavigationBarInsets(customWindowInsets: WindowInsetsCompat, forInsets: List<SystemInsetsType>): Insets {
        // Mirrors getSystemBarInsets with the navigationBars mask in place of the systemBars mask.
        return if (shouldUseEdgeToEdge()) {
            when {
                forInsets.contains(SystemInsetsType.System) && forInsets.contains(
                    SystemInsetsType.DisplayCutOut
                ) -> customWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
                forInsets.contains(SystemInsetsType.System) -> customWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
                forInsets.contains(SystemInsetsType.DisplayCutOut) -> customWindowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                else -> customWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            }
        } else {
            customWindowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
        }
    }

    /**
     * Sets the padding of a view from the given window insets on the selected sides.
     * Sides that are not selected keep their current padding.
     *
     * @param view The target view to apply padding to
     * @param insets The window insets to read the padding from
     * @param applyLeft Whether to apply left padding
     * @param applyTop Whether to apply top padding
     * @param applyRight Whether to apply right padding
     * @param applyBottom Whether to apply bottom padding
     * @param forInsets List of system insets to include
     */
    @JvmStatic
    fun applyInsetsToPadding(
        view: View,
        insets: WindowInsetsCompat,
        applyLeft: Boolean,
        applyTop: Boolean,
        applyRight: Boolean,
        applyBottom: Boolean,
        forInsets: List<SystemInsetsType>,
    ) {
        if (!isEdgeToEdgeSupported()) {
            return
        }

        // Left and right come from getSystemBarInsets and top and bottom from
        // getNavigationBarInsets, whatever the helper names suggest.
        val navigationBarInsets = getNavigationBarInsets(insets, forInsets)
        val systemBarInsets = getSystemBarInsets(insets, forInsets)
        // Selected sides are overwritten, so padding set in XML on those sides is lost. Unselected
        // sides keep their current padding. For example, applyTop = false leaves view.paddingTop
        // as it was.
        view.setPadding(
            if (applyLeft) systemBarInsets.left else view.paddingLeft,
            if (applyTop) navigationBarInsets.top else view.paddingTop,
            if (applyRight) systemBarInsets.right else view.paddingRight,
            if (applyBottom) navigationBarInsets.bottom else view.paddingBottom,
        )
    }

    /**
     * Applies window insets as padding to a view based on specified padding areas.
     *
     * This method automatically sets up a listener to update the view's padding whenever
     * window insets change. Does nothing when edge-to-edge is not supported.
     *
     * @param view The target view to apply padding to
     * @param applyLeft Whether to apply left padding
     * @param applyTop Whether to apply top padding
     * @param applyRight Whether to apply right padding
     * @param applyBottom Whether to apply bottom padding
     * @param forInsets List of system insets to include (defaults to System bars)
     */
    @JvmStatic
    fun applyWindowInsetsPadding(
        view: View,
        applyLeft: Boolean = true,
        applyTop: Boolean = true,
        applyRight: Boolean = true,
        applyBottom: Boolean = true,
        forInsets: List<SystemInsetsType> = listOf(SystemInsetsType.System),
    ) {
        if (!isEdgeToEdgeSupported()) {
            return
        }

        // Replaces any insets listener already set on this view, because a view holds only one.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            applyInsetsToPadding(v, windowInsets, applyLeft, applyTop, applyRight, applyBottom, forInsets)

            // The insets are returned unconsumed, unlike the pseudo bar listeners, so child views
            // still receive them and may pad as well.
            windowInsets
        }
    }

    /**
     * Applies the system insets as padding to all sides of a view.
     *
     * @param view The view to apply padding to
     */
    @JvmStatic
    fun applySystemInsetsPadding(
        view: View,
    ) {
        applyInsetsPaddingForTypes(view, listOf(SystemInsetsType.System))
    }

    /**
     * Applies the given insets as padding to all sides of a view.
     *
     * @param view The view to apply padding to
     * @param forInsets List of system insets to include
     */
    @JvmStatic
    fun applyInsetsPaddingForTypes(
        view: View,
        forInsets: List<SystemInsetsType>,
    ) {
        // All four sides use their default of true.
        applyWindowInsetsPadding(view, forInsets = forInsets)
    }

    /**
     * Updates the status bar color as well as its content color (text and icon intensity) depending on the desired status bar color.
     * @param colorBehindStatusBar The color of the content behind the status bar in case transparency is neglected. If edge-to-edge is disabled, this color is also the visible color of the status bar.
     */
    @Composable
    fun ApplyColorToSystemBars(colorBehindStatusBar: Color) {
        val context = LocalContext.current
        val localView = LocalView.current
        // The window is looked up from LocalContext, then from the view's context, then by
        // unwrapping ContextWrapper layers. If all three fail it is null and nothing is applied.
        val window = (context as? AppCompatActivity)?.window
            ?: (localView.context as? AppCompatActivity)?.window
            ?: findAppCompatActivity(context)?.window
        // This runs during composition, so the window is updated on each recomposition.
        applyStatusBarColorWithIcons(window, context, colorBehindStatusBar.toArgb())
    }

    /**
     * Updates the status bar color and its content color (text and icon intensity) based on an [ImageBitmap].
     * The average color of the image is used to determine content color.
     * @param statusBarBackgroundImage The image behind the status bar.
     */
    @Composable
    fun ApplyImageBackgroundToStatusBar(
        statusBarBackgroundImage: ImageBitmap,
    ) {
        // The whole pixel map is read and averaged again on every recomposition.
        ApplyColorToSystemBars(
            computeAverageColor(statusBarBackgroundImage),
        )
    }

    /**
     * Updates the status bar color and text color based on the provided or current theme.
     *
     * This function applies the status bar tint color as background and
     * sets the appropriate text color (light or dark) based on the branded color.
     *
     * @param theme Optional theme to use instead of the default theme
     */
    @Composable
    fun ApplyThemeToSystemBars(
        theme: IPETheme? = null,
    ) {
        val activeTheme = theme ?: PEThemeProvider.getTheme()
        val context = LocalContext.current

        ApplyColorToSystemBars(
            colorBehindStatusBar = Color(activeTheme.getBrandedColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)),
        )
    }

    // endregion

    // region Composable Insets
    /**
     * Get the [PaddingValues] given to add content padding in compose when in Edge-to-Edge mode,
     * computed from the root window insets of the view.
     *
     * @param view The view to get the root window insets from.
     * @param density The [Density] used to convert the insets to [PaddingValues].
     * @param applyLeft Will give padding to the left if this value is true.
     * @param applyTop Will give padding to the top if this value is true.
     * @param applyRight Will give padding to the right if this value is true.
     * @param applyBottom Will give padding to the bottom if this value is true.
     * @return The [PaddingValues] to use as padding for the composable.
     */
    private fun getWindowInsetPadding(
        view: View,
        density: Density,
        applyLeft: Boolean,
        applyTop: Boolean,
        applyRight: Boolean,
        applyBottom: Boolean,
    ): PaddingValues {
        // This is null when the view is not attached, and every side then falls back to 0.
        val originalWindowInsets = ViewCompat.getRootWindowInsets(view)

        val leftPadding: Int =
            if (applyLeft) {
                originalWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())?.left ?: 0
            } else {
                0
            }

        val topPadding: Int =
            if (applyTop) {
                originalWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())?.top ?: 0
            } else {
                0
            }

        val rightPadding: Int =
            if (applyRight) {
                originalWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())?.right ?: 0
            } else {
                0
            }
        val bottomPadding: Int =
            if (applyBottom) {
                originalWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            } else {
                0
            }
        // Start and end follow the layout direction, so under RTL the left pixel inset lands on
        // the right edge. Pixels become dp through density: for example, 63 px at density 2.625
        // gives 24 dp.
        return PaddingValues(
            start = with(density) { leftPadding.toDp() },
            top = with(density) { topPadding.toDp() },
            end = with(density) { rightPadding.toDp() },
            bottom = with(density) { bottomPadding.toDp() },
        )
    }

    /**
     * Returns the appropriate [WindowInsetsSides] based on the selected side parameters.
     *
     * @param applyStart Whether to include start side insets
     * @param applyTop Whether to include top side insets
     * @param applyEnd Whether to include end side insets
     * @param applyBottom Whether to include bottom side insets
     * @return Configured [WindowInsetsSides] or null if no sides are selected
     */
    private fun getInsetsSides(
        applyStart: Boolean,
        applyTop: Boolean,
        applyEnd: Boolean,
        applyBottom: Boolean,
    ): WindowInsetsSides? {
        // Track which side the initial value already contains so it is not added twice.
        var hasEnd = false
        var hasTop = false
        var hasBottom = false
        // The first true flag, in the order start, end, top, bottom, seeds the value, and the rest
        // are added after. Start is only ever the seed, so it needs no flag. For example, end and
        // bottom alone give End + Bottom, and all flags false give null.
        var sides = when {
            applyStart -> {
                WindowInsetsSides.Start
            }
            applyEnd -> {
                hasEnd = true
                WindowInsetsSides.End
            }
            applyTop -> {
                hasTop = true
                WindowInsetsSides.Top
            }
            applyBottom -> {
                hasBottom = true
                WindowInsetsSides.Bottom
            }
            else -> return null
        }
        if (applyEnd && !hasEnd) {
            sides = sides + WindowInsetsSides.End
        }
        if (applyTop && !hasTop) {
            sides = sides + WindowInsetsSides.Top
        }
        if (applyBottom && !hasBottom) {
            sides = sides + WindowInsetsSides.Bottom
        }
        return sides
    }

    /**
     * Compose helper function that returns appropriate insets based on the selected parameters.
     *
     * If window insets are given, they are read directly for the selected sides.
     * Otherwise the insets provided by Compose are combined for the selected sides.
     *
     * @param windowInsets Custom window insets to use (uses defaults if null)
     * @param applyLeft Whether to apply left padding
     * @param applyTop Whether to apply top padding
     * @param applyRight Whether to apply right padding
     * @param applyBottom Whether to apply bottom padding
     * @return [WindowInsets] with the specified side paddings applied, or null when edge-to-edge is enabled, no window insets are given and no sides are selected
     */
    @Composable
    private fun getWindowInsetValues(
        windowInsets: WindowInsetsCompat? = null,
        applyLeft: Boolean = true,
        applyTop: Boolean = true,
        applyRight: Boolean = true,
        applyBottom: Boolean = true,
    ): WindowInsets? {
        // With explicit windowInsets the result is never null. If no side is selected, all four
        // sides are simply 0.
        return if (shouldUseEdgeToEdge()) {
            if (windowInsets != null) {
                // Top and bottom read the systemBars mask and left and right read the systemBars and displayCutout masks, the same
                // split as getWindowInsetPadding.
                val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val displayCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

                WindowInsets(
                    if (applyLeft) displayCutoutInsets.left else 0,
                    if (applyTop) systemBarsInsets.top else 0,
                    if (applyRight) displayCutoutInsets.right else 0,
                    if (applyBottom) systemBarsInsets.bottom else 0
                )
            } else {
                val insetsSide = getInsetsSides(applyLeft, applyTop, applyRight, applyBottom)

                if (insetsSide != null) {
                    // Each selected side takes the larger of two restricted sources. Left and
                    // right compare displayCutout and navigationBars, and top and bottom compare displayCutout and systemBars. For example, 24
                    // px and 0 px give 24 px. Values are in pixels, as WindowInsets(Int, ...)
                    // expects.
                    val combinedInsetsTop = WindowInsets.systemBars.only(insetsSide)
                    val combinedInsetsStart = WindowInsets.navigationBars.only(insetsSide)
                    val combinedInsetsEnd = WindowInsets.displayCutout.only(insetsSide)

                    val density = LocalDensity.current
                    val layoutDirection = LocalLayoutDirection.current
                    WindowInsets(
                        if (applyLeft) (max(combinedInsetsEnd.getLeft(density, layoutDirection), combinedInsetsStart.getLeft(density, layoutDirection))) else 0,
                        if (applyTop) max(combinedInsetsEnd.getTop(density), combinedInsetsTop.getTop(density)) else 0,
                        if (applyRight) max(combinedInsetsEnd.getRight(density, layoutDirection), combinedInsetsStart.getRight(density, layoutDirection)) else 0,
                        if (applyBottom) max(combinedInsetsEnd.getBottom(density), combinedInsetsTop.getBottom(density)) else 0
                    )
                } else {
                    // No sides are selected
                    null
                }
            }
        } else {
            if (windowInsets != null) {
                val displayCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout())

                WindowInsets(
                    if (applyLeft) displayCutoutInsets.left else 0,
                    if (applyTop) displayCutoutInsets.top else 0,
                    if (applyRight) displayCutoutInsets.right else 0,
                    if (applyBottom) displayCutoutInsets.bottom else 0,
                )
            } else {
                // Each selected side takes the larger of displayCutout and ime, in pixels.
                val baseInsets = WindowInsets.displayCutout
                val additionalInsets = WindowInsets.ime

                val density = LocalDensity.current
                val layoutDirection = LocalLayoutDirection.current
                WindowInsets(
                    if (applyLeft) max(baseInsets.getLeft(density, layoutDirection), additionalInsets.getLeft(density, layoutDirection)) else 0,
                    if (applyTop) max(baseInsets.getTop(density), additionalInsets.getTop(density)) else 0,
                    if (applyRight) max(baseInsets.getRight(density, layoutDirection), additionalInsets.getRight(density, layoutDirection)) else 0,
                    if (applyBottom) max(baseInsets.getBottom(density), additionalInsets.getBottom(density)) else 0,
                )
            }
        }
    }
    // endregion

    // region Compose Modifiers
    /**
     * Adds custom window inset padding to a composable.
     *
     * Provides a reactive approach to handling window insets by automatically updating
     * the padding when the orientation or rotation changes. Works with onGloballyPositioned to ensure padding
     * is recalculated whenever layout changes occur.
     *
     * @param view The view to get window insets from
     * @param density The density for dimension conversions
     * @param applyLeft Whether to apply left padding
     * @param applyTop Whether to apply top padding
     * @param applyRight Whether to apply right padding
     * @param applyBottom Whether to apply bottom padding
     * @param updatePadding Callback that receives updated padding values
     * @return Original modifier with window inset awareness applied
     */
    @Composable
    fun Modifier.addCustomWindowInsetPadding(
        view: View,
        density: Density,
        applyLeft: Boolean = false,
        applyTop: Boolean = false,
        applyRight: Boolean = false,
        applyBottom: Boolean = false,
        updatePadding: (PaddingValues) -> Unit,
    ): Modifier {
        if (!isEdgeToEdgeSupported()) {
            return this
        }

        val context = LocalContext.current
        // Rotation is a key along with orientation, so a turn from 90 to 270 degrees, which keeps
        // landscape orientation, still recomputes the padding.
        val rotation = context.display.rotation
        val currentOrientation = LocalConfiguration.current.orientation

        // Runs once on entering composition and again whenever orientation or rotation changes.
        LaunchedEffect(currentOrientation, rotation) {
            updatePadding(
                getWindowInsetPadding(
                    view = view,
                    density = density,
                    applyLeft = applyLeft,
                    applyTop = applyTop,
                    applyRight = applyRight,
                    applyBottom = applyBottom,
                ),
            )
        }
        // updatePadding is called on every global positioning callback, with freshly computed
        // values each time.
        return onGloballyPositioned {
            getWindowInsetPadding(
                view = view,
                density = density,
                applyLeft = applyLeft,
                applyTop = applyTop,
                applyRight = applyRight,
                applyBottom = applyBottom,
            ).let(updatePadding)
        }
    }

    /**
     * Applies window insets padding to a composable on the selected sides.
     * Returns the modifier unchanged if edge-to-edge is not supported or no insets are available.
     *
     * @param windowInsets Optional custom window insets to use
     * @param applyLeft Whether to apply left padding
     * @param applyTop Whether to apply top padding
     * @param applyRight Whether to apply right padding
     * @param applyBottom Whether to apply bottom padding
     * @return Modified Compose
     */
    @Composable
    fun Modifier.addEdgeToEdgePadding(
        windowInsets: WindowInsetsCompat? = null,
        applyLeft: Boolean = true,
        applyTop: Boolean = true,
        applyRight: Boolean = true,
        applyBottom: Boolean = true,
    ): Modifier {
        if (!isEdgeToEdgeSupported()) {
            return this
        }

        // Null only when no windowInsets are given and no side is selected, in which case the
        // modifier is returned unchanged.
        val insets = getWindowInsetValues(
            windowInsets = windowInsets,
            applyLeft = applyLeft,
            applyTop = applyTop,
            applyRight = applyRight,
            applyBottom = applyBottom,
        ) ?: return this

        return windowInsetsPadding(insets)
    }

    /**
     * Applies edge-to-edge padding to every side except the top of a composable. Returns the modifier unchanged if edge-to-edge is not supported.
     * @param windowInsets Custom window insets to apply. Applies default if this parameter is not specified.
     */
    @Composable
    fun Modifier.addEdgeToEdgePaddingBottom(
        windowInsets: WindowInsetsCompat? = null,
    ): Modifier {
        if (!isEdgeToEdgeSupported()) {
            return this
        }

        // Left, right and bottom stay at their default true, so this never yields null.
        val insets = getWindowInsetValues(
            windowInsets = windowInsets,
            applyTop = false,
        ) ?: return this

        return windowInsetsPadding(insets)
    }

    /**
     * Applies edge-to-edge padding to every side except the bottom of a composable. Returns the modifier unchanged if edge-to-edge is not supported.
     * @param windowInsets Custom window insets to apply. Applies default if this parameter is not specified.
     */
    @Composable
    fun Modifier.addEdgeToEdgePaddingTop(
        windowInsets: WindowInsetsCompat? = null,
    ): Modifier {
        if (!isEdgeToEdgeSupported()) {
            return this
        }

        // Left, top and right stay at their default true, so this never yields null.
        val insets = getWindowInsetValues(
            windowInsets = windowInsets,
            applyBottom = false,
        ) ?: return this

        return windowInsetsPadding(insets)
    }
    // endregion
}
