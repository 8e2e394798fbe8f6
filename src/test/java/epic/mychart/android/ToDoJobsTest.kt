package epic.mychart.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.brivitra.patientengagement.todo.R as TodoR
import com.google.gson.JsonParser
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.MainActivity
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The native to-do (ToDoFragments' host) of a patient whose organization's site has no to-do (Taylor, the stand-in's
 * NORTHWIND account tbaker): from the home menu and its links, the overdue tasks, one task, the progress over its
 * ranges, the questionnaire list, the bedside page's To Do and a task's actions. One test a class (see StartJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToDoJobsTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    private fun views(v: View = driver.current!!.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun open(link: String) {
        DeepLinkManager.executeUrl(driver.current!!, link)
        driver.settle()
    }

    private fun shows(vararg texts: String) = driver.screenText().let { screen ->
        texts.forEach { t -> assertTrue("\"$t\" not in $screen", screen.any { t in it }) }
    }

    private fun showsNot(vararg texts: String) = driver.screenText().let { screen ->
        texts.forEach { t -> assertFalse("\"$t\" in $screen", screen.any { t in it }) }
    }

    private fun backHome() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss()
        while (driver.current !is MainActivity) {
            driver.current!!.finish(); driver.settle()
        }
    }

    /** The to-do rows shown: each one's detail (status and due time) and its action's name. */
    private fun rows() = views().filter { it.isShown && it.id == TodoR.id.wp_todo_host_task_detail }.map {
        (it as TextView).text.toString() to
            (it.parent.parent as View).findViewById<View>(TodoR.id.wp_todo_host_task_action).contentDescription?.toString()
    }

    /** Taps the action of the first row whose detail starts with [detail]. */
    private fun act(detail: String) {
        views().first { it.isShown && it.id == TodoR.id.wp_todo_host_task_detail && (it as TextView).text.startsWith(detail) }
            .let { (it.parent.parent as View).findViewById<View>(TodoR.id.wp_todo_host_task_action) }.performClick()
        driver.settle()
    }

    private fun requests(path: String) = AppDriver.server.requests().filter { path in it.path }

    @Test
    fun toDoOverdueTaskProgressQuestionnairesAndBedside() {
        driver.login("tbaker", "Northwind#11")

        // The home menu's To Do: today's summary and every active task (the stand-in's records, yesterday's missed
        // reading among them); done ones are left out.
        views().first { it.isShown && it.isClickable && it.contentDescription?.contains("menu", ignoreCase = true) == true }
            .performClick()
        driver.settle()
        driver.tap("To Do"); driver.settle()
        shows("3 tasks due today", "Check your blood pressure", "Overdue since", "Read about your new medicine",
            "Daily symptom check", "Walk for 20 minutes")
        assertEquals(1, requests("/ToDo/GetTasks").size)
        driver.savePng(File("target/todo-host.png"))

        // The questionnaire list: the persistent questionnaire; choosing it opens its page.
        driver.tap("Questionnaires"); driver.settle()
        shows("Daily symptom check")
        showsNot("Walk for 20 minutes")
        driver.tap("Daily symptom check"); driver.settle()
        assertTrue(driver.current.toString(), driver.current is PatientAssignedQuestionnaireWebViewActivity)
        // It loads in the app (the organization's own page, not offered to the browser), titled with its name.
        assertTrue(driver.dialogText().toString(), driver.dialogText().none { "browser" in it })
        val page = views().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.endsWith("/org/NORTHWIND/web/questionnaire?series=QS100"))
        assertEquals("Daily symptom check", driver.current!!.title.toString())
        driver.savePng(File("target/todo-questionnaire.png"))
        // A questionnaire link to another host is offered to the browser, not loaded in the signed-in web view.
        val elsewhere = shadowOf(page).lastLoadedUrl.replace("127.0.0.1", "localhost")
        driver.open(PatientAssignedQuestionnaireWebViewActivity.makeIntent(driver.app, elsewhere, "Daily symptom check", null))
        assertTrue(driver.dialogText().toString(), driver.dialogText().any { "browser" in it })
        assertTrue(views().filterIsInstance<WebView>().none { shadowOf(it).lastLoadedUrl == elsewhere })
        backHome()

        // The "todo" link opens the same; its overdue tasks are only the missed ones.
        open("epichttp://todo")
        shows("3 tasks due today", "Walk for 20 minutes")
        backHome()
        open("epichttp://todo?overdue=true")
        shows("Check your blood pressure", "Overdue since")
        showsNot("Walk for 20 minutes", "Read about your new medicine")
        backHome()

        // One task from its link, by the task's id and instant (or every instance of the task when the link gives no
        // instant); a link to a task the patient doesn't have shows none.
        open("epichttp://linktask?ltkID=LTK104&ltkInstant=WK%2B1")
        shows("Walk for 20 minutes")
        showsNot("Check your blood pressure")
        backHome()
        open("epichttp://linktask?ltkID=LTK101")
        assertEquals(4, driver.screenText().count { it == "Check your blood pressure" })
        showsNot("Walk for 20 minutes")
        backHome()
        open("epichttp://linktask?ltkID=LTK999&ltkInstant=ST-0")
        shows("No tasks to show.")
        backHome()

        // The progress over the last week, month and three months (the stand-in's counts of due and done), with each
        // type's tasks due today.
        open("epichttp://todo/progress")
        assertEquals(listOf(6, 29, 89), requests("/ToDo/GetProgress").map { Regex("\"NumDays\":(\\d+)").find(it.body)!!.groupValues[1].toInt() }.sorted())
        shows("Last 7 Days", "Overall", "2/6", "General", "1/3", "1 due today")
        driver.savePng(File("target/todo-progress.png"))
        driver.tap("Last 30 Days"); driver.settle()
        shows("3/7", "2/4")
        driver.tap("Last 90 Days"); driver.settle()
        shows("4/8", "2/4")
        backHome()

        // The bedside page's To Do: the stay's organization has no care companion, so the native to-do opens.
        open("epichttp://MyChartNow/Home")
        if ("OK" in driver.dialogText()) { driver.tap("OK"); driver.settle() }
        shows("Hospital Stay")
        driver.tap("To Do"); driver.settle()
        shows("Check your blood pressure", "Walk for 20 minutes")
        backHome()

        // A task's actions: cancel skips a task to do, undo sets a done one back to do. The list shows the new status
        // and action at once, and so does the list loaded anew.
        open("epichttp://linktask?ltkID=LTK101")
        assertEquals(listOf("Undo", "Undo", "Skip", "Skip"), rows().map { it.second })
        act("Overdue since"); act("Done, due")
        val changed = listOf("Overdue since" to "Skip", "Done, due" to "Undo", "Skipped, due" to "Undo")
        fun showsChanged() = rows().take(3).zip(changed).forEach { (row, want) ->
            assertTrue("$row", row.first.startsWith(want.first) && row.second == want.second)
        }
        showsChanged()
        backHome()
        open("epichttp://linktask?ltkID=LTK101")
        showsChanged()
        backHome()

        // A task that left the organization's records meanwhile: its action is refused, with the app's failure toast.
        open("epichttp://linktask?ltkID=LTK104")
        val records = File(AppDriver.server.orgDir("NORTHWIND"), "todo.json")
        val data = JsonParser.parseString(records.readText()).asJsonObject
        data.getAsJsonObject("NW1031").getAsJsonArray("Tasks").asList().removeIf { it.asJsonObject["ID"].asString == "LTK104" }
        records.writeText(data.toString())
        act("Due")
        assertEquals("The task could not be updated. Try again later.", ShadowToast.getTextOfLatestToast())
    }
}
