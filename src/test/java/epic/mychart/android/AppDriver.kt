package epic.mychart.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import epic.mychart.android.library.customobjects.MyChartManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import portal.stubserver.PortalStubServer
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

/**
 * Runs the app the way a device does, under Robolectric: the stand-in server on 127.0.0.1, the app's custom-server
 * setting pointed at it, the launcher intent from the manifest, and every activity the app starts after it. The
 * README's start command and the job tests use it.
 */
class AppDriver {
    val app: Application = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    var current: Activity? = null
        private set
    /** The intents the app started for other apps (a dialer, a map, a calendar, a browser), oldest first. */
    val outsideIntents = mutableListOf<Intent>()

    init {
        // Robolectric gives an activity a base context of the non-UI kind, which a device never does, so Compose code
        // that asks the activity's context for its display would fail. Activities here derive their base context from
        // the application's, so that one is marked as an activity's (ContextImpl.CONTEXT_TYPE_ACTIVITY = 2).
        Class.forName("android.app.ContextImpl").getDeclaredField("mContextType").apply { isAccessible = true }
            .setInt(app.baseContext, 2)
        // Frames come at the display's pace without moving the clock on their own, as on a device; otherwise a running
        // animation (a busy button's spinner) posts each next frame at once and the main looper never rests.
        ShadowChoreographer.setPaused(true)
        // A device on a network: the connectivity service reports an internet connection, which web pages check for.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The app's own setting for a custom server: the organization list at the stand-in.
        MyChartManager.getMyChartManager().setCustomServerUrlValue(sharedBaseUrl + "phonebook.xml")
        MyChartManager.getMyChartManager().setCustomServerEnabled(app, true)
    }

