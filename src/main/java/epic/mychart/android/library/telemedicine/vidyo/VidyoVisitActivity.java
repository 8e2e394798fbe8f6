/*
 * Runs the patient side of a telemedicine video call: a certificate file is copied off the main
 * thread, chartManager is initialized with its path and logs in, and a login message triggers a
 * SOAP join-conference request to the room's service endpoint. chartManager posts events as
 * VidyoMessageType codes to VidyoMessageHandler, which drives call start, video or waiting-room
 * display, mute changes and logout through flags shared with the activity. Mute and pause changes
 * move streamStatus through a small state machine and are reported to the server as mapped values,
 * by a background task or, from onPause, by StreamingStatusService. Accelerometer and magnetometer
 * readings give an orientation code pushed to chartManager, while configuration changes rearrange
 * the video, waiting-room and toolbar views. onCreate sets up audio focus, a headset receiver,
 * sensors and an idle listener, and onDestroy undoes them; failures record a single error result
 * for the caller.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import com.brivitra.patientengagement.core.utilities.AuditUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.ToolbarImageButton;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.OkResponse;
import epic.mychart.android.library.telemedicine.StreamingStatusService;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoStreamStatus;
import epic.mychart.android.library.telemedicine.VideoUser;
import epic.mychart.android.library.timer.IdleTimerManager;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides video visits for telemedicine.
 */
public class VidyoVisitActivity extends TitledMyChartActivity implements LmiDeviceManagerView.Callback, SensorEventListener
{
    /**
     * Gates frame rendering in LmiDeviceManagerViewRender; startCall sets it and stopCall clears
     * it.
     */
    private boolean callStarted = false;
    /**
     * The certificate callback logs in only while this is false; sendHangupRequest and onDestroy
     * clear it.
     */
    private boolean loggedIn = false;
    private Appointment appointment;
    /**
     * Supplies the visit key, login credentials, portal address and room details for the server
     * requests made here.
     */
    private InitVideoResponse videoResponse;

    private Handler uiHandler;
    private MyChartManager chartManager;
    private LmiDeviceManagerView videoView;
    /**
     * Shorter side of the display in pixels, set in initializeViews; the provider icon is a third
     * of it.
     */
    private int screenMinSize;
    private View topView;
    private LinearLayout mainLayout;
    private TextView statusText;
    private LinearLayout toolbarLayout;
    private ToolbarImageButton cameraButton;
    private ToolbarImageButton micButton;
    private ImageButton hangupButton;
    /**
     * Toolbar child that comes first in the portrait order; its position tells
     * onConfigurationChanged whether the children must be reversed.
     */
    private View firstPortraitView;
    private Animation hideAnimation;
    private Animation showAnimation;
    /**
     * The user's own microphone mute. Server-side audio mute is shown separately by making the mic
     * button unclickable.
     */
    private boolean micMuted;
    /**
     * Set when the server mutes video; it changes the status text chosen by updateNoVideoText.
     */
    private boolean serverMutedVideo;
    /**
     * Set by onResume while a server video mute is pending; the next server unmute then sends one
     * camera toggle event and clears it.
     */
    private boolean toggleCameraPending;
    /**
     * True from a server video mute until the matching unmute, whether or not the button changed.
     */
    private boolean videoMutePending;

    private SensorManager sensorManager;
    /**
     * Latest readings copied from sensor events; both start at zero and together feed
     * getRotationMatrix.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Written by onSensorChanged and read by updateOrientation; the 16-element form is accepted by
     * both SensorManager calls.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] inclinationMatrix = new float[16];
    /**
     * Azimuth, pitch and roll in radians from getOrientation; pitch and roll drive
     * updateOrientation.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * Last orientation code pushed to chartManager, or -1 when none has been pushed since
     * startCall; only changes are sent.
     */
    private int currentOrientation = -1;

    /**
     * Set when SHOW_VIDEO shows video; a later SHOW_VIDEO while not connected then no longer sets
     * pendingShow.
     */
    private boolean videoShown = false;
    /**
     * Set only when the server accepts the connection status; only then does SHOW_VIDEO show video
     * at once.
     */
    private boolean connected = false;
    /**
     * Holds a SHOW_VIDEO that arrived before the connection was confirmed, so sendConnectionStatus
     * shows the video on success.
     */
    private boolean pendingShow = false;
    /**
     * Set by sendJoinConference so repeated LOGIN_SUCCESSFUL messages join the conference only
     * once.
     */
    private boolean loginHandled = false;
    /**
     * Local pause state before mapping; the handler's mute transitions compare against it, while
     * the server gets the value from mapStreamingStatus.
     */
    private VideoStreamStatus streamStatus = VideoStreamStatus.Undefined;
    /**
     * Report still in flight; a new report or a server audio mute cancels it, and its callbacks
     * clear the field when it completes.
     */
    private CustomAsyncTask streamStatusTask;
    /**
     * While false, updateStreamStatus reports nothing; muteCameraBriefly and hangupCall clear it.
     */
    private boolean streamEnabled = true;
    /**
     * Cleared after a failed connection or join so that the LOGOUT handler neither records a
     * lost-connection result nor finishes the activity.
     */
    private boolean activityActive = true;
    /**
     * Set when the brief camera mute after showing video ends; the next updateStreamStatus call
     * then re-enables reporting instead of sending.
     */
    private boolean resumeAfterSwitch = false;
    /**
     * True while video fills the layout; onConfigurationChanged then replaces its orientation
     * weights with the video weights.
     */
    private boolean videoLayoutShown = false;

    /**
     * Volume control stream from before setupAudio changed it, restored in onDestroy.
     */
    private int savedVolumeStream;
    private AudioManager audioManager;
    /**
     * Focus changes are ignored; the listener object identifies the request when focus is
     * abandoned in stopCall.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int i)
        {
        }
    };
    /**
     * True only after focus was granted and headsetReceiver registered, which lets stopCall
     * unregister exactly once.
     */
    private boolean audioFocusAcquired = false;
    /**
     * Reroutes audio when a wired headset is plugged or unplugged: unplugged (state 0) goes to
     * normal mode on the speaker, plugged goes to in-call mode with the speaker off.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            {
                // A missing state extra reads as 0 and is handled as unplugged.
                int state = intent.getIntExtra("state", 0);
                if (state == 0)
                {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
                else
                {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    };
    /**
     * Set while a confirmation dialog is up; LOGOUT then defers finishing until that dialog is
     * dismissed.
     */
    private boolean cancelDialogShown = false;
    /**
     * Set by LOGOUT when it arrives during a dialog; the retry and error dismissal callbacks
     * finish the activity if it is set.
     */
    private boolean finishOnDialogClose = false;
    /**
     * Set by hangUp so a following LOGOUT does not record the lost-connection reason.
     */
    private boolean hungUp = false;
    /**
     * Makes setErrorResult keep only the first reason given.
     */
    private boolean resultSet = false;

