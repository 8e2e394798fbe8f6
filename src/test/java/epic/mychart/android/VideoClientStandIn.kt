package epic.mychart.android

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import epic.mychart.android.library.customobjects.BaseApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Stand-in for the video vendor's native client (the libraries VidyoClientApp and ndkVidyoClient, which can't be had
 * here): a Robolectric shadow of BaseApplication's library check and of its native methods, as on a phone whose video
 * libraries load. It is a client that shows and sends no video: [construct] gives a handle; [login] (the portal's
 * address, the member's name and password, as the app hands them) calls back loginSuccessfulCallback; then it asks that
 * portal (its user service, as that member) every second who is in the member's room: once the member has joined it calls back
 * callStartedCallback, then singleParticipantCallback while the member is alone and participantsJoinedCallback once
 * another one (the provider) is there; [signoff] leaves the room (callEndedCallback) and calls back logoutCallback.
 * The microphone and camera mutes are answered by their callbacks.
 */
@Implements(BaseApplication::class)
class VideoClientStandIn {
    companion object {
        /** The video libraries load. */
        @JvmStatic @Implementation
        fun isVideoSupported(): Boolean = true

        private var handles = 0L
    }

    @RealObject
    private lateinit var client: BaseApplication
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var portal: String? = null
    private var authorization = ""
    private var inCall = false
    private var participants = 0
    private var cameraMuted = false

    @Implementation
    fun construct(apiKey: String?, activityForCallBack: Activity?): Long = ++handles

    /** Logged in; from now on it follows the member's room at the portal. */
    @Implementation
    fun login(portalAddress: String, user: String, password: String) {
        portal = portalAddress
        authorization = "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
        client.loginSuccessfulCallback()
        main.postDelayed(::follow, 1000)
    }

    private fun follow() {
        if (portal == null) return
        val answer = ask("getParticipants")
        val total = answer?.let { Regex("<(?:\\w+:)?total>(\\d+)<").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
        if (total > 0 && !inCall) {
            inCall = true
            client.callStartedCallback()
        }
        if (inCall && total != participants) {
            if (total == 1) client.singleParticipantCallback() else if (total > 1) client.participantsJoinedCallback()
        }
        participants = total
        main.postDelayed(::follow, 1000)
    }

    /** A SOAP call to the portal's user service; null when it is refused. */
    private fun ask(action: String): String? {
        val connection = URL(portal + "services/user").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8")
        connection.setRequestProperty("SOAPAction", action)
        connection.setRequestProperty("Authorization", authorization)
        connection.outputStream.use {
            it.write(("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><$action/></env:Body>" +
                "</env:Envelope>").toByteArray())
        }
        return if (connection.responseCode == 200) connection.inputStream.use { String(it.readBytes()) } else null
    }

    @Implementation
    fun signoff() {
        if (portal == null) return
        if (inCall) {
            ask("leaveConference")
            inCall = false
            client.callEndedCallback()
        }
        portal = null
        participants = 0
        client.logoutCallback()
    }

    @Implementation
    fun muteMicrophone(isMuted: Boolean) = if (isMuted) client.muteAudioCallback() else client.unmuteAudioCallback()

    @Implementation
    fun muteCamera(isMuted: Boolean) {
        cameraMuted = isMuted
        if (isMuted) client.muteVideoCallback() else client.unmuteVideoCallback()
    }

    /** The camera's privacy button: the camera is muted or unmuted. */
    @Implementation
    fun toggleCamera() = muteCamera(!cameraMuted)
}