    fun stop() {
        controllers.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Closes every screen and starts the app again from the launcher, as at the app's next start. */
    fun restart(): Activity {
        stop()
        controllers.clear()
        return launch()
    }

    /** Starts the launcher activity and follows the app to the first screen that waits for the user. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(intent)
        return follow()
    }

    /**
     * Opens [intent] from outside the app (a link tapped in another app, a notification) and follows the app to the
     * first screen that waits for the user. Android resolves an implicit intent (a link's VIEW) through the manifest.
     */
    fun open(intent: Intent): Activity {
        start(if (intent.component != null) intent else Intent(intent).setComponent(
            app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }))
        return follow()
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // As in a device's task, CLEAR_TASK closes every screen of the task before the new one starts (e.g. the login
        // screen shown after a log out).
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            controllers.forEach { runCatching { it.get().finish(); it.pause().stop().destroy() } }
            controllers.clear()
        }
        // As in a device's task, CLEAR_TOP brings back a running instance: the screens above it close and it gets the
        // intent (e.g. the login screen, opened again from the organization search it started).
        val running = controllers.indexOfLast { !it.get().isFinishing && it.get().javaClass == cls }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && running >= 0) {
            if (running == controllers.lastIndex) controllers[running].pause()
            while (controllers.lastIndex > running) {
                controllers.removeAt(controllers.lastIndex).let { runCatching { it.get().finish(); it.pause().stop().destroy() } }
            }
            current = controllers[running].newIntent(intent).resume().get()
            return
        }
        // The screen below is paused while another one is on top, and resumed when that one finishes.
        controllers.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()
        val controller = Robolectric.buildActivity(cls, intent)
        // As in a device's task, an activity started over a live one is not the task's root.
        shadowOf(controller.get()).setIsTaskRoot(controllers.none { !it.get().isFinishing })
        controller.setup()
        controllers += controller
        current = controller.get()
    }

    /** Lets the app work (main looper and its background calls), starting each activity it starts, until it rests. */
    fun follow(timeoutMs: Long = 15000, quietMs: Long = 1500): Activity {
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // Advances the clock a little, so that frame callbacks (layout, Compose) run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            val next = shadowOf(app).nextStartedActivity
            if (next != null && next.component?.packageName == app.packageName) {
                start(next)
                quietSince = System.currentTimeMillis()
            } else if (next != null) {
                outsideIntents += next
            } else if (current!!.isFinishing && controllers.any { !it.get().isFinishing }) {
                val below = controllers.last { !it.get().isFinishing }
                // A screen started for a result hands its result to the one that started it, as on a device; so does
                // one that finished while another it started was on top (e.g. a payment that opened its confirmation).
                while (controllers.last() !== below) {
                    val finished = controllers.removeAt(controllers.lastIndex).also { runCatching { it.pause().stop().destroy() } }.get()
                    runCatching { shadowOf(below.get()).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent) }
                }
                current = below.resume().get()
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                break
            }
            Thread.sleep(25)
        }
        // A drawn screen, as on a device: drawing lays out what the frames have not (Compose lists).
        render()
        return current!!
    }

    /**
     * Comes back to the app from the other app it opened (e.g. the browser it opened a page in), as a user does: the
     * screen left for it, stopped meanwhile, shows again; follows the app from there.
     */
    fun comeBack(): Activity {
        controllers.last { !it.get().isFinishing }.pause().stop().restart().resume()
        return follow()
    }

    /** Lets the current screen work for a while (e.g. after a tap) without leaving it unless the app does. */
    fun settle(ms: Long = 1500): Activity = follow(ms + 15000, ms)

    companion object {
        /** One stand-in server for the process: the app keeps the phonebook it read (with its URLs) as long. */
        val server: PortalStubServer by lazy {
            val data = Files.createTempDirectory("portal").toFile()
            File("stubs/server/data").copyRecursively(data)
            PortalStubServer().apply { start(data, 0) }
        }
        val sharedBaseUrl: String get() = server.baseUrl
    }

    /**
     * Goes through the pre-login onboarding tour of a first start as a user does: acknowledges the privacy policy,
     * skips the app-hibernation settings, agrees to and allows location, and opens the organization search.
     * [seen] is called on each screen reached.
     */
    fun passTour(seen: () -> Unit = {}) {
        tapCard(); tap("Access Patient Portal"); settle(); seen()
        tap("Skip"); settle(); seen()
        tap("Continue"); settle(); seen()
        tap("Agree"); settle()
        answerPermissions(true); settle(); seen()
        // The tour ends with the organization search, unless the app was opened for an organization.
        if ("Find my organization" in screenText()) { tap("Find my organization"); settle(); seen() }
    }

    /**
     * From the launcher to the home page as a user gets there on a first start: the tour, the organization found by
     * [org], [user] and [password] typed on its login card, and the offer of biometric login declined. The app is
     * started by its launcher, or by [start] (e.g. a link) when given.
     */
    fun login(user: String = "jsmith", password: String = "Northwind#1", org: String = "North", start: Intent? = null,
              seen: () -> Unit = {}): Activity {
        if (start == null) launch() else open(start)
        passTour()
        type("Search for your organization", org); settle()
        tapCard(); settle()
        tap("Add organizations (1)"); settle()
        return logInOnCard(user, password, seen)
    }

    /**
     * Types [user] and [password] on the login card shown, logs in, declines the offer of biometric login and passes
     * the home page's first pages where they show: its how-to welcome (Done) and, for a proxy, whose record to see (the
     * user's own). [seen] is called on each of those pages.
     */
    fun logInOnCard(user: String = "jsmith", password: String = "Northwind#1", seen: () -> Unit = {}): Activity {
        type("Username", user); type("Password", password)
        tap("Log in"); settle(3000)
        if (current is SecondaryLoginSetupView) { tap("Cancel"); settle(3000) }
        if (screenText().any { it.startsWith("Welcome to ") } && "Done" in screenText()) { seen(); tap("Done"); settle() }
        screenText().firstNotNullOfOrNull { Regex("Welcome, (.+)\\. Whose record would you like to see\\?").matchEntire(it) }
            ?.let { seen(); tap(it.groupValues[1]); settle() }
        return current!!
    }

    // ---- what the screen shows

    private fun composeRoots(view: View = current!!.window.decorView): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Compose popups (e.g. a drop-down menu) open in windows of their own beside the activity's. */
    @Suppress("UNCHECKED_CAST")
    private fun popups(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
        val views = c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null))
        (views as List<View>).filter { it.javaClass.name == "androidx.compose.ui.window.PopupLayout" }
    }

    /** A Compose dialog (e.g. a full-screen one) shows its content in the window of the dialog the app shows last. */
    private fun dialogRoots(): List<ViewRootForTest> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { composeRoots(it) }.orEmpty()

    private fun nodes(): List<SemanticsNode> = (composeRoots() + popups().flatMap { composeRoots(it) } + dialogRoots())
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text))

    private fun textViews(view: View = current!!.window.decorView): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text on the screen, in view order: Views' text, then Compose text, then an open dialog's text. */
    fun screenText(): List<String> =
        (textViews().map { it.text.toString() } + nodes().flatMap { it.texts() } + dialogText()).filter { it.isNotBlank() }

    /** The text of the dialog the app shows last, while it is open. */
    fun dialogText(): List<String> = dialogTextViews().map { it.text.toString() }

    private fun dialogTextViews(): List<TextView> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { textViews(it) }.orEmpty()

    private fun render(): Bitmap {
        val root = current!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        return bitmap
    }

    /** Saves the screen as a PNG. */
    fun savePng(file: File) {
        val bitmap = render()
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // ---- what a user does

    /** Taps the view (an open dialog's first) or Compose element showing [text] (or described by it), the [nth] one. */
    fun tap(text: String, nth: Int = 0) {
        (dialogTextViews() + textViews()).filter { it.text.toString() == text }.getOrNull(nth)?.let { view ->
            var v: View? = view
            while (v != null && !v.isClickable) v = v.parent as? View
            (v ?: view).performClick()
            return
        }
        val node = nodes().filter { n -> n.texts().contains(text) ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text) }.getOrNull(nth)
            ?: error("Nothing shows \"$text\" on ${current!!.javaClass.simpleName}: ${screenText()}")
        // The element itself, or the nearest one around it that takes a tap (e.g. a card's checkbox).
        fun SemanticsNode.clickable(): SemanticsNode? = if (config.getOrNull(SemanticsActions.OnClick) != null) this
            else children.firstNotNullOfOrNull { it.clickable() }
        var n: SemanticsNode? = node
        var target: SemanticsNode? = null
        while (n != null && target == null) { target = n.clickable(); n = n.parent }
        (target ?: error("\"$text\" takes no tap")).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Ticks the first check box on the screen (e.g. the first organization card found). */
    fun tapCard() {
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Presses the back button. */
    fun back() = (current as ComponentActivity).onBackPressedDispatcher.onBackPressed()

    /** Picks the item titled [title] from the screen's options menu. */
    fun menu(title: String) {
        val menu = shadowOf(current!!).optionsMenu
        // As a device does: through the window's callback, which also reaches the menu providers of the screen's parts.
        current!!.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
            (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
    }

    /** Answers the system's dialog for the permissions the screen asks for, as the user would. */
    fun answerPermissions(allow: Boolean) {
        val request = shadowOf(current!!).lastRequestedPermission ?: error("No permission asked for: ${screenText()}")
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The system ends the request before it answers, so the screen may ask for the next permissions in its answer.
        org.robolectric.util.ReflectionHelpers.setField(current!!, "mHasCurrentPermissionsRequest", false)
        val results = IntArray(request.requestedPermissions.size) {
            if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        current!!.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    /** Types [value] into the text field labelled [label] (View hint or Compose label). */
    fun type(label: String, value: String) {
        textViews().filterIsInstance<android.widget.EditText>().firstOrNull { it.hint?.toString() == label }?.let {
            it.setText(value); return
        }
        val label0 = nodes().firstOrNull { n -> n.texts().contains(label) ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) }
            ?: error("No field \"$label\" on ${current!!.javaClass.simpleName}: ${screenText()}")
        // The field is the label's node or the nearest one around it that takes text.
        fun SemanticsNode.editable(): SemanticsNode? = if (config.getOrNull(SemanticsActions.SetText) != null) this
            else children.firstNotNullOfOrNull { it.editable() }
        var n: SemanticsNode? = label0
        var field: SemanticsNode? = null
        while (n != null && field == null) { field = n.editable(); n = n.parent }
        field ?: error("\"$label\" is not a text field on ${current!!.javaClass.simpleName}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }
}