    /**
     * The messages BaseApplication's video client callbacks post to the handler set with
     * setHandler; the value travels as Message.what.
     */
    public enum VidyoMessageType
    {
        CALL_ENDED(0),
        MSG_BOX(1),
        CALL_RECEIVED(2),
        CALL_STARTED(3),
        SWITCH_CAMERA(4),
        LOGIN_SUCCESSFUL(5),
        LINKENDPOINT_SUCCESSFUL(6),
        LOGOUT(7),
        SHOW_VIDEO(8),
        SHOW_WAITINGROOM(9),
        MUTE_AUDIO(10),
        UNMUTE_AUDIO(11),
        MUTE_VIDEO(12),
        UNMUTE_VIDEO(13),
        SERVER_MUTED_VIDEO(14),
        SERVER_MUTED_AUDIO(15),
        VIDYO_ERROR(16),
        VIDYO_KICKED_OUT(17),
        VIDYO_LOST_CONNECTION(18);

        /**
         * The Message.what code for this type; the codes run from 0 to 18 without gaps.
         */
        private final int value;

        VidyoMessageType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over the constants; a code with no constant throws
         * IllegalArgumentException, which handleMessage does not catch.
         */
        public static VidyoMessageType valueOf(int value)
        {
            for (VidyoMessageType type : values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            throw new IllegalArgumentException("No VidyoMessageType with value " + value);
        }
    }

    /**
     * Runs chartManager messages on the main looper and holds the activity weakly, so messages
     * that arrive after it is collected are dropped.
     */
    private static class VidyoMessageHandler extends Handler
    {
        private final WeakReference<VidyoVisitActivity> activityRef;

        VidyoMessageHandler(VidyoVisitActivity activity)
        {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            VidyoVisitActivity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            // Converts before the switch, so a what value outside 0 to 18 throws here;
            // CALL_RECEIVED has no case and reaches the audit-log default.
            VidyoMessageType msgType = VidyoMessageType.valueOf(msg.what);
            switch (msgType)
            {
                case LOGIN_SUCCESSFUL:
                    if (!activity.loginHandled)
                    {
                        activity.sendJoinConference();
                    }
                    break;
                case LINKENDPOINT_SUCCESSFUL:
                    break;
                case CALL_STARTED:
                    activity.onCallStarted();
                    break;
                case CALL_ENDED:
                    break;
                case LOGOUT:
                    // Hangs up first, then chooses the result and exit. After a user hang-up,
                    // hungUp blocks the lost-connection reason; with a dialog open, finishing
                    // waits until it is dismissed.
                    activity.hangupCall();
                    // Skipped once a failed connection or join has cleared activityActive, since
                    // that path already showed its own error.
                    if (activity.isActivityActive() && !activity.isFinishing())
                    {
                        if (!activity.isHungUp())
                        {
                            activity.setErrorResult("vidyo_error_lost_internet");
                        }
                        if (activity.isCancelDialogShown())
                        {
                            activity.setFinishOnClose(true);
                        }
                        else
                        {
                            activity.finish();
                        }
                    }
                    break;
                case SWITCH_CAMERA:
                    break;
                case MSG_BOX:
                    break;
                case SHOW_VIDEO:
                    // Before the server confirms the connection, the request is held in
                    // pendingShow and sendConnectionStatus shows the video on success.
                    if (activity.isConnected())
                    {
                        activity.chartManager.setCameraDevice(1);
                        activity.startCall();
                        activity.setVideoShown(true);
                        activity.setPendingShow(false);
                        activity.showVideo();
                    }
                    else if (!activity.isVideoShown())
                    {
                        activity.setPendingShow(true);
                    }
                    break;
                case SHOW_WAITINGROOM:
                    activity.resumeVideoLayout();
                    break;
                case MUTE_AUDIO:
                    // Mute messages move among Play, one pause per medium, and
                    // PauseBothOriginator. For example, MUTE_AUDIO from PauseVideoOriginator gives
                    // PauseBothOriginator; from states such as Undefined or PauseAudioOriginator
                    // it does nothing.
                    if (activity.getStreamStatus() == VideoStreamStatus.Play)
                    {
                        activity.setStreamStatus(VideoStreamStatus.PauseAudioOriginator);
                    }
                    else if (activity.getStreamStatus() == VideoStreamStatus.PauseVideoOriginator)
                    {
                        activity.setStreamStatus(VideoStreamStatus.PauseBothOriginator);
                    }
                    break;
                // Reverses MUTE_AUDIO: PauseAudioOriginator goes back to Play and
                // PauseBothOriginator back to PauseVideoOriginator.
                case UNMUTE_AUDIO:
                    if (activity.getStreamStatus() == VideoStreamStatus.PauseAudioOriginator)
                    {
                        activity.setStreamStatus(VideoStreamStatus.Play);
                    }
                    else if (activity.getStreamStatus() == VideoStreamStatus.PauseBothOriginator)
                    {
                        activity.setStreamStatus(VideoStreamStatus.PauseVideoOriginator);
                    }
                    break;
                // Same transitions as the audio cases, with audio and video swapped.
                case MUTE_VIDEO:
                    if (activity.getStreamStatus() == VideoStreamStatus.Play)
                    {
                        activity.setStreamStatus(VideoStreamStatus.PauseVideoOriginator);
                    }
                    else if (activity.getStreamStatus() == VideoStreamStatus.PauseAudioOriginator)
                    {
                        activity.setStreamStatus(VideoStreamStatus.PauseBothOriginator);
                    }
                    break;
                case UNMUTE_VIDEO:
                    if (activity.getStreamStatus() == VideoStreamStatus.PauseVideoOriginator)
                    {
                        activity.setStreamStatus(VideoStreamStatus.Play);
                    }
                    else if (activity.getStreamStatus() == VideoStreamStatus.PauseBothOriginator)
                    {
                        activity.setStreamStatus(VideoStreamStatus.PauseAudioOriginator);
                    }
                    break;
                case SERVER_MUTED_VIDEO:
                    // The payload is a String; Boolean.valueOf gives true only for "true" in any
                    // case, so null or other text counts as unmuted.
                    String active = (String)msg.obj;
                    activity.setServerMutedVideo(Boolean.valueOf(active));
                    break;
                case SERVER_MUTED_AUDIO:
                    active = (String)msg.obj;
                    activity.setServerMutedAudio(Boolean.valueOf(active));
                    break;
                case VIDYO_ERROR:
                    activity.showMessage(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                    break;
                case VIDYO_KICKED_OUT:
                    // Only records the reason; nothing here ends the call or the activity.
                    activity.setErrorResult("vidyo_error_kicked_out");
                    break;
                case VIDYO_LOST_CONNECTION:
                    activity.setErrorResult("vidyo_error_lost_internet");
                    break;
                // Reached by CALL_RECEIVED, the one constant without its own case.
                default:
                    AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Put, "Telemedicine error, received unknown message: " + msgType));
                    break;
            }
        }
    }

