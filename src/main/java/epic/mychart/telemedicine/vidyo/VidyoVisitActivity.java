/*
 * Runs a video visit screen. On creation it copies a CA certificate file in the background,
 * initializes the shared application video layer with it and logs in. Numbered messages posted to
 * messageHandler then drive joining the conference, reporting the join, rendering, showing video
 * and applying mute states. The current mute/pause state is kept in status and reported to the
 * server through sendSetStreamingStatusRequest, which sendStreamingUpdates can switch off.
 * Accelerometer and magnetometer readings choose the orientation sent to the video layer. Join,
 * init and status failures share one retryCount, capped by MAX_NUM_RETRIES.
 */
package epic.mychart.telemedicine.vidyo;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import epic.mychart.android.R;
import epic.mychart.appointments.Appointment;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPApplication;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customviews.ToolbarImageButton;
import epic.mychart.general.WPLog;
import epic.mychart.telemedicine.InitVideoResponse;
import epic.mychart.telemedicine.OkResponse;
import epic.mychart.telemedicine.StayLoggedInService;
import epic.mychart.telemedicine.StreamingStatusResponse;
import epic.mychart.telemedicine.StreamingStatusService;
import epic.mychart.telemedicine.VideoStreamStatus;
import epic.mychart.telemedicine.VideoUser;
import epic.mychart.telemedicine.WPTelemedicineUtils;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDeviceUtil;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;
import epic.mychart.utilities.WPXMLSerializer;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class VidyoVisitActivity extends TitledMyChartActivity implements LmiDeviceManagerView.Callback, SensorEventListener
{
	/**
	 * Values of msg.what that VideoHandler switches on; each must stay distinct, because the first
	 * matching case wins.
	 */
	public static final int MSG_BOX = 1;
	public static final int CALL_ENDED = 0;
	public static final int CALL_RECEIVED = 2;
	public static final int CALL_STARTED = 3;
	public static final int SWITCH_CAMERA = 4;
	public static final int LOGIN_SUCCESSFUL = 5;
	public static final int LINKENDPOINT_SUCCESSFUL = 6;
	public static final int LOGOUT = 7;
	public static final int SHOW_VIDEO = 8;
	public static final int SHOW_WAITINGROOM = 9;
	public static final int MUTE_AUDIO = 10;
	public static final int UNMUTE_AUDIO = 11;
	public static final int MUTE_VIDEO = 12;
	public static final int UNMUTE_VIDEO = 13;
	public static final int SERVER_MUTED_VIDEO = 14;
	public static final int SERVER_MUTED_AUDIO = 15;
	/**
	 * Intent extra keys. onCreate reads both as Parcelables, and later code dereferences the
	 * appointment and the init response without null checks.
	 */
	public static final String EXTRAS_APPOINTMENT = "appointment";
	public static final String EXTRAS_VIDEORESPONSE = "initvideoresponse";
	private LmiDeviceManagerView videoView;
	private View waitingRoomTopView;
	private View videoContainerView;
	private Appointment theAppointment;
	private Handler messageHandler;
	private InitVideoResponse initVideoResponse;
	private WPApplication app;
	/**
	 * doRender gates app.Render in LmiDeviceManagerViewRender. enterWaitingRoom also reads it as a
	 * sign that devices were started.
	 */
	private boolean doRender = false;
	/**
	 * Set by login(). It is cleared by hangup and onDestroy, so onPostExecute skips a second login
	 * while one is active.
	 */
	private boolean loginStatus = false;
	private LinearLayout mainVideoView;
	private ImageButton hangupButton;
	private ToolbarImageButton cameraButton;
	private ToolbarImageButton microphoneButton;
	private TextView statusText;
	private Animation flipAnimIn;
	private Animation flipAnimOut;
	/**
	 * Local mute flags, mirrored by the toolbar buttons and the status text. Server mutes change
	 * them too.
	 */
	private boolean videoMuted;
	private boolean microphoneMuted;
	private SensorManager sensorManager;
	/**
	 * mGData and mMData hold the latest accelerometer and magnetometer vectors. mR and mI are
	 * 16-element (4x4) matrices filled by getRotationMatrix. mOrientation receives azimuth, pitch
	 * and roll in radians.
	 */
	private final float[] mGData = new float[3];
	private final float[] mMData = new float[3];
	private final float[] mR = new float[16];
	private final float[] mI = new float[16];
	private final float[] mOrientation = new float[3];
	/**
	 * -1 matches no ORIENTATION_ constant. Resetting to it in startDevices makes the next computed
	 * orientation count as a change, so it is pushed to the video layer.
	 */
	private int currentOrientation = -1;
	private int displayWidth;
	private boolean isBackgrounded;
	private Intent stayLoggedInIntent;
	public final int FRONT_CAMERA = 1;
	/**
	 * When true, a LOGOUT message logs in again. hangup clears it so its own sign-off does not
	 * trigger a new login.
	 */
	private boolean relogin = true;
	private boolean isVideoVisible = false;
	private boolean connected = false;
	/**
	 * Set when SHOW_VIDEO arrives before the join is confirmed. sendConnectionStatusJoined then
	 * shows the video once the server answers OK.
	 */
	private boolean shouldShowVideo = false;
	/**
	 * Keeps repeated LOGIN_SUCCESSFUL messages from sending a second join. handleFailed clears it
	 * before a retry.
	 */
	private boolean joinConferenceSent = false;
	/**
	 * status is the last streaming status recorded or requested. backgroundStatus is what onPause
	 * saved for onResume to restore, and Undefined means there is nothing to restore.
	 */
	private VideoStreamStatus status = VideoStreamStatus.Undefined;
	private VideoStreamStatus backgroundStatus = VideoStreamStatus.Undefined;
	/**
	 * Gate checked by sendSetStreamingStatusRequest. onPause, endConference and toggleCamera
	 * switch it off.
	 */
	private boolean sendStreamingUpdates = true;
	private final int MAX_NUM_RETRIES = 3;
	/**
	 * Shared by the join, init and streaming-status retries. A confirmed join or a matching status
	 * response resets it to 0.
	 */
	private int retryCount = 0;
	/**
	 * Set by a failed join so that the hangup callback issues a fresh init request.
	 */
	private boolean shouldRetry = false;
	/**
	 * CALL_ENDED finishes the activity only while this is true. The paths that show an error alert
	 * set it false.
	 */
	private boolean shouldFinish = true;
	/**
	 * Set after toggleCamera's delay. The next gated status call is dropped but turns
	 * sendStreamingUpdates back on.
	 */
	private boolean startStreamingAfterNextStatus = false;
	/**
	 * The in-flight async status request. A newer request or a server microphone mute cancels it.
	 */
	private WPAsyncTask<String> setStreamingStatusTask;

	/**
	 * Codes passed to app.SetOrientation.
	 */
	private static final int ORIENTATION_UP = 0;
	private static final int ORIENTATION_DOWN = 1;
	private static final int ORIENTATION_LEFT = 2;
	private static final int ORIENTATION_RIGHT = 3;

	/**
	 * Converts radians to degrees; for example, a pitch of -0.9 rad becomes about -51.6, truncated
	 * to -51.
	 */
	private static final float DEGREE_PER_RADIAN = 180 / (float)Math.PI;

	/**
	 * Runs on the main looper, so messages posted from any thread reach the activity's UI methods
	 * on the main thread. The activity is held weakly, and messages that arrive after it has been
	 * collected are ignored.
	 */
	private static class VideoHandler extends Handler
	{
		private final WeakReference<VidyoVisitActivity> service;

		VideoHandler(VidyoVisitActivity activity)
		{
			super(Looper.getMainLooper());
			service = new WeakReference<VidyoVisitActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			VidyoVisitActivity activity = service.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					case CALL_STARTED:
						activity.conferenceStarted();
						break;

					// Rendering stops before hangup signs off. The activity then finishes unless
					// an error path has cleared shouldFinish.
					case CALL_ENDED:
						activity.stopDevices();
						activity.hangup();
						if (activity.getShouldFinish())
						{
							activity.finish();
						}
						break;

					case LOGIN_SUCCESSFUL:
						if (!activity.joinConferenceSent)
						{
							activity.sendJoinConferenceRequest();
						}
						break;

					case LOGOUT:
						if (activity.getRelogin())
						{
							activity.login();
						}
						break;

					// Once the join is confirmed, this selects the front camera, starts rendering
					// and shows the video. Before that, the request is deferred unless the video
					// is already visible.
					case SHOW_VIDEO:
						if (activity.isConnected())
						{
							activity.app.SetCameraDevice(activity.FRONT_CAMERA);
							activity.startDevices();
							activity.setIsVideoVisible(true);
							activity.setShouldShowVideo(false);
							activity.showVideo();
						}
						else if (!activity.getIsVideoVisible())
						{
							activity.setShouldShowVideo(true);
						}
						break;

					case SHOW_WAITINGROOM:
						activity.enterWaitingRoom();
						break;

					// Audio mute only records the new status locally, with an audit entry, and
					// sends no request. For example, Play becomes PauseAudioOriginator and
					// PauseVideoOriginator becomes PauseBothOriginator; any other status is left
					// unchanged.
					case MUTE_AUDIO:
					{
						if (activity.getStatus() == VideoStreamStatus.Play)
						{
							addLog(activity, VideoStreamStatus.PauseAudioOriginator);
						}
						else if (activity.getStatus() == VideoStreamStatus.PauseVideoOriginator)
						{
							addLog(activity, VideoStreamStatus.PauseBothOriginator);
						}
						break;
					}

					case UNMUTE_AUDIO:
					{
						if (activity.getStatus() == VideoStreamStatus.PauseAudioOriginator)
						{
							addLog(activity, VideoStreamStatus.Play);
						}
						else if (activity.getStatus() == VideoStreamStatus.PauseBothOriginator)
						{
							addLog(activity, VideoStreamStatus.PauseVideoOriginator);
						}
						break;
					}

					// Video mute goes to the server. Play is sent as PauseVideoOriginator and
					// PauseAudioOriginator as PauseBothOriginator; other statuses send nothing.
					case MUTE_VIDEO:
						if (activity.getStatus() == VideoStreamStatus.Play)
						{
							activity.sendSetStreamingStatusRequest(VideoStreamStatus.PauseVideoOriginator);
						}
						else if (activity.getStatus() == VideoStreamStatus.PauseAudioOriginator)
						{
							activity.sendSetStreamingStatusRequest(VideoStreamStatus.PauseBothOriginator);
						}
						break;

					case UNMUTE_VIDEO:
						if (activity.getStatus() == VideoStreamStatus.PauseVideoOriginator)
						{
							activity.sendSetStreamingStatusRequest(VideoStreamStatus.Play);
						}
						else if (activity.getStatus() == VideoStreamStatus.PauseBothOriginator)
						{
							activity.sendSetStreamingStatusRequest(VideoStreamStatus.PauseAudioOriginator);
						}
						break;

					// msg.obj is expected to be a String. Boolean.valueOf gives true only for
					// "true" in any letter case, and false for anything else, null included.
					case SERVER_MUTED_VIDEO:
					{
						activity.serverDidMuteCamera(Boolean.valueOf((String) msg.obj));
						break;
					}

					case SERVER_MUTED_AUDIO:
					{
						activity.serverDidMuteMicrophone(Boolean.valueOf((String) msg.obj));
						break;
					}
				}
			}
		}

		/**
		 * Records an audit entry and sets status directly, so no streaming-status request is sent.
		 */
		private void addLog(VidyoVisitActivity activity, VideoStreamStatus status)
		{
			WPUtil.audit(new WPLog(WPLog.WPLogType.StreamingStatusUpdate, WPLog.CommandActionType.Put,
					"StreamingStatus:" + status.getValue()));
			activity.status = status;
		}
	}

	/**
	 * Copies the raw CA bundle to a file off the main thread. Any exception becomes a null path.
	 * onPostExecute runs on the UI thread, where it either initializes the video layer or shows
	 * the error alert.
	 */
	private void getCertificatePath()
	{
		final Activity activity = this;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... arg0)
			{
				String caFileName = null;
				try
				{
					caFileName = WPDeviceUtil.writeToFileUnlessExists(VidyoVisitActivity.this.getResources().openRawResource(R.raw.ca_certificates), "ca-certficates.crt", activity);
				}
				catch (Exception ex)
				{
				}
				return caFileName;
			}

			@Override
			protected void onPostExecute(String caFileName)
			{
				if (caFileName != null)
				{
					// If initialization fails, a device error is shown. Otherwise login happens
					// only when no login is already active.
					if (!app.initialize(caFileName, activity))
					{
						displayOkAlert(R.string.generic_deviceerror, R.string.generic_deviceerrortitle, true);
					}
					else if (!loginStatus)
					{
						login();
					}
				}
				else
				{
					displayOkAlert(R.string.videovisit_errormsg, R.string.videovisit_errortitle, true);
				}
			}
		};
		task.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The handler is given to the application object before the certificate task starts. That
		// way, messages caused by login always have a receiver.
		super.onCreate(savedInstanceState);
		// Full-screen window for the call. The keep-screen-on flag added below is cleared again in
		// onDestroy.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle extras = getIntent().getExtras();
		theAppointment = extras.getParcelable(EXTRAS_APPOINTMENT);
		initVideoResponse = extras.getParcelable(EXTRAS_VIDEORESPONSE);
		relogin = true;
		messageHandler = new VideoHandler(this);
		app = (WPApplication) getApplication();
		app.setHandler(messageHandler);

		getCertificatePath();

		// Orientation comes from combining the accelerometer and magnetometer. onPause unregisters
		// both listeners and onResume registers them again.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The keep-alive service runs for the life of the activity and is stopped in onDestroy.
		stayLoggedInIntent = new Intent(this, StayLoggedInService.class);
		startService(stayLoggedInIntent);
	}

	/**
	 * Logs in to the vendor portal with the credentials from the init response. loginStatus is set
	 * right after the call, without waiting for a result.
	 */
	public void login()
	{
		VideoUser user = initVideoResponse.getVendor().getUser();
		app.Login(initVideoResponse.getVendor().getRoom().getPortalAddress(), user.getUsername(), user.getPassword());
		loginStatus = true;
	}

	/**
	 * Acts only on a valid init response. The hangup request is asynchronous, and both its success
	 * and failure callbacks start a new init request when a join retry is pending. Sign-off
	 * happens at once, without waiting for that request.
	 */
	protected void hangup()
	{
		if (initVideoResponse != null && initVideoResponse.isValid())
		{
			relogin = false;
			WPTelemedicineUtils.sendHangupRequest(this, initVideoResponse.getVideoVisitKey(), theAppointment.getDat(), new WPAsyncListener<String>()
			{
				@Override
				public void onTaskCompleted(String data)
				{
					if (shouldRetry)
					{
						shouldRetry = false;
						sendInitVidyoRequest();
					}
				}

				@Override
				public void onTaskFailed(WPCallInformation callInformation) throws Throwable
				{
					if (shouldRetry)
					{
						shouldRetry = false;
						sendInitVidyoRequest();
					}
				}
			});
			app.Signoff();
			loginStatus = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pauses the video view and the capturer, and stops all streams while the activity is not
		// in the foreground.
		if (videoView != null)
		{
			videoView.onPause();
		}

		LmiVideoCapturer.onActivityPause();

		app.DisableAllVideoStreams();

		sensorManager.unregisterListener(this);

		// Unless the camera is already muted, the current status is saved and the paused-video
		// version is sent through the service (sync). For example, Play sends PauseVideoOriginator
		// and saves Play for onResume. Updates are enabled first so this one request can pass the
		// gate.
		if (!videoMuted)
		{
			sendStreamingUpdates = true;
			backgroundStatus = status;
			if (status == VideoStreamStatus.PauseAudioOriginator)
			{
				sendSetStreamingStatusRequest(VideoStreamStatus.PauseBothOriginator, true);
			}
			else if (status == VideoStreamStatus.Play)
			{
				sendSetStreamingStatusRequest(VideoStreamStatus.PauseVideoOriginator, true);
			}
		}
		
		// We don't want to send any messages in this case.
		sendStreamingUpdates = false;

		// Posts a notification whose intent reopens this same activity via
		// FLAG_ACTIVITY_SINGLE_TOP. onResume, enterWaitingRoom and onDestroy cancel it.
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mNotifyMgr != null)
		{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.launchericon)
					.setContentTitle(getResources().getString(R.string.videovisit_backgroundtitle))
					.setContentText(getResources().getString(R.string.videovisit_backgroundmsg));

			Intent resultIntent = new Intent(this, VidyoVisitActivity.class);

			resultIntent.setAction(Intent.ACTION_MAIN);
			resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
			mBuilder.setContentIntent(pendingIntent);

			mNotifyMgr.notify(R.id.VideoCallNotification, mBuilder.getNotification());
		}

		isBackgrounded = true;
	}

	@Override
	protected void onResume()
	{
		// Undoes onPause: the view and capturer resume, streams are re-enabled and the sensors are
		// registered again.
		super.onResume();

		if (videoView != null)
		{
			videoView.onResume();
		}

		LmiVideoCapturer.onActivityResume();

		app.EnableAllVideoStreams();

		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);

		// Updates are re-enabled before the saved status is sent. For example, a saved Play is
		// sent asynchronously, and backgroundStatus is reset so it is restored only once.
		sendStreamingUpdates = true;
		if (backgroundStatus != VideoStreamStatus.Undefined)
		{
			sendSetStreamingStatusRequest(backgroundStatus);
			backgroundStatus = VideoStreamStatus.Undefined;
		}

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mNotifyMgr != null)
		{
			mNotifyMgr.cancel(R.id.VideoCallNotification);
		}

		// Re-applies the layout weights for the current configuration, which may have changed
		// while the activity was in the background.
		onConfigurationChanged(getResources().getConfiguration());

		isBackgrounded = false;
	}

	/**
	 * Maps pitch and roll in degrees to one of four orientations. For example, pitch -60 gives UP;
	 * roll -90 gives RIGHT; pitch 10 with roll 10 keeps the current value. Boundary values such as
	 * a roll of exactly 45 also keep it.
	 */
	private void setVideoOrientation()
	{
		int newOrientation = currentOrientation;

		// Compute the device orientation angles from the current rotation matrix
		SensorManager.getOrientation(mR, mOrientation);

		Configuration config = getResources().getConfiguration();
		// When a hardware keyboard is exposed, every mapping is shifted a quarter turn. For
		// example, pitch -60 then gives LEFT instead of UP.
		boolean hardKeyboardOrientFix = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

		int pitch = (int)(DEGREE_PER_RADIAN*mOrientation[1]);
		int roll = (int)(DEGREE_PER_RADIAN*mOrientation[2]);

		if (pitch < -45)
		{
			newOrientation = hardKeyboardOrientFix ? ORIENTATION_LEFT : ORIENTATION_UP;
		}
		else if (pitch > 45)
		{
			newOrientation = hardKeyboardOrientFix ? ORIENTATION_RIGHT : ORIENTATION_DOWN;
		}
		else if (roll < -45 && roll > -135)
		{
			newOrientation = hardKeyboardOrientFix ? ORIENTATION_UP : ORIENTATION_RIGHT;
		}
		else if (roll > 45 && roll < 135)
		{
			newOrientation = hardKeyboardOrientFix ? ORIENTATION_DOWN : ORIENTATION_LEFT;
		}

		// The video layer is told only about real changes, so steady sensor readings cause no
		// repeated calls.
		if (newOrientation != currentOrientation)
		{
			currentOrientation = newOrientation;
			app.SetOrientation(newOrientation);
		}
	}

	@Override
	public void onDestroy()
	{
		// Tears down in order: keep-alive service, rendering, the video layer, then the screen
		// flag and the notification.
		super.onDestroy();
		stopService(stayLoggedInIntent);
		stopDevices();
		app.uninitialize();
		loginStatus = false;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mNotifyMgr != null)
		{
			mNotifyMgr.cancel(R.id.VideoCallNotification);
		}
	}

	/**
	 * Back asks for confirmation through the same dialog as the hang-up button; yesClicked handles
	 * the answer.
	 */
	@Override
	public void onBackPressed()
	{
		displayYesNoAlert(R.string.futureappointment_cancelvideotext, R.string.futureappointment_cancelvideotitle, R.string.futureappointment_cancelvideoyes, R.string.futureappointment_cancelvideono);
	}

	/**
	 * Updates are turned off first, so the sign-off and hangup that follow send no further
	 * streaming status.
	 */
	private void endConference()
	{
		sendStreamingUpdates = false;
		stopDevices();
		hangup();
		app.uninitialize();
	}

	/**
	 * Reports the join, starts rendering, then applies the initial status from the init response.
	 * Originator cases mute only locally. Server cases also lock the buttons through
	 * serverDidMute*. Statuses with no case leave both devices on.
	 */
	public void conferenceStarted()
	{
		sendConnectionStatusJoined();

		startDevices();
		app.SetCameraDevice(FRONT_CAMERA);

		switch (initVideoResponse.getStreamingStatus())
		{
			case PauseBothOriginator:
				muteCamera(true);
				muteMicrophone(true);
				break;

			case PauseBoth:
				muteCamera(true);
				muteMicrophone(true);
				serverDidMuteCamera(true);
				serverDidMuteMicrophone(true);
				break;

			case PauseVideo:
				muteCamera(true);
				serverDidMuteCamera(true);
				break;

			case PauseAudioOriginator:
				muteMicrophone(true);
				break;

			case PauseAudio:
				muteMicrophone(true);
				serverDidMuteMicrophone(true);
				break;

			default:
				break;
		}
	}

	/**
	 * Enables rendering and resets currentOrientation, so the orientation is computed and pushed
	 * right away.
	 */
	void startDevices()
	{
		doRender = true;
		currentOrientation = -1;
		setVideoOrientation();
	}

	void stopDevices()
	{
		doRender = false;
	}

	@Override
	protected int layoutID()
	{

		return R.layout.waitingroom;
	}

	@Override
	protected void doLoad()
	{

	}

	/**
	 * Does nothing until devices have started. In the background, it signs off and clears the
	 * notification. In the foreground, it mutes and then unmutes the camera and shows the
	 * waiting-room and video views.
	 */
	private void enterWaitingRoom()
	{
		if (doRender)
		{
			if (isBackgrounded)
			{
				app.Signoff();
				
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (mNotifyMgr != null)
				{
					mNotifyMgr.cancel(R.id.VideoCallNotification);
				}
			}
			else
			{
				app.MuteCamera(true);
				app.MuteCamera(false);
				waitingRoomTopView.setVisibility(View.VISIBLE);
				videoContainerView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The camera cycle runs first, then the waiting-room header is hidden and the video container
	 * shown.
	 */
	private void showVideo()
	{
		toggleCamera();
		videoContainerView.setVisibility(View.VISIBLE);
		waitingRoomTopView.setVisibility(View.GONE);
	}

	/**
	 * Suspends status updates, mutes the camera and forces LEFT orientation. After 1000 ms it
	 * restores currentOrientation and unmutes. The next status call is then dropped and turns
	 * updates back on.
	 */
	private void toggleCamera()
	{
		sendStreamingUpdates = false;
		app.MuteCamera(true);
		app.SetOrientation(ORIENTATION_LEFT);
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				app.SetOrientation(currentOrientation);
				app.MuteCamera(false);
				startStreamingAfterNextStatus = true;
			}
		}, 1000);
	}

	/**
	 * Marks the join as sent, then posts a SOAP join to the room's service endpoint with Basic
	 * authentication. A fault response or a failed call goes to handleFailed.
	 */
	public void sendJoinConferenceRequest()
	{
		joinConferenceSent = true;
		WPAsyncTask<String> task = new WPAsyncTask<String>(this, new WPAsyncListener<String>() {
			@Override
			public void onTaskCompleted(String data)
			{
				VidyoSOAPResponse response = WPXML.parseObject(data, "Body", VidyoSOAPResponse.class);
				if (!response.isOk())
				{
					WPCallInformation info = new WPCallInformation();
					info.setUrl(initVideoResponse.getVendor().getRoom().getPortalAddress());
					info.setMethod(response.getFault().getReason().getValue());
					handleFailed(info);
				}
			}

			@Override
			public void onTaskFailed(WPCallInformation callInformation) throws Throwable
			{
				handleFailed(callInformation);
			}

			// Retries by hanging up with shouldRetry set, so the hangup callback starts a new init
			// and login. Because retryCount is shared, a count already at 3 from earlier failures
			// leads straight to the alert.
			private void handleFailed(WPCallInformation info)
			{
				if (retryCount < MAX_NUM_RETRIES)
				{
					joinConferenceSent = false;
					retryCount++;
					shouldRetry = true;
					hangup();
				}
				else
				{
					displayOkAlert(R.string.videovisit_errormsg, R.string.videovisit_errortitle, true);
					shouldFinish = false;
					endConference();
				}
			}
		});

		task.setShowDialog(false);
		task.setNamespace(WPAsyncTask.Namespace.MyChart_2013_Service);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/soap+xml; charset=utf-8");
		headers.put("SOAPAction", "joinConference");

		// The username and password are joined with a colon, as the Basic scheme expects, before
		// encoding.
		String userPass = initVideoResponse.getVendor().getUser().getUsername() + ":" + initVideoResponse.getVendor().getUser().getPassword();
		headers.put("Authorization", "Basic " + WPUtil.encodeToString(userPass.getBytes(), userPass.length()));

		task.postUrl(initVideoResponse.getVendor().getRoom().getServiceEndpoint(), joinConferenceXML(), headers);
	}

	/**
	 * Builds a SOAP 1.2 envelope whose body holds JoinConferenceRequest, with the room ID and PIN
	 * in the service's v1 namespace. If serialization throws, the error is reported and an empty
	 * string is returned.
	 */
	protected String joinConferenceXML()
	{
		String xml = "";
		try
		{
			WPXMLSerializer serializer = new WPXMLSerializer("http://www.w3.org/2003/05/soap-envelope");
			serializer.startDocument();
			serializer.addNamespace("v1", initVideoResponse.getVendor().getRoom().getServiceNamespace());

			serializer.startTag("Envelope");

			serializer.startTag("Body");
			serializer.startTag("v1:JoinConferenceRequest");
			serializer.writeTag("v1:conferenceID", initVideoResponse.getVendor().getRoom().getRoomID());
			serializer.writeTag("v1:pin", initVideoResponse.getVendor().getRoom().getRoomPin());
			serializer.endTag("v1:JoinConferenceRequest");
			serializer.endTag("Body");

			serializer.endTag("Envelope");
			serializer.endDocument();

			xml = serializer.toString();
		}
		catch (Exception ex)
		{
			WPCallInformation info = new WPCallInformation();
			info.setException(ex);
			handleFailedTask(info, false);
		}

		return xml;
	}

	/**
	 * Requests a fresh init response and replaces the field before checking it. A valid response
	 * logs in. Otherwise failed() either resends or, once retries are spent, reports the error.
	 */
	private void sendInitVidyoRequest()
	{
		WPTelemedicineUtils.initVideoRequest(this, new WPAsyncListener<String>()
		{
			@Override
			public void onTaskCompleted(String data) throws Throwable
			{
				initVideoResponse = WPXML.parseObject(data, "InitializeResponse", InitVideoResponse.class);
				if (initVideoResponse.isValid())
				{
					login();
				}
				else
				{
					if (failed())
					{
						displayOkAlert(R.string.videovisit_errormsg, R.string.videovisit_errortitle, true);
					}
				}
			}

			@Override
			public void onTaskFailed(WPCallInformation callInformation) throws Throwable
			{
				if (failed())
				{
					handleFailedTask(callInformation, true);
				}
			}

			// Returns true only when retryCount has reached MAX_NUM_RETRIES. Otherwise it has
			// already incremented the count and resent, and the caller stays silent.
			private boolean failed()
			{
				boolean result = false;
				if (retryCount < MAX_NUM_RETRIES)
				{
					retryCount++;
					sendInitVidyoRequest();
				}
				else
				{
					result = true;
				}
				return result;
			}
		}, theAppointment.getDat());
	}

	private void sendConnectionStatusJoined()
	{
		WPTelemedicineUtils.sendJoinedRequest(this, initVideoResponse.getVideoVisitKey(), theAppointment.getDat(), new WPAsyncListener<String>()
		{
			@Override
			public void onTaskCompleted(String data)
			{
				OkResponse resp = WPXML.parseObject(data, "SetConnectionStatusResponse", OkResponse.class);
				if (resp.getStatus() == OkResponse.Status.OK)
				{
					// A confirmed join clears the retry state, marks the call connected, reports
					// Play and shows any deferred video.
					shouldRetry = false;
					retryCount = 0;
					connected = true;
					sendSetStreamingStatusRequest(VideoStreamStatus.Play);
					if (shouldShowVideo)
					{
						showVideo();
						shouldShowVideo = false;
					}
				}
				else
				{
					displayOkAlert(R.string.videovisit_errormsg, R.string.videovisit_errortitle, true);
					shouldFinish = false;
					endConference();
				}
			}

			@Override
			public void onTaskFailed(WPCallInformation callInformation) throws Throwable
			{
				// A failed request is reported and the conference ends, but shouldFinish is left
				// as is.
				handleFailedTask(callInformation, true);
				endConference();
			}
		});
	}

	/**
	 * Asynchronous form of the request.
	 */
	public void sendSetStreamingStatusRequest(final VideoStreamStatus status)
	{
		sendSetStreamingStatusRequest(status, false);
	}

	public void sendSetStreamingStatusRequest(final VideoStreamStatus status, boolean sync)
	{
		// The gate drops the request entirely when updates are off. It cancels any earlier request
		// so only the latest is in flight. status is updated before sending, so responses are
		// compared with the newest value.
		if (sendStreamingUpdates)
		{
			if (setStreamingStatusTask != null)
			{
				setStreamingStatusTask.cancel(true);
			}
			this.status = status;

			// Sync mode hands the status, appointment DAT and visit key to StreamingStatusService,
			// which onPause uses.
			if (sync)
			{
				Intent intent = new Intent(this, StreamingStatusService.class);
				intent.putExtra("streamingstatusvalue", status.getValue());
				intent.putExtra("streamingstatusdat", theAppointment.getDat());
				intent.putExtra("streamingstatusvideokey", initVideoResponse.getVideoVisitKey());
				startService(intent);
			}
			else
			{
				setStreamingStatusTask = new WPAsyncTask<String>(this, new WPAsyncListener<String>()
				{
					@Override
					public void onTaskCompleted(String data)
					{
						setStreamingStatusTask = null;
						StreamingStatusResponse resp = WPXML.parseObject(data, "SetStreamingStatusResponse", StreamingStatusResponse.class);
						// If the server echoes a different status, the current status is resent. A
						// match resets the shared retry counter.
						if (resp.getStreamingStatus() != getStatus())
						{
							retrySetStatus();
						}
						else
						{
							retryCount = 0;
						}
					}

					@Override
					public void onTaskFailed(WPCallInformation callInformation) throws Throwable
					{
						setStreamingStatusTask = null;
						retrySetStatus();
					}

					// Resends getStatus(), which may be newer than the failed value. After three
					// retries it stops without any alert.
					public void retrySetStatus()
					{
						if (retryCount < MAX_NUM_RETRIES)
						{
							retryCount++;
							sendSetStreamingStatusRequest(getStatus());
						}
					}
				});

				setStreamingStatusTask.setShowDialog(false);
				setStreamingStatusTask.setNamespace(WPAsyncTask.Namespace.MyChart_2013_Service);
				String xml = WPTelemedicineUtils.streamingStatusXML(theAppointment.getDat(), initVideoResponse.getVideoVisitKey(), Integer.toString(status.getValue()), this);
				setStreamingStatusTask.post("Telemedicine/SetStreamingStatus", xml, true);
			}
		}
		else if (startStreamingAfterNextStatus)
		{
			// Runs only while updates are off after toggleCamera's delay: this status is
			// discarded, and the next call will be sent.
			startStreamingAfterNextStatus = false;
			sendStreamingUpdates = true;
		}
	}

	@Override
	public void LmiDeviceManagerViewRender()
	{
		// Frames are drawn only between startDevices and stopDevices.
		if (doRender)
		{
			app.Render();
		}
	}

	@Override
	public void LmiDeviceManagerViewResize(int width, int height)
	{
		app.Resize(width, height);
	}

	@Override
	public void LmiDeviceManagerViewRenderRelease()
	{
		app.RenderRelease();
	}

	@Override
	public void LmiDeviceManagerViewTouchEvent(int deviceId, int action, int x, int y)
	{
		// No touch events for camera
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Keeps the latest vector of each sensor type and ignores other sensors. getRotationMatrix
		// needs both vectors and returns false when it cannot compute, for example before the
		// first magnetometer reading.
		float[] data;
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_MAGNETIC_FIELD:
				data = mMData;
				break;

			case Sensor.TYPE_ACCELEROMETER:
				data = mGData;
				break;

			default:
				return;
		}
		for (int i = 0; i < 3; i++)
		{
			data[i] = event.values[i];
		}
		Boolean didSucceed = SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
		if (didSucceed)
		{
			setVideoOrientation();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Landscape puts video and header side by side, weighted 1.45 to 0.55, so the video gets
		// about 72% of the width. Portrait stacks them equally. Other values keep the old weights.
		// The views must already be set by setupBasicLayout.
		LinearLayout.LayoutParams videoLayout = (LinearLayout.LayoutParams) videoContainerView.getLayoutParams();
		LinearLayout.LayoutParams topLayout = (LinearLayout.LayoutParams) waitingRoomTopView.getLayoutParams();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mainVideoView.setOrientation(LinearLayout.HORIZONTAL);
			videoLayout.weight = 1.45f;
			topLayout.weight = .55f;
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mainVideoView.setOrientation(LinearLayout.VERTICAL);
			videoLayout.weight = 1f;
			topLayout.weight = 1f;
		}
		videoContainerView.setLayoutParams(videoLayout);
		waitingRoomTopView.setLayoutParams(topLayout);
	}

	@Override
	protected void setupBasicLayout()
	{
		((View) findViewById(R.id.TitleBar_Title).getParent()).setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.Video_TitleLabel);
		// If we are in test mode, don't print doctor, and change title
		if (theAppointment.getCanJoinVideoVisit())
		{
			title.setText(theAppointment.getVisitType());
			TextView subtitle = (TextView) findViewById(R.id.Video_SubtitleLabel);
			subtitle.setText(getResources().getString(R.string.videovisit_waitingfor, theAppointment.getProvider().getName()));
			subtitle.setVisibility(View.VISIBLE);
		}
		else
		{
			title.setText(R.string.videovisit_testvideo);
		}
		title.setVisibility(View.VISIBLE);

		Point displaySize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		displaySize.x = display.getWidth();
		displaySize.y = display.getHeight();
		// displayWidth is the shorter screen side. For example, 1080x1920 gives 1080, so the icon
		// is 360 px and the halo view is 510 px.
		displayWidth = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;

		waitingRoomTopView = findViewById(R.id.Video_Top);
		videoContainerView = findViewById(R.id.Video_VideoContainer);
		videoView = (LmiDeviceManagerView) findViewById(R.id.Video_VideoView);

		int halo = 150; // Inner halo is generated from this width
		int innerCircleSize = displayWidth / 3;
		
		ImageView doctorIcon = (ImageView) findViewById(R.id.Video_DoctorIcon);
		ViewGroup.LayoutParams layout = doctorIcon.getLayoutParams();
		layout.width = innerCircleSize;
		layout.height = innerCircleSize;
		doctorIcon.setLayoutParams(layout);
		Bitmap doctorBitmap = getCroppedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_icon));
		doctorIcon.setImageBitmap(doctorBitmap);

		// Need to account for the size of the "halo" in the actual drawing. This is the size of the bitmap the canvas must draw,
		// but doesn't affect the inner circle size
		ImageView innerHalo = (ImageView) findViewById(R.id.Video_DoctorHalo);
		layout = innerHalo.getLayoutParams();
		layout.height = innerCircleSize + halo;
		layout.width = innerCircleSize + halo;
		innerHalo.setLayoutParams(layout);
		// With halo 150, getCroppedHalo receives a width of 75. 75 per side plus a 360 circle
		// makes a 510 px bitmap that fits the halo view.
		Bitmap haloBitmap = getCroppedHalo(innerCircleSize, (halo/2));
		innerHalo.setImageBitmap(haloBitmap);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeinout);
		innerHalo.startAnimation(anim);

		mainVideoView = (LinearLayout) findViewById(R.id.Video_Main);
		statusText = (TextView) findViewById(R.id.Video_Status);
		cameraButton = (ToolbarImageButton) findViewById(R.id.Video_CameraButton);
		microphoneButton = (ToolbarImageButton) findViewById(R.id.Video_MicrophoneButton);
		hangupButton = (ImageButton) findViewById(R.id.Video_HangupButton);

		cameraButton.setDrawableOff(R.drawable.icon_camera_off);
		microphoneButton.setDrawableOff(R.drawable.icon_microphone_off);

		flipAnimIn = AnimationUtils.loadAnimation(this, R.anim.flipanimin);
		flipAnimOut = AnimationUtils.loadAnimation(this, R.anim.flipanimout);

		// The camera button is hidden on devices without a camera.
		if (!WPDeviceUtil.hasCamera(this))
		{
			cameraButton.setVisibility(View.GONE);
		}

		setupListeners();
	}

	private void setupListeners()
	{
		// The flip-in starts, then after 500 ms the handler polls every 100 ms until it ends. The
		// view is then hidden, and 100 ms later the camera switches and the flip-out plays. Every
		// step runs on the main looper.
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						videoView.startAnimation(flipAnimIn);
					}
				});

				messageHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (flipAnimIn.hasEnded())
						{
							videoView.setVisibility(View.INVISIBLE);
							messageHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									app.ToggleCamera();
									videoView.setVisibility(View.VISIBLE);
									videoView.startAnimation(flipAnimOut);
								}
							}, 100);
						}
						else
						{
							messageHandler.postDelayed(this, 100);
						}
					}
				}, 500);
			}
		});

		microphoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the user's microphone mute; server locks are handled in
				// serverDidMuteMicrophone.
				muteMicrophone(!microphoneMuted);
			}
		});

		hangupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabled until the dialog is answered; noClicked and nothingClicked re-enable
				// it.
				hangupButton.setClickable(false);
				displayYesNoAlert(R.string.futureappointment_cancelvideotext, R.string.futureappointment_cancelvideotitle, R.string.futureappointment_cancelvideoyes, R.string.futureappointment_cancelvideono);
			}
		});
	}

	/**
	 * User camera mute: the video layer, the button state and the status text follow. The local
	 * view is hidden while the camera is muted.
	 */
	private void muteCamera(boolean willMute)
	{
		videoMuted = willMute;
		app.MuteCamera(willMute);
		cameraButton.setOn(!willMute);
		setStatusText();
		videoView.setVisibility(willMute ? View.INVISIBLE : View.VISIBLE);
	}

	private void muteMicrophone(boolean willMute)
	{
		microphoneMuted = willMute;
		app.MuteMicrophone(willMute);
		microphoneButton.setOn(!willMute);
		setStatusText();
	}

	/**
	 * An unclickable microphone button counts as muted, because the server has locked it. For
	 * example, microphone muted with video muted shows the no-audio-and-video text, and neither
	 * muted hides the text.
	 */
	private void setStatusText()
	{
		if (microphoneMuted || !microphoneButton.isClickable())
		{
			statusText.setVisibility(View.VISIBLE);
			if (videoMuted)
			{
				statusText.setText(R.string.videovisit_noaudiovideo);
			}
			else
			{
				statusText.setText(R.string.videovisit_noaudio);
			}
		}
		else
		{
			if (videoMuted)
			{
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(R.string.videovisit_novideo);
			}
			else
			{
				statusText.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void serverDidMuteCamera(boolean didMute)
	{
		// Only act when the camera button's clickable state shows the server mute state actually changes
		if (cameraButton.isClickable() == didMute)
		{
			// Changes only local UI state and the flag, with no call on app. A server mute hides
			// the view and locks the button until the server lifts it.
			videoMuted = didMute;
			cameraButton.setOn(!didMute);
			cameraButton.setClickable(!didMute);
			videoView.setVisibility(didMute ? View.INVISIBLE : View.VISIBLE);
			setStatusText();
		}
	}

	public void serverDidMuteMicrophone(boolean didMute)
	{
		// Only act when the microphone button's clickable state shows the server mute state actually changes;
		// the user's own mute state is kept
		if (microphoneButton.isClickable() == didMute)
		{
			// A pending status request is cancelled so it cannot overwrite the server's change.
			if (setStreamingStatusTask != null)
			{
				setStreamingStatusTask.cancel(true);
				setStreamingStatusTask = null;
			}

			// The text is drawn with the server state, then the user's own flag is restored. A
			// user mute made before the server lock survives the lock.
			boolean temp = microphoneMuted;
			microphoneMuted = didMute;
			microphoneButton.setOn(!didMute);
			microphoneButton.setClickable(!didMute);
			setStatusText();

			microphoneMuted = temp;
		}

		// When the server lifts its mute while the user's own mute is still on, the button is set
		// to off and the text redrawn.
		if (microphoneMuted && !didMute)
		{
			microphoneButton.setOn(microphoneMuted ? false : true);
			setStatusText();
		}
	}

	/**
	 * Draws a white circle with an OUTER blur, so only the glow outside the circle is painted. For
	 * example, (360, 75) gives a 510 px square, with center 255 and radius 180.
	 */
	private Bitmap getCroppedHalo(int innerDiameter, int haloWidth)
	{
		Bitmap output = Bitmap.createBitmap(haloWidth*2+innerDiameter, haloWidth*2+innerDiameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, haloWidth*2+innerDiameter, haloWidth*2+innerDiameter);

		BlurMaskFilter blurMaskFilter = new BlurMaskFilter(haloWidth, BlurMaskFilter.Blur.OUTER);
		paint.setMaskFilter(blurMaskFilter);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(getResources().getColor(R.color.White));

		// Center the circle inside the halo margin
		canvas.drawCircle(innerDiameter/2+haloWidth, innerDiameter/2+haloWidth, innerDiameter/2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		canvas.drawBitmap(output, null, rect, paint);
		return output;
	}

	/**
	 * Fills a circle in the doctor colour, with radius half the source width. DST_OUT then removes
	 * the circle wherever the icon is opaque, leaving the icon's shape cut out of the circle.
	 */
	private Bitmap getCroppedBitmap(Bitmap bitmap)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(getResources().getColor(R.color.Video_Doctor));
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	@Override
	protected void displayData()
	{

	}

	@Override
	protected boolean isDataDisplayed()
	{
		return false;
	}

	@Override
	protected boolean isDataReady()
	{
		return false;
	}

	public boolean getIsVideoVisible()
	{
		return isVideoVisible;
	}

	public void setIsVideoVisible(boolean isVideoVisible)
	{
		this.isVideoVisible = isVideoVisible;
	}

	public boolean getRelogin()
	{
		return relogin;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setShouldShowVideo(boolean shouldShowVideo)
	{
		this.shouldShowVideo = shouldShowVideo;
	}

	public VideoStreamStatus getStatus()
	{
		return status;
	}

	public boolean getShouldFinish()
	{
		return shouldFinish;
	}

	@Override
	protected void yesClicked()
	{
		// Sign-off always happens. A video container that is invisible leads to a full teardown
		// and finish; otherwise only the waiting-room view is hidden and the activity stays open.
		app.Signoff();
		if (videoContainerView.getVisibility() == View.INVISIBLE)
		{
			stopDevices();
			hangup();
			finish();
		}
		else
		{
			findViewById(R.id.Video_WaitingRoom).setVisibility(View.GONE);
		}
	}

	@Override
	protected void noClicked()
	{
		hangupButton.setClickable(true);
	}

	@Override
	protected void nothingClicked()
	{
		hangupButton.setClickable(true);
	}

	@Override
	protected void packInstanceState(Bundle state)
	{

	}

	@Override
	protected void unpackInstanceState(Bundle savedInstanceState)
	{

	}

	@Override
	protected Object packNonConfigurationInstance()
	{
		return null;
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object wrapperObj)
	{
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Volume keys set the voice-call stream rather than the default one. Up acts on release
		// and down on press, and both keys are consumed for either action. All other keys go to
		// the superclass.
		boolean handled = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_UP)
				{
					adjustVolume(1);
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN)
				{
					adjustVolume(-1);
				}
				break;

			default:
				handled = super.dispatchKeyEvent(event);
				break;
		}
		return handled;
	}

	private void adjustVolume(int adjust)
	{
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager != null)
		{
			// Sets the voice-call level to the current level plus adjust; for example, 4 with up
			// becomes 5. FLAG_SHOW_UI shows the system volume panel.
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + adjust;
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, AudioManager.FLAG_SHOW_UI);
		}
	}
}
