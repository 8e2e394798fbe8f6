package com.brivitra.patientengagement.todo.component

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IToDoComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.extensions.appendQueryParamWithEncoding
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.getQueryParameters
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.todo.R
import com.brivitra.patientengagement.todo.models.service.SingleWebServiceResponse
import com.brivitra.patientengagement.todo.utilities.TaskHelper
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Holds no fields, so each call builds its result only from the PatientContext and Context it is
 * given.
 */
class ToDoComponentAPI : IToDoComponentAPI {
    /**
     * Builds a fragment for the MoToDo web page
     */
    private fun buildTodoFragment(patientContext: PatientContext,
                                  context: Context,
                                  showOverdueTasks: Boolean = false,
                                  taskId: String? = null,
                                  taskInst: String? = null,
                                  view: String? = null,
                                  suggestedTasks: Boolean = false,
                                  hideCloseButton: Boolean = false,
                                  sourceActivity: IToDoComponentAPI.ToDoSourceActivity = IToDoComponentAPI.ToDoSourceActivity.OTHER,
                                  notifDeliveryMethod: String? = null): MyChartWebViewFragment {
        val wvManager = ToDoWebViewFragmentManager(patientContext)

        val myChartParams = ArrayList<Parameter>()

        // The branches are exclusive and checked in this order: overdue, then suggested, then task
        // id with instant, then view. For example, showOverdueTasks = true with view = "changes"
        // sends only view=tasks and overdue=true. A taskId without a taskInst (or the reverse)
        // skips the task branch and falls through to the view check.
        if (showOverdueTasks) {
            myChartParams.add(Parameter("view", "tasks"))
            myChartParams.add(Parameter("overdue", "true"))
        }
        else if (suggestedTasks) {
            myChartParams.add(Parameter("suggestedTasks", "1"))
        }
        else if (!StringUtils.isNullOrEmpty(taskId) && !StringUtils.isNullOrEmpty(taskInst)) {
            myChartParams.add(Parameter("taskId", taskId))
            myChartParams.add(Parameter("taskInstant", taskInst))
        }
        else if (!StringUtils.isNullOrEmpty(view)) {
            myChartParams.add(Parameter("view", view))
        }

        // The source activity is added on top of whichever branch ran, using the enum's
        // toString(). It is omitted for OTHER.
        if(sourceActivity != IToDoComponentAPI.ToDoSourceActivity.OTHER) {
            myChartParams.add(Parameter("srcActivity", sourceActivity.toString()))
        }

        // mediaSrc is sent only for a non-null, non-empty delivery method.
        if(!StringUtils.isNullOrEmpty(notifDeliveryMethod)) {
            myChartParams.add(Parameter("mediaSrc", notifDeliveryMethod))
        }

        val myChartArgs = MyChartWebArgs(patientContext, patientContext,
                "todo", myChartParams, PEOrganizationInfo())

        // hideCloseButton maps to ButtonStyle.NONE, and to ButtonStyle.CLOSE otherwise.
        val todoFragment = MyChartWebViewFragment.newWebInstanceWithRefresh(myChartArgs, wvManager,
                TaskHelper.getToDoTitle(context),
                if (hideCloseButton) MyChartWebViewFragment.ButtonStyle.NONE else MyChartWebViewFragment.ButtonStyle.CLOSE, true)

        // Reuses any arguments bundle the factory already set, so adding the patient context does
        // not discard what newWebInstanceWithRefresh stored.
        var args = todoFragment.arguments
        if(args == null) {
            args = Bundle()
        }
        args.putParcelable("ToDo_PatientContext", patientContext)
        todoFragment.arguments = args

        return todoFragment
    }

    /**
     * Builds a MyChartWebViewFragment that handles an epichttp deep link
     */
    private fun buildHandleEpichttpFragment(patientContext: PatientContext,
                                            epicDeepLinkArg: String,
                                            context: Context,
                                            hideCloseButton: Boolean = false): MyChartWebViewFragment {
        // The whole deep-link URL travels as the single "epichttp" parameter of the handleepichttp
        // page.
        val epichttpParams: List<Parameter> = listOf(Parameter("epichttp", epicDeepLinkArg))
        val epichttpArgs = MyChartWebArgs(patientContext, patientContext, "handleepichttp", epichttpParams, PEOrganizationInfo())
        // Titled with the Care Companion string rather than TaskHelper.getToDoTitle.
        return MyChartWebViewFragment.newWebInstanceWithRefresh(
            epichttpArgs,
            ToDoWebViewFragmentManager(patientContext),
            context.getString(R.string.wp_care_companion_title),
            if(hideCloseButton) MyChartWebViewFragment.ButtonStyle.NONE else MyChartWebViewFragment.ButtonStyle.CLOSE,
            true
        )
    }