    /**
     * The extra keys must match the ones onCreate reads back with getParcelable.
     */
    public static Intent createIntent(Context context, Appointment appointment, InitVideoResponse videoResponse)
    {
        Intent intent = new Intent(context, VidyoVisitActivity.class);
        intent.putExtra("appointment", appointment);
        intent.putExtra("initvideoresponse", videoResponse);
        return intent;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_apt_video_view;
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState)
    {
    }

    @Override
    public void LmiDeviceManagerViewTouchEvent(int x, int y, int index, int action)
    {
    }

    /**
     * Frames render only between startCall and stopCall; release and resize are forwarded whether
     * or not a call is running.
     */
    @Override
    public void LmiDeviceManagerViewRender()
    {
        if (callStarted)
        {
            chartManager.render();
        }
    }

    @Override
    public void LmiDeviceManagerViewRenderRelease()
    {
        chartManager.renderRelease();
    }

    @Override
    public void LmiDeviceManagerViewResize(int width, int height)
    {
        chartManager.resize(width, height);
    }

    /**
     * Resetting to -1 makes the next readable tilt get pushed even if it equals the value sent
     * earlier; a device lying flat, with pitch and roll near 0, sends nothing yet.
     */
    void startCall()
    {
        callStarted = true;
        currentOrientation = -1;
        updateOrientation();
    }

    /**
     * Abandons focus unconditionally but undoes setupAudio's receiver and routing only when focus
     * had been acquired; clearing the flag makes a repeat call skip the unregister, which would
     * otherwise throw IllegalArgumentException.
     */
    void stopCall()
    {
        callStarted = false;
        audioManager.abandonAudioFocus(audioFocusListener);
        if (audioFocusAcquired)
        {
            unregisterReceiver(headsetReceiver);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioFocusAcquired = false;
        }
    }

    /**
     * Runs on CALL_STARTED: rendering and orientation updates start without waiting for the
     * server's reply to the connection status.
     */
    public void onCallStarted()
    {
        sendConnectionStatus();
        startCall();
        chartManager.setCameraDevice(1);
    }

