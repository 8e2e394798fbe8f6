/*
 * Builds the to-do's web service requests. Each method starts from FeedItemAuditor.create, passing
 * the patient context, the "_2019" string, a path with the {PatientIndex} placeholder and the
 * class the reply is read into. Parameters are added under the names the request sends. Each
 * method returns the built IWebService for the caller to run.
 */
package com.brivitra.patientengagement.todo.component

import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.homepage.content.webservice.FeedItemAuditor
import com.brivitra.patientengagement.todo.models.service.GetProgressServiceResponse
import com.brivitra.patientengagement.todo.models.service.GetTasksServiceResponse
import com.brivitra.patientengagement.todo.models.service.SingleWebServiceResponse

/**
 * The to-do's requests (JSON): the patient's tasks, their progress over a range of days, acknowledging a change to
 * the patient's tasks, and setting a task's status.
 */
class CommunityNavigator private constructor() {
    companion object {
        /**
         * The only instance. It is created eagerly, because the constructor is private.
         */
        private val instance = CommunityNavigator()

        /**
         * Lets Java callers write CommunityNavigator.getInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun getInstance(): CommunityNavigator = instance
    }

    /**
     * Sends the change's ID and DAT as given, together with the isEncrypted flag. The reply
     * carries only a success flag.
     */
    fun acknowledgeChange(patientContext: PatientContext, changeId: String?, changeDAT: String?, isEncrypted: Boolean): IWebService<SingleWebServiceResponse> =
        FeedItemAuditor.create(patientContext, "_2019", "{PatientIndex}/ToDo/AcknowledgeChange", SingleWebServiceResponse::class.java)
            .addParameter("ChangeID", changeId)
            .addParameter("ChangeDAT", changeDAT)
            .addParameter("IsEncrypted", isEncrypted)

    /**
     * Status and educationStatus go out as plain ints. taskId and taskInstant name the one
     * instance being changed.
     */
    fun putTask(patientContext: PatientContext, taskId: String?, taskInstant: String?, status: Int, educationStatus: Int): IWebService<SingleWebServiceResponse> =
        FeedItemAuditor.create(patientContext, "_2019", "{PatientIndex}/ToDo/PutTask", SingleWebServiceResponse::class.java)
            .addParameter("TaskID", taskId)
            .addParameter("TaskInstant", taskInstant)
            .addParameter("Status", status)
            .addParameter("EducationStatus", educationStatus)

    /**
     * The request carries no parameters beyond those create derives from the patient context.
     */
    fun getTasks(patientContext: PatientContext): IWebService<GetTasksServiceResponse> =
        FeedItemAuditor.create(patientContext, "_2019", "{PatientIndex}/ToDo/GetTasks", GetTasksServiceResponse::class.java)

    /**
     * The progress over the numDays days before date (yyyy-MM-dd), and date itself.
     */
    fun getProgress(patientContext: PatientContext, numDays: Int, date: String): IWebService<GetProgressServiceResponse> =
        FeedItemAuditor.create(patientContext, "_2019", "{PatientIndex}/ToDo/GetProgress", GetProgressServiceResponse::class.java)
            .addParameter("NumDays", numDays)
            .addParameter("Date", date)
}