    /**
     * Shows the failure toast only when a context is available; the exception itself is not
     * inspected.
     */
    private fun showPutTaskFailedToast(context: Context?, wse: WebServiceFailedException) {
        context?.let {
            ToastUtil.makeText(it, R.string.wp_todo_service_puttask_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Refreshes To Do only for a non-null response that reports success; a null or unsuccessful
     * result leaves the list unrefreshed.
     */
    private fun refreshOnPutTaskSuccess(context: Context, result: SingleWebServiceResponse?){
        if(result != null && result.wasSuccessful()) {
            TaskHelper.refreshToDo(context)
        }
    }

    /**
     * Used as the error listener of acknowledgeChange, so a failed acknowledgement gives the user
     * no feedback.
     */
    private fun onPutTaskError(wse: WebServiceFailedException) {
        // Do nothing
    }

    /**
     * Used as the complete listener of putTask, so a successful putTask does not refresh To Do.
     */
    private fun onPutTaskSuccess(result: SingleWebServiceResponse?){
        // Do nothing
    }

    /**
     * Helper method for determining if the organization has both MO To Do and Home Page,
     * in which case the web To Do is used
     */
    private fun hasToDoAndHomePage(patientContext: PatientContext): Boolean {
        // A null organization counts as not having both features, which sends callers to the
        // native fragments.
        val org = patientContext.organization
        return (org != null && org.isFeatureAvailable(SupportedFeature.MO_TO_DO)
                && org.isFeatureAvailable(SupportedFeature.HOME_PAGE))
    }

    /**
     * Sends the acknowledgement request; on success To Do is refreshed through
     * refreshOnPutTaskSuccess, and errors are ignored.
     */
    override fun acknowledgeChange(patientContext: PatientContext, context: Context, changeId: String?, changeDAT: String?, isEncrypted: Boolean) {
        CommunityNavigator.getInstance().acknowledgeChange(patientContext, changeId, changeDAT, isEncrypted)
                .setCompleteListener { result ->
                    refreshOnPutTaskSuccess(context, result)
                }
                .setErrorListener { wse ->
                    onPutTaskError(wse)
                }.run()
    }

    /**
     * Web mode opens the "managereminders" view; native mode opens to all active tasks with the
     * summary shown.
     */
    override fun createToDoFragment(patientContext: PatientContext, context: Context): Fragment {
        return if (hasToDoAndHomePage(patientContext)) {
            buildTodoFragment(patientContext, context, view = "managereminders")
        } else {
            ToDoFragments.newInstance(patientContext, hideSummary = false, openToAllActiveTasks = true, isOpenToProgressList = false)
        }
    }

    /**
     * Null ids become empty strings before encoding. The catch returns null, so callers must
     * handle a null Bundle.
     */
    override fun buildToDoChangeDetailsArgs(patientContext: PatientContext, context: Context, changeId: String?, changeDAT: String?, isEncrypted: Boolean, notifDeliveryMethod: String?): Bundle? {
        try {
            // URLEncoder uses form encoding: "a b&c" becomes "a+b%26c".
            val encodedChangeId = URLEncoder.encode(changeId.orEmpty(), "UTF-8")
            val encodedChangeDAT = URLEncoder.encode(changeDAT.orEmpty(), "UTF-8")

            val myChartParams = ArrayList<Parameter>()
            myChartParams.add(Parameter("view", "changes"))
            myChartParams.add(Parameter("changeId", encodedChangeId))
            myChartParams.add(Parameter("changeDAT", encodedChangeDAT))
            // The boolean travels as "1" or "0".
            myChartParams.add(Parameter("isEncrypted", if (isEncrypted) "1" else "0"))
            if(!StringUtils.isNullOrEmpty(notifDeliveryMethod)) {
                myChartParams.add(Parameter("mediaSrc", notifDeliveryMethod))
            }

            val myChartArgs = MyChartWebArgs(patientContext, patientContext,
                    "todochangedetails", myChartParams)

            val args = Bundle()
            // These keys are plain string literals. Renaming them here changes what any reader of
            // this bundle finds, and the same keys are repeated in buildToDoSourceArgs and
            // buildToDoChangesArgs.
            args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", myChartArgs)
            args.putString("MyChartWebViewFragment.KEY_TITLE", TaskHelper.getToDoTitle(context))
            // The button style is stored as the enum's int value, not as the enum.
            args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.value)
            return args
        } catch (ex: UnsupportedEncodingException) {
            return null
        }
    }

    /**
     * The list entry point opens to overdue tasks in both web and native mode.
     */
    override fun createToDoListFragment(patientContext: PatientContext, context: Context): Fragment {
        return if (hasToDoAndHomePage(patientContext)) {
            buildTodoFragment(patientContext, context, showOverdueTasks = true)
        } else {
            ToDoFragments.newOverdueInstance(patientContext)
        }
    }

    /**
     * Web mode opens the "changes" view; native mode hides the summary and does not open to all
     * active tasks.
     */
    override fun createToDoDetailFragment(patientContext: PatientContext, context: Context, notifDeliveryMethod: String?): Fragment {
        return if (hasToDoAndHomePage(patientContext)) {
            buildTodoFragment(patientContext, context, view = "changes", notifDeliveryMethod = notifDeliveryMethod)
        } else {
            ToDoFragments.newInstance(patientContext, hideSummary = true, openToAllActiveTasks = false, isOpenToProgressList = false)
        }
    }

    /**
     * The native fallback receives only the task id and instant; suggestedTasks, hideCloseButton,
     * sourceActivity and notifDeliveryMethod take effect only on the web path.
     */
    override fun createToDoFragmentWithSource(patientContext: PatientContext,
                                              context: Context,
                                              deepLinkTaskID: String?,
                                              deepLinkTaskInst: String?,
                                              suggestedTasks: Boolean,
                                              hideCloseButton: Boolean,
                                              sourceActivity: IToDoComponentAPI.ToDoSourceActivity,
                                              notifDeliveryMethod: String?): Fragment {
        return if (hasToDoAndHomePage(patientContext)) {
            buildTodoFragment(
                patientContext,
                context,
                taskId = deepLinkTaskID,
                taskInst = deepLinkTaskInst,
                suggestedTasks = suggestedTasks,
                hideCloseButton = hideCloseButton,
                sourceActivity = sourceActivity,
                notifDeliveryMethod = notifDeliveryMethod
            )
        } else {
            ToDoFragments.newTaskInstance(patientContext, deepLinkTaskID, deepLinkTaskInst)
        }
    }

    /**
     * Returns NOT_AUTHENTICATED, then MISSING_SECURITY, then MISSING_SERVER_UPDATE, in that order.
     * Security is checked before the TO_DO feature, so a patient lacking both gets
     * MISSING_SECURITY.
     */
    override fun getToDoAccess(patientContext: PatientContext?): ComponentAccessResult {
        // A null context or a null patient both count as not authenticated.
        patientContext?.patient ?: return ComponentAccessResult.NOT_AUTHENTICATED
        val org = patientContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED

        var hasAccessToMoToDo = TaskHelper.hasToDoViewSecurity(patientContext) || TaskHelper.hasToDoEditSecurity(patientContext)
        // Without Home Page, the legacy security points also grant access
        if(!hasAccessToMoToDo && !org.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            // Example: the patient has only legacy task security. If the organization has
            // HOME_PAGE, the result is MISSING_SECURITY; if it lacks HOME_PAGE, the result depends
            // on TO_DO.
            hasAccessToMoToDo = TaskHelper.hasLegacyTaskSecurity(patientContext) ||
                    TaskHelper.hasLegacyReminderSecurity(patientContext) ||
                    TaskHelper.hasLegacyProgressSecurity(patientContext)
        }
        if (!hasAccessToMoToDo) {
            return ComponentAccessResult.MISSING_SECURITY
        }

        return if (org.isFeatureAvailable(SupportedFeature.TO_DO)) {
            ComponentAccessResult.ACCESS_ALLOWED
        } else {
            ComponentAccessResult.MISSING_SERVER_UPDATE
        }
    }

    override fun buildToDoSourceArgs(patientContext: PatientContext, context: Context, taskID: String?, taskInst: String?, suggestedTasks: Boolean, sourceActivity: IToDoComponentAPI.ToDoSourceActivity, notifDeliveryMethod: String?): Bundle {
        val myChartParams = ArrayList<Parameter>()
        if(suggestedTasks) {
            myChartParams.add(Parameter("suggestedTasks", "1"))
        }
        else if (!StringUtils.isNullOrEmpty(taskID) && !StringUtils.isNullOrEmpty(taskInst)) {
            myChartParams.add(Parameter("taskId", taskID))
            myChartParams.add(Parameter("taskInstant", taskInst))
        }
        if(sourceActivity != IToDoComponentAPI.ToDoSourceActivity.OTHER) {
            myChartParams.add(Parameter("srcActivity", sourceActivity.toString()))
        }

        if(!StringUtils.isNullOrEmpty(notifDeliveryMethod)) {
            myChartParams.add(Parameter("mediaSrc", notifDeliveryMethod))
        }

        val myChartArgs = MyChartWebArgs(patientContext, patientContext,
                "todo", myChartParams)

        val args = Bundle()
        // Uses the same literal keys as buildToDoChangeDetailsArgs.
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", myChartArgs)
        args.putString("MyChartWebViewFragment.KEY_TITLE", TaskHelper.getToDoTitle(context))
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.value)
        return args
    }

    /**
     * Returns null unless the organization has CARE_COMPANION and getToDoListAccess allows access.
     */
    override fun createCareCompanionSettingsFragment(patientContext: PatientContext, context: Context): MyChartWebViewFragment? {
        // Check if the organization supports Care Companion
        val org = patientContext.organization
        if(org == null
            || !org.isFeatureAvailable(SupportedFeature.CARE_COMPANION)
            || getToDoListAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null
        }

        // The URL has no query parameters; the settings page is chosen by the feature string
        // alone.
        return buildHandleEpichttpFragment(patientContext, "epichttp://${DeepLinkFeatureIdentifier.CARE_COMPANION_SETTINGS.featureString}", context)
    }

    /**
     * Gated on getToDoStatus, so it also requires MO_TO_DO, unlike the settings fragment, which is
     * gated on list access.
     */
    override fun createCareCompanionTaskFragment(patientContext: PatientContext, context: Context, ltkId: String, ltkInstant: String): MyChartWebViewFragment? {
        // Check if the organization supports Care Companion
        val org = patientContext.organization
        if(org == null
            || !org.isFeatureAvailable(SupportedFeature.CARE_COMPANION)
            || getToDoStatus(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null
        }

        // The task id and instant are appended as the query parameters taskId and taskInstant,
        // each passed through appendQueryParamWithEncoding.
        val careCompanionTaskUrl = "epichttp://${DeepLinkFeatureIdentifier.CARE_COMPANION_LINK_TASK.featureString}"
                .appendQueryParamWithEncoding("taskId", ltkId, true)
                .appendQueryParamWithEncoding("taskInstant", ltkInstant, true)
        return buildHandleEpichttpFragment(patientContext, careCompanionTaskUrl, context)
    }

    /**
     * Passes through any failure from getToDoAccess. Otherwise it allows access when any one of
     * MO_TO_DO, MYC3_NOTIFICATION_SETTINGS or MYC3_PERSONALIZATION is available. Example: base
     * access is allowed and only MYC3_PERSONALIZATION is present, so the result is ACCESS_ALLOWED.
     */
    override fun getToDoListAccess(patientContext: PatientContext?): ComponentAccessResult {
        patientContext?.let {
            val org = patientContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED

            val status = getToDoAccess(patientContext)
            if (status != ComponentAccessResult.ACCESS_ALLOWED) {
                return status
            }

            return if (org.isFeatureAvailable(SupportedFeature.MO_TO_DO) ||
                org.isFeatureAvailable(SupportedFeature.MYC3_NOTIFICATION_SETTINGS) ||
                org.isFeatureAvailable(SupportedFeature.MYC3_PERSONALIZATION)) {
                ComponentAccessResult.ACCESS_ALLOWED
            } else {
                ComponentAccessResult.MISSING_SERVER_UPDATE
            }
        }

        return ComponentAccessResult.NOT_AUTHENTICATED
    }

    override fun buildToDoChangesArgs(patientContext: PatientContext, context: Context, notifDeliveryMethod: String?) : Bundle {
        val myChartParams = ArrayList<Parameter>()
        myChartParams.add(Parameter("view", "changes"))

        if(!StringUtils.isNullOrEmpty(notifDeliveryMethod)) {
            myChartParams.add(Parameter("mediaSrc", notifDeliveryMethod))
        }

        val myChartArgs = MyChartWebArgs(patientContext, patientContext,
            "todo", myChartParams)

        val args = Bundle()
        args.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", myChartArgs)
        args.putString("MyChartWebViewFragment.KEY_TITLE", TaskHelper.getToDoTitle(context))
        args.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.value)
        return args
    }

    /**
     * Uses newWebInstance, not newWebInstanceWithRefresh, and attaches no extra patient-context
     * argument.
     */
    override fun createToDoChangeDetailsWebFragment(patientContext: PatientContext, context: Context, changeId: String?, changeDAT: String?): MyChartWebViewFragment {

        val myChartParams = ArrayList<Parameter>()
        myChartParams.add(Parameter("view", "changes"))
        // changeId and changeDAT are passed as given, without the URL encoding or isEncrypted flag
        // used in buildToDoChangeDetailsArgs.
        myChartParams.add(Parameter("changeId", changeId))
        myChartParams.add(Parameter("changeDAT", changeDAT))

        val myChartArgs = MyChartWebArgs(
            patientContext, patientContext,
            "todochangedetails", myChartParams, PEOrganizationInfo()
        )

        return MyChartWebViewFragment.newWebInstance(
                myChartArgs,
                ToDoWebViewFragmentManager(patientContext),
                TaskHelper.getToDoTitle(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE
        )
    }

    /**
     * Same shape as getToDoListAccess, but only MO_TO_DO counts as the extra feature.
     */
    override fun getToDoStatus(patientContext: PatientContext?): ComponentAccessResult {
        patientContext?.let {
            val org = patientContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED

            val status = getToDoAccess(patientContext)
            if (status != ComponentAccessResult.ACCESS_ALLOWED) {
                return status
            }

            return if (org.isFeatureAvailable(SupportedFeature.MO_TO_DO)) {
                ComponentAccessResult.ACCESS_ALLOWED
            } else {
                ComponentAccessResult.MISSING_SERVER_UPDATE
            }
        }

        return ComponentAccessResult.NOT_AUTHENTICATED
    }

    /**
     * Gated on getToDoAccess alone plus CARE_COMPANION; there is no list or MO_TO_DO check.
     */
    override fun createCareCompanionFragment(
        patientContext: PatientContext,
        context: Context,
        hideCloseButton: Boolean,
        sourceActivity: IToDoComponentAPI.ToDoSourceActivity,
        deepLinkUrl: String?
    ): MyChartWebViewFragment? {
        val org = patientContext.organization
        if(org == null
            || !org.isFeatureAvailable(SupportedFeature.CARE_COMPANION)
            || getToDoAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null
        }

        var careCompanionTaskUrl = "epichttp://${DeepLinkFeatureIdentifier.CARE_COMPANION.featureString}"
        // A null or empty deep link skips parsing, leaving the bare Care Companion URL.
        val myUri = StringUtils.nullIfEmpty(deepLinkUrl)?.let { Uri.parse(it) }
        if(myUri != null) {
            // Only the query pairs of the deep link are carried over, each re-appended with
            // encoding. Its scheme, host and path are dropped. Example: a link ending "?taskId=5"
            // adds a taskId=5 pair to the epichttp URL.
            val args = myUri.getQueryParameters()
            args?.forEach { (key, value) ->
                careCompanionTaskUrl = careCompanionTaskUrl.appendQueryParamWithEncoding(key, value, true)
            }
        }

        // srcActivity is appended after any deep-link parameters, so it comes last in the query.
        if(sourceActivity != IToDoComponentAPI.ToDoSourceActivity.OTHER) {
            careCompanionTaskUrl = careCompanionTaskUrl.appendQueryParamWithEncoding("srcActivity", sourceActivity.toString(), true)
        }

        return buildHandleEpichttpFragment(patientContext, careCompanionTaskUrl, context, hideCloseButton)
    }

    /**
     * Combines base To Do access with the TO_DO_PROGRESS feature check.
     */
    override fun getToDoProgressAccess(patientContext: PatientContext?): ComponentAccessResult {
        patientContext?.let {
            val org = patientContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED

            val status = getToDoAccess(patientContext)
            if (status != ComponentAccessResult.ACCESS_ALLOWED) {
                return status
            }

            // Progress access additionally needs TO_DO_PROGRESS. Base failures pass through
            // unchanged.
            return if (org.isFeatureAvailable(SupportedFeature.TO_DO_PROGRESS)) {
                ComponentAccessResult.ACCESS_ALLOWED
            } else {
                ComponentAccessResult.MISSING_SERVER_UPDATE
            }
        }

        return ComponentAccessResult.NOT_AUTHENTICATED
    }

    /**
     * Opens the "linktask" page, whose parameters are spelled ltkID and ltkInstant. The index is
     * handed to the web view manager, not to the page.
     */
    override fun createToDoIndexedWebFragment(patientContext: PatientContext, context: Context, ltkId: String?, ltkInst: String?, index: Int): MyChartWebViewFragment {
        val myChartParams = ArrayList<Parameter>()
        myChartParams.add(Parameter("ltkID", ltkId))
        myChartParams.add(Parameter("ltkInstant", ltkInst))

        val myChartArgs = MyChartWebArgs(
                patientContext, patientContext,
                "linktask", myChartParams, PEOrganizationInfo()
        )
        return MyChartWebViewFragment.newWebInstance(
            myChartArgs,
            ToDoWebViewFragmentManager(patientContext, index),
            TaskHelper.getToDoTitle(context),
            MyChartWebViewFragment.ButtonStyle.CLOSE
        )
    }

    /**
     * Does nothing when the context or its patient is null. A failure shows a toast if a Context
     * was given; success triggers no refresh.
     */
    override fun putTask(
        patientContext: PatientContext?,
        context: Context?,
        taskID: String?,
        taskInstant: String?,
        status: Int,
        educationStatus: Int
    ) {
        patientContext?.let {
            if (it.patient != null) {
                CommunityNavigator.getInstance().putTask(
                        patientContext, taskID, taskInstant, status, educationStatus)
                        .setCompleteListener { result ->
                            onPutTaskSuccess(result)
                        }
                        .setErrorListener { wse ->
                            showPutTaskFailedToast(context, wse)
                        }.run()
            }
        }
    }

    /**
     * Unlike the other access checks, any failure of getToDoAccess, including MISSING_SECURITY, is
     * reported as MISSING_SERVER_UPDATE. Example: a patient lacking security on an organization
     * with MO_TO_DO_CHANGE_DETAILS gets MISSING_SERVER_UPDATE.
     */
    override fun getToDoChangeDetailsAccess(patientContext: PatientContext?): ComponentAccessResult {
        patientContext?.let {
            val org = patientContext.organization ?: return ComponentAccessResult.NOT_AUTHENTICATED

            val status = getToDoAccess(patientContext)
            if (status == ComponentAccessResult.ACCESS_ALLOWED && org.isFeatureAvailable(
                    SupportedFeature.MO_TO_DO_CHANGE_DETAILS)) {
                return ComponentAccessResult.ACCESS_ALLOWED
            }
            return ComponentAccessResult.MISSING_SERVER_UPDATE
        }

        return ComponentAccessResult.NOT_AUTHENTICATED
    }

    /**
     * Web mode opens the "progress" view; native mode opens to the progress list with the summary
     * shown.
     */
    override fun createToDoSummaryFragment(patientContext: PatientContext, context: Context): Fragment {
        return if (hasToDoAndHomePage(patientContext)) {
            buildTodoFragment(patientContext, context, view = "progress")
        } else {
            ToDoFragments.newInstance(patientContext, hideSummary = false, openToAllActiveTasks = false, isOpenToProgressList = true)
        }
    }
}