    /**
     * Back does not leave directly; it asks for the same confirmation as the hang-up button.
     */
    @Override
    public void onBackPressed()
    {
        showConfirmationDialog(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
    }

    /**
     * Also called from onResume and resumeVideoLayout with the current configuration. Landscape
     * puts the video and waiting-room views side by side with the toolbar as a full-height column
     * on the right; portrait stacks them with the toolbar along the bottom. Other orientation
     * values leave the params as they were.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams)videoView.getLayoutParams();
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams)topView.getLayoutParams();
        boolean reverseChildOrder = false;

        RelativeLayout.LayoutParams toolbarParams = null;
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            toolbarLayout.setOrientation(LinearLayout.VERTICAL);
            toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // In landscape firstPortraitView must end up last, so the order flips when it is
            // first; portrait flips when it is not. For example, portrait [P, A, B] becomes [B, A,
            // P] on turning to landscape.
            reverseChildOrder = isFirstChildPortrait();
            videoParams.weight = getDimenFloat(R.dimen.wp_video_horizontal_video_weight);
            // Zero width lets the weights alone split the horizontal space.
            videoParams.width = 0;
            videoParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            topParams.weight = getDimenFloat(R.dimen.wp_video_horizontal_top_weight);
            topParams.width = 0;
            topParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
            toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            reverseChildOrder = !isFirstChildPortrait();
            videoParams.weight = getDimenFloat(R.dimen.wp_video_vertical_video_weight);
            videoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // Zero height lets the weights split the vertical space.
            videoParams.height = 0;
            topParams.weight = getDimenFloat(R.dimen.wp_video_vertical_top_weight);
            topParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            topParams.height = 0;
        }
        videoView.setLayoutParams(videoParams);
        topView.setLayoutParams(topParams);
        if (toolbarParams != null)
        {
            toolbarLayout.setLayoutParams(toolbarParams);
            // Keep the toolbar's child order matching the current orientation
            if (reverseChildOrder)
            {
                reverseChildOrder(toolbarLayout);
            }
        }

        // In video mode the weights just set are replaced, so rotating during video keeps the
        // video filling the screen.
        if (videoLayoutShown)
        {
            applyVideoLayoutWeights();
        }
    }

    @Override
    protected void refreshContent()
    {

    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    protected boolean canRefresh()
    {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The full-screen flag stays for the whole visit; onDestroy clears only the keep-screen-on
        // flag added below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without extras there is no visit to join, so the activity finishes at once.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            appointment = extras.getParcelable("appointment");
            videoResponse = extras.getParcelable("initvideoresponse");
            // The handler must exist before setHandler and before initializeViews, which posts
            // toolbar-hide callbacks through it.
            uiHandler = new VidyoMessageHandler(this);
            try
            {
                chartManager = MyChartManager.getMyChartManager();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            chartManager.setHandler(uiHandler);
            // The layout is inflated by super.onCreate unless it already finished the activity.
            if (!isFinishing())
            {
                initializeViews();
            }

            // Starts the certificate copy, whose completion initializes chartManager and logs in;
            // the steps below run before that completes.
            initializeVidyo();
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Both sensors are needed, since a rotation matrix comes only from an accelerometer
            // and a magnetometer reading together.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            // Read before setupAudio switches the volume stream, so onDestroy can restore the
            // earlier one.
            savedVolumeStream = getVolumeControlStream();
            setupAudio();
            AlertManager.getInstance().refresh(this);
            // Removed again in onDestroy; an idle timeout then runs timeoutRunnable on the UI
            // handler.
            IdleTimerManager.addListener(idleListener);
        }
        else
        {
            finish();
        }
    }

    /**
     * Returns true unconditionally, on every device.
     */
    public static boolean isVideoSupported()
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Undoes what onCreate registered: idle listener, sensors, chartManager handler,
        // keep-screen-on flag, call notification, volume stream, audio setup.
        IdleTimerManager.removeListener(idleListener);
        // Without granted focus there is no receiver or audio routing to undo.
        if (audioFocusAcquired)
        {
            stopCall();
        }
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }
        if (chartManager != null)
        {
            // Passes the same handler that onCreate gave to setHandler.
            chartManager.uninitialize(uiHandler);
        }
        loggedIn = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancel(R.id.wp_VideoCallNotification);
        }
        setVolumeControlStream(savedVolumeStream);
        super.onDestroy();
    }

    /**
     * Reads a float resource such as a layout weight, resolving references; the resource must hold
     * a float value.
     */
    private float getDimenFloat(int id)
    {
        TypedValue value = new TypedValue();
        getResources().getValue(id, value, true);
        return value.getFloat();
    }

    /**
     * Turns the rotation matrix into a coarse orientation code and pushes it only when it changes.
     * Pitch beyond ±45 degrees wins over roll, and roll counts only between 45 and 135 degrees
     * either way; an exposed hardware keyboard swaps the codes. Pitch -60 gives 0, or 2 with a
     * keyboard; roll -90 gives 3, or 0; pitch 10 with roll 10 matches nothing and keeps the
     * previous code.
     */
    private void updateOrientation()
    {
        int newOrientation = currentOrientation;
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        boolean hardwareKeyboard = getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        // Radians to degrees
        int pitch = (int)(orientationAngles[1] * 57.29578f);
        int roll = (int)(orientationAngles[2] * 57.29578f);

        if (pitch < -45)
        {
            newOrientation = hardwareKeyboard ? 2 : 0;
        }
        else if (pitch > 45)
        {
            newOrientation = hardwareKeyboard ? 3 : 1;
        }
        else if (roll < -45 && roll > -135)
        {
            newOrientation = hardwareKeyboard ? 0 : 3;
        }
        else if (roll > 45 && roll < 135)
        {
            newOrientation = hardwareKeyboard ? 1 : 2;
        }

        if (newOrientation != currentOrientation)
        {
            currentOrientation = newOrientation;
            chartManager.setOrientation(newOrientation);
        }
    }

    /**
     * Copies three values into the array for the sensor type and recomputes orientation only when
     * getRotationMatrix succeeds; it returns false when the readings cannot define a rotation,
     * such as in free fall, and orientation then stays as it was.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        float[] values;
        switch (sensorEvent.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                values = accelerometerValues;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                values = magnetometerValues;
                break;
            default:
                return;
        }
        // Copies the values, as the platform may reuse the event's array.
        System.arraycopy(sensorEvent.values, 0, values, 0, 3);
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues))
        {
            updateOrientation();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {
    }

    /**
     * Undoes onPause: restarts the idle timer, video view and capturer, re-enables streams and
     * removes the background notification.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        IdleTimerManager.start();
        if (videoView != null)
        {
            videoView.onResume();
        }
        LmiVideoCapturer.onActivityResume();
        chartManager.enableAllVideoStreams();

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancel(R.id.wp_VideoCallNotification);
        }

        // Reapplies the layout for the current configuration, which may have changed while paused.
        onConfigurationChanged(getResources().getConfiguration());
        // A server video mute still in force on return queues one camera toggle event for when the
        // server unmutes, in setServerMutedVideo.
        if (videoMutePending)
        {
            toggleCameraPending = true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        IdleTimerManager.cancel();
        if (videoView != null)
        {
            videoView.onPause();
        }
        LmiVideoCapturer.onActivityPause();
        // Video stops in the background, so the server is told at once through
        // StreamingStatusService rather than a cancellable task: Play becomes PauseVideoOriginator
        // and PauseAudioOriginator becomes PauseBothOriginator; other states send nothing.
        chartManager.disableAllVideoStreams();
        if (streamStatus == VideoStreamStatus.PauseAudioOriginator)
        {
            updateStreamStatus(VideoStreamStatus.PauseBothOriginator, true);
        }
        else if (streamStatus == VideoStreamStatus.Play)
        {
            updateStreamStatus(VideoStreamStatus.PauseVideoOriginator, true);
        }
        // The notification reopens the call from a copy of the launch intent with
        // REORDER_TO_FRONT, bringing the running activity forward.
        if (!isFinishing())
        {
            NotificationUtil.showNotification(this, R.id.wp_VideoCallNotification, new Intent(getIntent()), Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                    getString(R.string.wp_videovisit_backgroundtitle), getString(R.string.wp_videovisit_backgroundmsg));
        }
    }

    /**
     * Copies the bundled certificate file off the main thread, then on the main thread initializes
     * chartManager with its path and logs in if not yet logged in. A null path or a failed
     * initialize shows an error message instead.
     */
    private void initializeVidyo()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                // With no stored version the default is compared, so the first run normally
                // overwrites the file.
                String lastVersion = PreferenceStore.getString("LastMyChartVersionVidyoCa", "0");
                String currVersion = null;
                try
                {
                    // On failure currVersion stays null; equals then returns false, so the file is
                    // overwritten on every run and no version is stored.
                    currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException nnfe)
                {
                    // Leave the current version unknown
                }
                InputStream inputStream = getResources().openRawResource(R.raw.ca_certificates);

                // Overwrite the certificate file only when the app version changed since the last copy
                String filePath = DeviceUtil.copyToFile(
                        inputStream,
                        "ca-certificates.crt",
                        !lastVersion.equals(currVersion),
                        VidyoVisitActivity.this);

                // The version is stored only after a successful copy, so a failed copy is
                // overwritten again on the next run.
                if (filePath != null && currVersion != null)
                {
                    PreferenceStore.putString("LastMyChartVersionVidyoCa", currVersion);
                }
                // Closed after the copy whether or not it produced a path.
                AuditLogger.closeQuietly(inputStream);
                return filePath;
            }

            @Override
            protected void onPostExecute(String filePath)
            {
                if (filePath != null)
                {
                    // onPostExecute runs on the main thread after onCreate has returned, so the
                    // handler is already set when chartManager initializes.
                    boolean successful = chartManager.initialize(filePath, VidyoVisitActivity.this);
                    if (!successful)
                    {
                        showMessage(R.string.wp_generic_deviceerror, R.string.wp_generic_deviceerrortitle, true);
                    }
                    else if (!loggedIn)
                    {
                        loginVidyo();
                    }
                }
                else
                {
                    showMessage(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                }
            }
        }.execute();
    }

    /**
     * Draws a soft white glow outside a circle on a transparent square. The side is the circle
     * plus a border each way: circleSize 300 and borderSize 75 give a 450-pixel bitmap, centre 225
     * and radius 150. The OUTER blur paints only outside the circle's edge, spreading up to
     * borderSize.
     */
    private Bitmap createHaloBitmap(int circleSize, int borderSize)
    {
        int outerDimen = circleSize + borderSize * 2;
        Bitmap bitmap = Bitmap.createBitmap(outerDimen, outerDimen, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, outerDimen, outerDimen);
        BlurMaskFilter filter = new BlurMaskFilter(borderSize, BlurMaskFilter.Blur.OUTER);
        paint.setMaskFilter(filter);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(getResources().getColor(R.color.wp_White));
        // Integer halves: an odd circleSize of 301 still gives radius 150 and centre 225.
        canvas.drawCircle(borderSize + circleSize / 2, borderSize + circleSize / 2, circleSize / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return bitmap;
    }

    /**
     * The timeout is handed to uiHandler so its work runs on the main looper.
     */
    private final IWPOnIdleTimeoutListener idleListener = new IWPOnIdleTimeoutListener()
    {
        @Override
        public void onIdleTimeout()
        {
            uiHandler.post(timeoutRunnable);
        }

        @Override
        public void onIdleTimeoutComplete()
        {

        }
    };

    private final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Recorded before signing off, so any lost-connection reason a later LOGOUT passes to
            // setErrorResult is ignored.
            setErrorResult("vidyo_error_background_timeout");
            chartManager.signoff();
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (manager != null)
            {
                manager.cancel(R.id.wp_VideoCallNotification);
            }
        }
    };

    /**
     * Needs the inflated layout, appointment and uiHandler. Fills the waiting-room header and
     * provider image, sizes the halo, caches the toolbar views and wires their listeners.
     */
    protected void initializeViews()
    {
        TextView titleLabel = findViewById(R.id.WP_Video_TitleLabel);
        // Appointments that cannot join a visit show the test-video title and no subtitle.
        if (appointment.canJoinVideoVisit())
        {
            titleLabel.setText(appointment.getDisplayTitle(this));
            TextView subtitleLabel = findViewById(R.id.WP_Video_SubtitleLabel);
            subtitleLabel.setText(getResources().getString(R.string.wp_videovisit_waitingfor, appointment.getPrimaryProvider().getName()));
            subtitleLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            titleLabel.setText(R.string.wp_videovisit_testvideo);
        }
        titleLabel.setVisibility(View.VISIBLE);

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        int xSize = screenSize.x;
        int ySize = screenSize.y;
        screenMinSize = xSize < ySize ? xSize : ySize;

        topView = findViewById(R.id.WP_Video_Top);
        videoView = findViewById(R.id.WP_Video_VideoView);
        // A 1080 by 1920 screen gives screenMinSize 1080, an icon of 360 pixels and a halo of 360
        // + 2 × 75 = 510 pixels.
        int circleSize = screenMinSize / 3;
        ProviderImageView doctorIcon = findViewById(R.id.WP_Video_DoctorIcon);
        ViewGroup.LayoutParams params = doctorIcon.getLayoutParams();
        params.width = circleSize;
        params.height = circleSize;
        doctorIcon.setLayoutParams(params);
        doctorIcon.setProvider(appointment.getPrimaryProvider(), appointment.getPrimaryProvider().getName());

        ImageView doctorHalo = findViewById(R.id.WP_Video_DoctorHalo);
        // Border in pixels; the halo view and its bitmap share the same outer size, so the glow
        // centres on the icon.
        int borderSize = 75;
        params = doctorHalo.getLayoutParams();
        int outerDimen = circleSize + borderSize * 2;
        params.width = outerDimen;
        params.height = outerDimen;
        doctorHalo.setLayoutParams(params);
        Bitmap haloBitmap = createHaloBitmap(circleSize, borderSize);
        doctorHalo.setImageBitmap(haloBitmap);
        Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_fade_in_out);
        doctorHalo.startAnimation(fadeAnimation);

        mainLayout = findViewById(R.id.WP_Video_Main);
        statusText = findViewById(R.id.WP_Video_Status);
        toolbarLayout = findViewById(R.id.WP_Video_Toolbar);
        cameraButton = toolbarLayout.findViewById(R.id.WP_Video_CameraButton);
        micButton = toolbarLayout.findViewById(R.id.WP_Video_MicrophoneButton);
        hangupButton = toolbarLayout.findViewById(R.id.WP_Video_HangupButton);
        firstPortraitView = toolbarLayout.findViewById(R.id.WP_Video_FirstPortraitView);
        cameraButton.setDrawableOff(R.drawable.wp_icon_camera_off);
        micButton.setDrawableOff(R.drawable.wp_icon_microphone_off);
        cameraButton.setContentDescriptionOn(getString(R.string.wp_vidyovisit_camerabuttonondescription));
        cameraButton.setContentDescriptionOff(getString(R.string.wp_vidyovisit_camerabuttonoffdescription));
        micButton.setContentDescriptionOn(getString(R.string.wp_vidyovisit_microphonebuttonondescription));
        micButton.setContentDescriptionOff(getString(R.string.wp_vidyovisit_microphonebuttonoffdescription));

        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_disappear);
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_appear);
        // Hiding keeps the toolbar visible while it animates and takes it out of layout at the
        // end.
        hideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Showing starts invisible and becomes visible only at the end; while it runs the toolbar
        // counts as not visible, so a tap restarts the show.
        showAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                toolbarLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        // Shows the toolbar and arms the auto-hide when it starts out not visible.
        scheduleToolbarHide();
        if (!(DeviceUtil.hasCamera(this) && DeviceUtil.hasFrontCamera(this)))
        {
            // Hide the camera toggle button and the spacer that follows it
            cameraButton.setVisibility(View.GONE);
            // Relies on the spacer being the camera button's next sibling in the inflated order;
            // this runs before any reversal in onConfigurationChanged.
            int cameraIndex = toolbarLayout.indexOfChild(cameraButton);
            View cameraPadding = toolbarLayout.getChildAt(cameraIndex + 1);
            cameraPadding.setVisibility(View.GONE);
        }
        setToolbarListeners();
    }

    private void setToolbarListeners()
    {
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The camera switch is left to chartManager; no local state changes here.
                chartManager.toggleCamera();
            }
        });
        micButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles the user's mute; while the server has muted audio the button is not
                // clickable and this does not run.
                setMicMuted(!micMuted);
            }
        });
        hangupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showConfirmationDialog(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
            }
        });
    }

    /**
     * Cancels any pending auto-hide first. When the toolbar is not visible it starts the show
     * animation and posts a hide after 5000 ms; when it is visible, the pending hide is only
     * cancelled.
     */
    private void scheduleToolbarHide()
    {
        uiHandler.removeCallbacks(hideToolbarRunnable);
        if (toolbarLayout.getVisibility() != View.VISIBLE)
        {
            toolbarLayout.clearAnimation();
            toolbarLayout.startAnimation(showAnimation);
            uiHandler.postDelayed(hideToolbarRunnable, 5000);
        }
    }

    @SuppressWarnings("unused")
    public void onScreenCoverClicked(View view)
    {
        // Tapping hides a visible toolbar, otherwise shows it with a fresh auto-hide.
        if (toolbarLayout.getVisibility() == View.VISIBLE)
        {
            hideToolbar();
        }
        else
        {
            scheduleToolbarHide();
        }
    }

    private void hideToolbar()
    {
        // Skipped when the toolbar is already gone, so a tap or the timer does not replay the
        // hide.
        if (toolbarLayout.getVisibility() != View.GONE)
        {
            toolbarLayout.clearAnimation();
            toolbarLayout.startAnimation(hideAnimation);
        }
    }

    private boolean isFirstChildPortrait()
    {
        // Identity check against the cached view; true means the children are in portrait order.
        return toolbarLayout.getChildAt(0) == firstPortraitView;
    }

    private final Runnable hideToolbarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideToolbar();
        }
    };

    /**
     * Keeps the SDK microphone, the button state and the status text in step.
     */
    private void setMicMuted(boolean mute)
    {
        micMuted = mute;
        chartManager.muteMicrophone(micMuted);
        micButton.setOn(!mute);
        updateNoVideoText();
    }

    /**
     * Rebuilds the children in reverse, each keeping its own layout params: [A, B, C] becomes [C,
     * B, A]. The views are collected first, since getChildAt no longer finds them after
     * removeAllViews.
     */
    private void reverseChildOrder(LinearLayout layout)
    {
        int childCount = layout.getChildCount();
        ArrayList<View> list = new ArrayList<>(childCount);
        for (int i = 0; i < childCount; i++)
        {
            list.add(layout.getChildAt(i));
        }
        layout.removeAllViews();
        for (int i = childCount - 1; i >= 0; i--)
        {
            layout.addView(list.get(i));
        }
    }

    /**
     * Tells the server the patient is connected. On OK, the stream is reported as playing, then
     * video held by SHOW_VIDEO appears (showing it pauses status reporting). A non-OK reply clears
     * activityActive before hanging up so LOGOUT adds no second result. A service failure hangs up
     * without clearing it.
     */
    private void sendConnectionStatus()
    {
        if (appointment != null && videoResponse != null)
        {
            TelemedicineUtil.setConnectionStatus(appointment, videoResponse.getVideoVisitKey(), new TelemedicineUtil.ConnectionStatusListener()
            {
                @Override
                public void onSuccess(String response)
                {
                    // Parsed against the SetConnectionStatusResponse root element.
                    OkResponse okResponse = ResponseParser.parse(response, "SetConnectionStatusResponse", OkResponse.class);
                    if (okResponse.getStatus() == OkResponse.Status.OK)
                    {
                        connected = true;
                        // Play is reported before showVideo, whose brief camera mute turns status
                        // reporting off.
                        setStreamStatus(VideoStreamStatus.Play);
                        if (pendingShow)
                        {
                            showVideo();
                            pendingShow = false;
                        }
                    }
                    else
                    {
                        showMessage(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                        activityActive = false;
                        hangupCall();
                    }
                }

                @Override
                public void onFailure(MyChartError error)
                {
                    showError(error, true);
                    hangupCall();
                }
            });
        }
    }

    /**
     * Picks the status text from two flags. Audio counts as off when the user muted or the server
     * did, which leaves the button unclickable. Both off gives no audio and video, audio alone
     * gives no audio, server video mute alone gives no video, and neither hides the text while
     * keeping its space.
     */
    private void updateNoVideoText()
    {
        if (micMuted || !micButton.isClickable())
        {
            statusText.setVisibility(View.VISIBLE);
            if (serverMutedVideo)
            {
                statusText.setText(R.string.wp_videovisit_noaudiovideo);
            }
            else
            {
                statusText.setText(R.string.wp_videovisit_noaudio);
            }
        }
        else
        {
            if (serverMutedVideo)
            {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.wp_videovisit_novideo);
            }
            else
            {
                statusText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switches from the waiting room to video: the waiting-room view leaves the layout and the
     * video takes all the weighted space.
     */
    private void showVideo()
    {
        muteCameraBriefly();
        videoView.setVisibility(View.VISIBLE);
        topView.setVisibility(View.GONE);
        videoLayoutShown = true;
        applyVideoLayoutWeights();
    }

    private void applyVideoLayoutWeights()
    {
        LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams)videoView.getLayoutParams();
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams)topView.getLayoutParams();
        // With the top weight 0 and the top view gone, the video gets all the space the weights
        // hand out.
        videoParams.weight = 2;
        topParams.weight = 0;
        videoView.setLayoutParams(videoParams);
        topView.setLayoutParams(topParams);
    }

    /**
     * Mutes the camera and sets orientation to ROTATION_180 for one second, then restores the last
     * orientation code and unmutes. streamEnabled stays false after that; resumeAfterSwitch makes
     * the next updateStreamStatus call switch it back on instead of sending.
     */
    private void muteCameraBriefly()
    {
        streamEnabled = false;
        chartManager.muteCamera(true);
        chartManager.setOrientation(Surface.ROTATION_180);
        uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                chartManager.setOrientation(currentOrientation);
                chartManager.muteCamera(false);
                resumeAfterSwitch = true;
            }
        }, 1000);
    }

    private void hangupCall()
    {
        // Clearing streamEnabled first keeps later status changes, such as onPause's, from being
        // sent unless resumeAfterSwitch re-enables reporting.
        streamEnabled = false;
        stopCall();
        sendHangupRequest();
    }

    /**
     * Runs on SHOW_WAITINGROOM: during a call the camera is muted and unmuted and both views are
     * shown, then the orientation weights replace the video weights.
     */
    private void resumeVideoLayout()
    {
        if (callStarted)
        {
            // Reset the video
            chartManager.muteCamera(true);
            chartManager.muteCamera(false);
            topView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
        }
        videoLayoutShown = false;
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Ends the visit on the server only when the visit data exists; success is ignored and a
     * failure shows an error with the flag false. The hang-up dialog view is shown when the layout
     * has one.
     */
    protected void sendHangupRequest()
    {
        if (appointment != null && videoResponse != null)
        {
            TelemedicineUtil.endVideoVisit(appointment, videoResponse.getVideoVisitKey(), new TelemedicineUtil.EndVideoVisitListener()
            {
                @Override
                public void onSuccess(String response)
                {
                }

                @Override
                public void onFailure(MyChartError error)
                {
                    showError(error, false);
                }
            });
            loggedIn = false;
            LinearLayout cancelDialog = findViewById(R.id.WP_Video_HangupDialog);
            if (cancelDialog != null)
            {
                cancelDialog.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hangUp()
    {
        // Marks the hang-up as the user's so a following LOGOUT adds no lost-connection reason,
        // then hides the call layout and signs off.
        hungUp = true;
        cancelDialogShown = false;
        setTitle(getString(R.string.wp_videovisit_hangup));
        mainLayout.setVisibility(View.GONE);
        chartManager.signoff();
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Builds a SOAP 1.2 envelope whose JoinConferenceRequest carries the room ID and PIN in the
     * room's own service namespace, bound to the v1 prefix. On any exception it shows an error and
     * returns an empty request string.
     */
    protected String buildJoinSoapRequest()
    {
        String requestString = "";
        try
        {
            XmlWriter writer = new XmlWriter("http://www.w3.org/2003/05/soap-envelope");
            writer.startDocument();
            writer.addNamespace("v1", videoResponse.getVendor().getRoom().getServiceNamespace());
            writer.startTag("Envelope");
            writer.startTag("Body");
            writer.startTag("v1:JoinConferenceRequest");
            writer.writeElement("v1:conferenceID", videoResponse.getVendor().getRoom().getRoomID());
            writer.writeElement("v1:pin", videoResponse.getVendor().getRoom().getRoomPin());
            writer.endTag("v1:JoinConferenceRequest");
            writer.endTag("Body");
            writer.endTag("Envelope");
            writer.endDocument();
            requestString = writer.toString();
        }
        catch (Exception e)
        {
            ServiceError error = new ServiceError();
            error.setException(e);
            showError(error, false);
        }
        return requestString;
    }

    /**
     * Logs in at the room's portal with the visit's user credentials; with no user it shows an
     * error and stays logged out.
     */
    public void loginVidyo()
    {
        VideoUser user = videoResponse.getVendor().getUser();
        if (user != null)
        {
            chartManager.login(videoResponse.getVendor().getRoom().getPortalAddress(), user.getUsername(), user.getPassword());
            loggedIn = true;
        }
        else
        {
            showMessage(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
            loggedIn = false;
        }
    }

    public void showConfirmationDialog(int messageId, int titleId, int positiveId, int negativeId, Object... args)
    {
        showChoiceDialog(messageId, titleId, positiveId, negativeId, args);
        // Set after the dialog is requested; the dismissal callbacks clear it.
        cancelDialogShown = true;
    }

    public void sendJoinConference()
    {
        // Posts the join request with Basic credentials once per activity, and treats either a
        // SOAP fault or a transport error as fatal for the call.
        loginHandled = true;
        CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<String>()
        {
            @Override
            public void onResponse(String response)
            {
                VidyoSOAPResponse errorResponse = ResponseParser.parse(response, "Body", VidyoSOAPResponse.class);
                // A body that is not OK carries a fault whose reason text becomes the error
                // message, with the portal address as the request ID.
                if (!errorResponse.isOk())
                {
                    ServiceError error = new ServiceError();
                    error.setRequestId(videoResponse.getVendor().getRoom().getPortalAddress());
                    error.setMessage(errorResponse.getFault().getReason().getText());
                    handleJoinFailure(error);
                }
            }

            @Override
            public void onError(MyChartError error)
            {
                handleJoinFailure(error);
            }

            private void handleJoinFailure(MyChartError error)
            {
                showMessage(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                // Clearing activityActive makes any later LOGOUT skip its lost-connection result
                // and its finish.
                activityActive = false;
                chartManager.signoff();
            }
        });
        task.setShowProgress(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type","application/soap+xml; charset=utf-8");
        headers.put("SOAPAction", "joinConference");
        // The credentials are "user:password" in Base64 with NO_WRAP, so no line break ends the
        // header value; getBytes uses the platform default charset.
        String username = videoResponse.getVendor().getUser().getUsername() + ":" + videoResponse.getVendor().getUser().getPassword();
        headers.put("Authorization", "Basic " + Base64.encodeToString(username.getBytes(), Base64.NO_WRAP));
        // The body is built here, and a failed build posts the empty request string.
        task.postToUrl(videoResponse.getVendor().getRoom().getServiceEndpoint(), this.buildJoinSoapRequest(), headers);
    }

    /**
     * Reports a change through the cancellable background task.
     */
    public void setStreamStatus(VideoStreamStatus status)
    {
        updateStreamStatus(status, false);
    }

    /**
     * Maps the local state to the reported value: PauseAudioOriginator becomes Play and
     * PauseBothOriginator becomes PauseVideoOriginator, so audio pauses are not reported; other
     * states pass through. Only the two remapped states are audit-logged, with the original value.
     */
    public VideoStreamStatus mapStreamingStatus(VideoStreamStatus status)
    {
        VideoStreamStatus mappedStatus = VideoStreamStatus.Play;
        switch (status)
        {
            case PauseAudioOriginator:
                break;
            case PauseBothOriginator:
                mappedStatus = VideoStreamStatus.PauseVideoOriginator;
                break;
            default:
                return status;
        }
        AuditLogEntry auditItem = new AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Put,
                "StreamingStatus:" + status.getValue());
        AuditLogger.log(auditItem);
        return mappedStatus;
    }

    public void updateStreamStatus(VideoStreamStatus status, boolean immediate)
    {
        // When enabled, cancels any report still in flight, then sends the mapped state either by
        // starting StreamingStatusService (immediate) or by a background post, and stores the
        // unmapped state. When disabled, nothing is sent or stored, but a set resumeAfterSwitch
        // re-enables reporting for later calls.
        if (streamEnabled)
        {
            if (streamStatusTask != null)
            {
                streamStatusTask.cancel(true);
            }
            VideoStreamStatus mappedStatus = mapStreamingStatus(status);
            if (immediate)
            {
                Intent intent = new Intent(this, StreamingStatusService.class);
                intent.putExtra("streamingstatusvalue", mappedStatus.getValue());
                intent.putExtra("streamingstatusdat", appointment.getDateText());
                intent.putExtra("streamingstatusvideokey", videoResponse.getVideoVisitKey());
                intent.putExtra("streamingstatusisexternal", appointment.isExternalOrganization());
                intent.putExtra("streamingstatusorgid", appointment.getOrganizationInfo().getOrganizationID());
                startService(intent);
            }
            else
            {
                streamStatusTask = new CustomAsyncTask(this, new ResponseCallback<String>()
                {
                    @Override
                    public void onError(MyChartError error)
                    {
                        streamStatusTask = null;
                    }

                    @Override
                    public void onResponse(String response)
                    {
                        streamStatusTask = null;
                    }
                });
                streamStatusTask.setShowProgress(false);
                streamStatusTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
                String requestData = TelemedicineUtil.buildStreamingStatusRequest(
                        appointment.getDateText(),
                        videoResponse.getVideoVisitKey(),
                        Integer.toString(mappedStatus.getValue()),
                        this,
                        appointment.isExternalOrganization(),
                        appointment.getOrganizationInfo().getOrganizationID());
                streamStatusTask.post("Telemedicine/SetStreamingStatus", requestData);
            }
            // The unmapped state is stored, since the handler's mute transitions compare against
            // it.
            streamStatus = status;
        }
        else if (resumeAfterSwitch)
        {
            resumeAfterSwitch = false;
            streamEnabled = true;
        }
    }

    /**
     * Acts only when the request changes the camera button, whose clickable state means video was
     * not server-muted. The pending flags update on every call, and an unmute sends a camera
     * toggle queued by onResume once.
     */
    public void setServerMutedVideo(boolean mute)
    {
        if (cameraButton.isClickable() == mute)
        {
            serverMutedVideo = mute;
            cameraButton.setOn(!mute);
            cameraButton.setClickable(!mute);
            videoView.setVisibility(mute ? View.INVISIBLE : View.VISIBLE);
            updateNoVideoText();
        }
        if (mute)
        {
            videoMutePending = true;
        }
        else
        {
            videoMutePending = false;
            if (toggleCameraPending)
            {
                chartManager.sendToggleCameraEvent();
                toggleCameraPending = false;
            }
        }
    }

    @Override
    protected boolean handleSession(Object retainedState)
    {
        return false;
    }

    @Override
    protected boolean isDataAvailable()
    {
        return false;
    }

    @Override
    protected void loadContent()
    {
    }

    @Override
    protected void onContentReady()
    {
    }

    @Override
    protected void onContentFailed()
    {
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onOkDismissed()
    {
        // Signs off through hangUp when the base class reports the OK dismissal.
        hangUp();
    }

    @Override
    protected void onRetryDismissed()
    {
        // Clears the dialog flag, re-enables hang-up and finishes if a LOGOUT deferred it;
        // onErrorDismissed does the same.
        cancelDialogShown = false;
        hangupButton.setClickable(true);
        if (finishOnDialogClose)
        {
            finish();
        }
    }

    @Override
    protected void onErrorDismissed()
    {
        cancelDialogShown = false;
        hangupButton.setClickable(true);
        if (finishOnDialogClose)
        {
            finish();
        }
    }

    /**
     * Requests voice-call focus; only when it is granted does it route audio and register
     * headsetReceiver. A silent voice-call stream is raised to its maximum, otherwise the current
     * level is shown; the speaker is used unless a wired headset is on.
     */
    private void setupAudio()
    {
        if (audioManager != null)
        {
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0)
                {
                    int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, AudioManager.FLAG_SHOW_UI);
                }
                else
                {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (!audioManager.isWiredHeadsetOn())
                {
                    audioManager.setSpeakerphoneOn(true);
                }
                // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver also runs right away
                // with the current headset state.
                registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                // Set only after the receiver is registered, so stopCall never unregisters one
                // that is not.
                audioFocusAcquired = true;
            }
        }
    }

    public void setPendingShow(boolean pendingShow)
    {
        this.pendingShow = pendingShow;
    }

    public VideoStreamStatus getStreamStatus()
    {
        return streamStatus;
    }

    public boolean isActivityActive()
    {
        return activityActive;
    }

    public void setVideoShown(boolean videoShown)
    {
        this.videoShown = videoShown;
    }

    public boolean isVideoShown()
    {
        return videoShown;
    }

    /**
     * Server audio mute disables the mic button and cancels any status report in flight. The
     * user's mute is swapped in only while the button and text update, then restored.
     */
    public void setServerMutedAudio(boolean mute)
    {
        if (micButton.isClickable() == mute)
        {
            if (streamStatusTask != null)
            {
                streamStatusTask.cancel(true);
                streamStatusTask = null;
            }

            // Simulate mute to update the button correctly
            boolean muted = micMuted;
            micMuted = mute;
            micButton.setOn(!mute);
            micButton.setClickable(!mute);
            updateNoVideoText();
            micMuted = muted;
        }
        // Example: the user muted, then the server muted and unmuted; the block above showed the
        // button as on, and this returns it to off to match micMuted.
        if (micMuted && !mute)
        {
            micButton.setOn(!micMuted);
            updateNoVideoText();
        }
    }

    public boolean isCancelDialogShown()
    {
        return cancelDialogShown;
    }

    public void setFinishOnClose(boolean finishOnDialogClose)
    {
        this.finishOnDialogClose = finishOnDialogClose;
    }

    public boolean isHungUp()
    {
        return hungUp;
    }

    public void setErrorResult(String reason)
    {
        // Sets a canceled result carrying the reason under vidyo_result_error_key and keeps only
        // the first reason. For example, VIDYO_KICKED_OUT followed by LOGOUT leaves the kicked-out
        // reason.
        if (!resultSet)
        {
            resultSet = true;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("vidyo_result_error_key", reason);
            setResult(RESULT_CANCELED, resultIntent);
        }
    }
}
