/*
 * Displays one future appointment and runs the actions on it: confirming, cancelling or
 * rescheduling, paying a copay, eCheck-In and questionnaires, joining or leaving the wait list,
 * answering offers, video visits and calendar export. The appointment arrives in the launch intent
 * or is fetched by CSN in loadContent. populateViews then inflates cards into the offer, barcode,
 * time, provider and preparation containers, so any reload must call clearCards first because the
 * add methods only append. Each finished action is recorded through putResult, which keeps a
 * combined flag code plus parallel key and value lists in the activity result; the caller reads
 * them back with ResultType.fromFlags and getResult. Video visits move through state held in
 * videoButton's tag, videoInitCall, videoInitResponse, videoCancelRequested and finishPending,
 * driven by the permission callback, the init callback and the dialog dismissal overrides.
 */
package epic.mychart.android.library.appointments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.CalendarContract;
import androidx.appcompat.app.AlertDialog;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.AutoWaitListResponse;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.PersonPlaceholder;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.springboard.SpringboardItem;
import epic.mychart.android.library.springboard.WPAlertInfo;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineService;
import epic.mychart.android.library.telemedicine.VideoError;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.ApplicationInitializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.ErrorHandler;
import epic.mychart.android.library.utilities.LocaleHelper;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.WebAppChecks;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows a future appointment.  The primary role of this class is to drive the presentation of the appointment.  This
 * includes scheduling operations such as cancelling or changing the appointment as well as other miscellaneous
 * actions such as adding the appointment to the default calendar or calling the clinic.
 *
 * @see epic.mychart.android.library.utilities.AppSettings for relevant app settings that drive the presentation.
 */
public class FutureAppointmentActivity extends TitledMyChartActivity implements OfferActionListener {

	/**
	 * Wait list action kinds, each carrying a fixed numeric code; Unknown holds -1.
	 */
	public enum WaitListAction {
		Unknown(-1),
		Add(1),
		Remove(2),
		;

		private final int code;

		WaitListAction(int code) {
			this.code = code;
		}
	}

	/**
	 * Kinds of change this screen reports back to its caller. Each kind has its own power-of-two
	 * flag, so a set of kinds can be summed into one result code. Each also has its own extra key,
	 * under which putResult stores the matching value.
	 */
	public enum ResultType {
		CancelAppt,
		ConfirmAppt,
		Copay,
		OfferUpdate,
		CheckInOnlineUpdate,
		Reschedule;

		private static final String RESULT_DATA_KEYS = "result_data_keys";
		private static final String RESULT_DATA_VALUES = "result_data_values";

		/**
		 * Returns this kind's bit: 1, 2, 4, 8, 16 or 32. No two kinds share a bit, so a sum of
		 * distinct flags equals their bitwise OR, and fromFlags can split it apart again.
		 */
		private int getFlag() {
			switch (this) {
				case CancelAppt:
					return 1;
				case ConfirmAppt:
					return 2;
				case Copay:
					return 4;
				case OfferUpdate:
					return 8;
				case CheckInOnlineUpdate:
					return 16;
				case Reschedule:
					return 32;
				default:
					return 0;
			}
		}

		/**
		 * Returns the string that names this kind's value in the result key list. getResult finds
		 * values by this key, so the keys must stay distinct across kinds.
		 */
		private String getKey() {
			switch (this) {
				case CancelAppt:
					return "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_cancelappt";
				case ConfirmAppt:
					return "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_confirmappt";
				case Copay:
					return "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_copay";
				case OfferUpdate:
					return "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_offerupdate";
				case CheckInOnlineUpdate:
					return "epic.mychart.android.appointments.FutureAppointmentActivity.result_data_checkinonlineupdate";
				case Reschedule:
					return "epic.mychart.android.appointments.FutureAppointmentActivity.reschedule";
				default:
					return "";
			}
		}

		/**
		 * Decodes a result code built by putResult back into the kinds it contains. Example: after
		 * CancelAppt and Copay are recorded the code is 1 + 1 + 4 = 6. Here uf becomes 5, which
		 * has bits 1 and 4 set, so the result is {CancelAppt, Copay}.
		 */
		public static Set<ResultType> fromFlags(int uf) {
			Set<ResultType> results = new HashSet<>(3);
			uf--; // putResult adds 1 to the combined flags.

			if ((CancelAppt.getFlag() & uf) == CancelAppt.getFlag()) {
				results.add(CancelAppt);
			}
			if ((Copay.getFlag() & uf) == Copay.getFlag()) {
				results.add(Copay);
			}
			if ((OfferUpdate.getFlag() & uf) == OfferUpdate.getFlag()) {
				results.add(OfferUpdate);
			}
			if ((ConfirmAppt.getFlag() & uf) == ConfirmAppt.getFlag()) {
				results.add(ConfirmAppt);
			}
			if ((CheckInOnlineUpdate.getFlag() & uf) == CheckInOnlineUpdate.getFlag()) {
				results.add(CheckInOnlineUpdate);
			}
			if ((uf & Reschedule.getFlag()) == Reschedule.getFlag()) {
				results.add(Reschedule);
			}

			return results;
		}
	}

	/**
	 * Intent and saved-state keys: a full parcelled appointment, the confirm-pending flag kept
	 * across recreation, a bare CSN, and whether that CSN is encrypted.
	 */
	private static final String APPOINTMENT_EXTRAS_KEY = "extras_theappointment";
	private static final String CONFIRM_APPT_KEY = "wc";
	private static final String CUSTOM_CSN_KEY = "CSN";
	private static final String IS_ENCRYPTED_KEY = "is_encrypted";

	// Activity requests
	private static final int REQUEST_CANCEL_APPOINTMENT = 2;
	/**
	 * Each code must stay distinct because onPostLoginActivityResult switches on them. The
	 * check-in, post-check-in, reschedule and questionnaire codes share one reload path there.
	 */
	private static final int REQUEST_COPAY = 11;
	private static final int REQUEST_VIDEO = 12;
	private static final int REQUEST_CHECKINONLINE = 13;
	private static final int REQUEST_UPDATE_APPT_POST_CHECKINONLINE = 14;
	private static final int REQUEST_UPDATE_APPT_POST_QUESTIONNAIRE = 15;
	private static final int REQUEST_RESCHEDULE_OPEN_SCHEDULING = 16;

	/**
	 * The alert types that getIntentForAlert accepts; any other alert type gets no intent.
	 */
	static final Set<String> ALLOWED_ALERT_TYPES = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("APPTREVIEW")));

	/**
	 * Containers that populateViews fills by inflating child cards; clearCards empties them before
	 * a repopulate so cards are not duplicated.
	 */
	private LinearLayout barcodeRoot;
	private LinearLayout timeRoot;
	private LinearLayout providerRoot;
	private TextView preparationHeader;
	private View preparationCard;
	private LinearLayout preparationRoot;
	private View scrollView;
	private View loadingView;

	/**
	 * The accumulated activity result. It holds the distinct flags of the ResultType kinds
	 * recorded so far, plus two parallel lists in which the key at index i names the value at the
	 * same index. putResult creates these lazily on first use.
	 */
	private Set<Integer> resultFlags;
	private ArrayList<String> resultKeyNames;
	private ArrayList<Parcelable> resultValues;

	// The appointment being displayed.
	private Appointment appointment;

	/**
	 * appointmentLoaded is what isDataAvailable returns. confirmPending is saved with the state so
	 * a confirmation made before recreation is applied again. contentShown is what
	 * hasCachedContent returns once the cards are on screen.
	 */
	private boolean appointmentLoaded;
	private boolean confirmPending;
	private boolean contentShown;

	// Used to manage confirmation of the appointment.
	private AlertDialog confirmDialog;
	/**
	 * Holder of the confirm preparation step, kept so refreshConfirmStep can rebind it in place or
	 * remove it after the dialog succeeds.
	 */
	private PreparationStepHolder confirmStep;
	/**
	 * Once the check-in step has been shown, prepStarted stays true, so later rebuilds keep
	 * showing it whatever the check-in status becomes. echeckinShown limits the eCheck-In alert in
	 * loadContent to one showing per activity instance.
	 */
	private boolean prepStarted = false;
	private boolean echeckinShown = false;

	// Whether the CSN passed in the intent is encrypted.
	private boolean encrypted = false;

	/////////////////// VIDEO ///////////////////
	private String selectedPhone;
	/**
	 * videoInitResponse holds the parsed init reply until startVideoVisit consumes it.
	 * videoInitCall is non-null only while the init request is in flight. videoCancelRequested
	 * makes the init callback hold its reply while a cancel question is open. finishPending makes
	 * onOkDismissed close the screen.
	 */
	private InitVideoResponse videoInitResponse;
	private CustomAsyncTask videoInitCall;
	private boolean videoCancelRequested;
	private boolean finishPending;

	/**
	 * Video banner and test-button views, looked up in onContentViewReady. A non-null tag on
	 * videoButton marks a video request in progress.
	 */
	private View videoHeader;
	private TextView videoHeaderText;
	private View videoTestRoot;
	private TextView videoButton;
	private ImageView videoTestImage;
	private View connectingView;

	/**
	 * The wait list cell is kept even while hidden, so a successful offer decline can show and
	 * rebind it.
	 */
	private RelativeLayout waitListCard;
	/**
	 * The current offer cell, whose tag holds its OfferCellHolder. It is null when no offer cell
	 * is on screen.
	 */
	private View offerCard;
	private LinearLayout offerRoot;
	/**
	 * Kept so updateCopaidStep can rebind the copay step in place after a payment.
	 */
	private PreparationStepHolder copayStep;
	private View barcodeCard;
	private TextView visitTypeText;
	private TextView dateText;

	// Views for call and map clinic
	private TextView callClinicView;
	/**
	 * These labels take the accent color. callClinicView and mapClinicView are reassigned in
	 * addProviderCards before bindDepartment colors them, and addToCalendarText is reassigned in
	 * addTimeCard before bindTimeCard uses it.
	 */
	private TextView mapClinicView;
	private TextView addToCalendarText;
	// allows access to views related to cancellation
	private View timeCancelView;
	// wait list response
	private AutoWaitListResponse autoWaitListResponse;
	/**
	 * Shown only while a cancel request for the appointment has been sent.
	 */
	private TextView cancelPendingHeader;
	/**
	 * Feature flag read in onCreate. When false, loadContent skips the details fetch and no wait
	 * list card is built.
	 */
	private boolean waitListEnabled;
	/**
	 * Custom eCheck-In label that is formatted into the check-in texts and titles.
	 */
	private String organizationName;

	// Calling back after permission is requested
	private PermissionUtil.PermissionResultCallback permissionCallback = new PermissionUtil.PermissionResultCallback() {
		// Reached when all three permissions are granted; only this path starts the video init
		// request.
		@Override
		public void onGranted() {
			startVideoInit();
		}

		// The re-request passes 0 for both rationale strings and hands over this same callback
		// again.
		@Override
		public void onCancel() {
			// Ask again, always showing the error.
			PermissionUtil.requestPermissions(FutureAppointmentActivity.this,
							new String[]{Manifest.permission.CAMERA,
											Manifest.permission.RECORD_AUDIO,
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
							0, 0,
							PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
							R.string.wp_permissions_videovisit_error_title,
							R.string.wp_permissions_videovisit_error_message,
							FutureAppointmentActivity.this.permissionCallback);
		}

		// resetVideoState re-enables the row and clears the in-progress tag, so the user can tap
		// again later.
		@Override
		public void onSkip() {
			// Can't proceed
			resetVideoState();
		}

		@Override
		public void onDismiss() {
			// Can't proceed
			resetVideoState();
		}
	};

	/**
	 * Takes the appointment from the launch intent. When none is parcelled, an empty Appointment
	 * is created. When the appointment has no CSN, it takes the CSN extra and its encryption flag
	 * so loadContent can fetch it. The intent is expected to carry extras. Also reads the wait
	 * list flag and the eCheck-In label used by later texts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (appointment == null) {
			appointment = getIntent().getExtras().getParcelable(APPOINTMENT_EXTRAS_KEY);
			if (appointment == null) {
				appointment = new Appointment();
			}
			// Only an appointment without a CSN takes the CSN extra. A parcelled appointment keeps
			// its own CSN, and encrypted stays false.
			if (StringUtil.isNullOrEmpty(appointment.getCsn())) {
				appointment.setCsn(getIntent().getExtras().getString(CUSTOM_CSN_KEY));
				encrypted = getIntent().getExtras().getBoolean(IS_ENCRYPTED_KEY, false);
			}
		}
		loadWaitListFlag();
		organizationName = CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN);
	}

	private void loadWaitListFlag() {
		waitListEnabled = AppSettings.isFeatureEnabled(AuthenticateResponse.AuthFeature.AutoWaitList);
	}

	/**
	 * With the wait list feature on, this always fetches fresh details by CSN and draws the cards
	 * from the reply. With it off, the intent's appointment is used as is; only an audit entry is
	 * logged and the data is marked loaded.
	 */
	@Override
	public void loadContent() {
		if (waitListEnabled) {
			AppointmentService.loadFutureAppointmentDetailsWithDefaultTimeout(appointment.getCsn(), encrypted, null, new AppointmentService.AppointmentDetailsCallback() {
				@Override
				public void onError(MyChartError error) {
					showError(error, true);
				}

				@Override
				public void onAppointmentLoaded(Appointment loaded) {
						appointment = loaded;
						// Links each offer back to the entry it belongs to.
						WaitListEntry wl = appointment.getWaitListEntry();
						if (wl != null) {
							for (Offer o : (List<Offer>) wl.getOffers()) {
								o.setWaitListEntry(wl);
							}
						}

						appointmentLoaded = true;
						onContentReady();
						// After the cards are drawn, a telemedicine visit blocked only by
						// incomplete eCheck-In gets one alert per activity. With the web app
						// enabled the alert has a button into check-in; otherwise it only points
						// to the website.
						if (appointment != null && appointment.isTelemedicine() && !appointment.canJoinVideoVisit()
										&& appointment.getCannotJoinReason() == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE
										&& !echeckinShown) {
							if (WebAppChecks.isWebAppEnabled()) {
								showEcheckinAlert(getString(R.string.wp_futureappointment_echeckin_message_alert, organizationName), true);
							} else {
								showEcheckinAlert(getString(R.string.wp_futureappointment_echeckin_website_message_alert, organizationName), false);
							}
							echeckinShown = true;
						}
				}
			});
		} else {
			logAppointmentDetailsAudit();
			appointmentLoaded = true;
		}
	}

	/**
	 * Handles returns from launched activities, keyed by the request codes above. Copay and video
	 * results update the screen locally. Check-in, questionnaire and reschedule returns with
	 * RESULT_OK refetch the appointment. A cancel result closes the screen.
	 */
	@Override
	protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case REQUEST_COPAY:
				if (data != null) {
					Bundle extras = data.getExtras();
					// BillPaymentActivity reports a payment through the CopayPaymentMade extra.
					// Only then is the copay marked paid, its step rebound in place and the Copay
					// result recorded.
					if (extras != null && extras.getBoolean("CopayPaymentMade")) {
						appointment.getCopay().setPaid(true);
						updateCopaidStep(appointment);
						notifyCopayPaid();
					}
				}
				break;

			case REQUEST_VIDEO:
				// Video state resets on every return from the video activity. An error key, when
				// present, picks the message; any unrecognised key falls to the generic error.
				resetVideoState();
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						String errorType = extras.getString("vidyo_result_error_key");
						if (errorType != null) {
							if (errorType.equals("vidyo_error_kicked_out")) {
								// Kicked out.
								showMessage(R.string.videovisit_kickedoutmsg, R.string.videovisit_errortitle, false);
							} else if (errorType.equals("vidyo_error_lost_internet")) {
								// Lost internet connection
								showMessage(R.string.videovisit_lostconnectionmsg, R.string.videovisit_errortitle, false);
							} else if (errorType.equals("vidyo_error_background_timeout")) {
								// Timed out in the background
								showMessage(R.string.videovisit_backgroundtimeoutmsg, R.string.videovisit_errortitle, false);
							} else {
								// Generic failure
								showMessage(R.string.videovisit_errormsg, R.string.videovisit_errortitle, false);
							}
						}
					}
				}
				break;

			case REQUEST_CHECKINONLINE:
			case REQUEST_UPDATE_APPT_POST_CHECKINONLINE:
			case REQUEST_RESCHEDULE_OPEN_SCHEDULING:
			case REQUEST_UPDATE_APPT_POST_QUESTIONNAIRE:
				// These four codes share one reload: show the loading view, fetch details, then
				// clear and rebuild all cards.
				if (resultCode == Activity.RESULT_OK) {
					String appointmentId = appointment.getCsn();
					// Only the reschedule branch keeps this true, pairing it with the eCSN the
					// scheduling activity returns. The other branches send the current CSN
					// unencrypted.
					boolean isEncrypted = true;
					showLoading();

					if (requestCode == REQUEST_RESCHEDULE_OPEN_SCHEDULING) {
						String instructions = CustomStrings.getString(this, CustomStrings.StringType.RESCHEDULE_INSTRUCTIONS);
						String rescheduledAptMessage = getString(R.string.wp_futureappointment_rescheduledappt);
						// Custom reschedule instructions, when non-blank, turn the short toast
						// into an alert that appends them after a blank line.
						if (!StringUtil.isNullOrWhitespace(instructions)) {
							showAlert(rescheduledAptMessage + "\n\n" + instructions, "", false);
						} else {
							Toast.makeText(this, rescheduledAptMessage, Toast.LENGTH_SHORT).show();
						}
						appointmentId = data.getStringExtra("eCSN");
						// The Reschedule result carries the appointment as it was before the
						// reload.
						putResult(ResultType.Reschedule, appointment);
					} else {
						putResult(ResultType.CheckInOnlineUpdate, appointment);
						isEncrypted = false;
					}

					AppointmentService.loadFutureAppointmentDetailsWithDefaultTimeout(appointmentId, isEncrypted, null, new AppointmentService.AppointmentDetailsCallback() {
						@Override
						public void onError(MyChartError error) {
							showError(error, true);
						}

						@Override
						public void onAppointmentLoaded(Appointment loaded) {
								appointment = loaded;
								// clearCards must run before onContentReady, because populateViews
								// appends new cards into the containers and would otherwise
								// duplicate every card.
								clearCards();
								onContentReady();
						}
					});
				}
				break;

			case REQUEST_CANCEL_APPOINTMENT:
				// Only result code 101 is acted on: the returned extras become the CancelAppt
				// result and the screen closes. There is no break, so the case falls into default,
				// which only breaks.
				if (resultCode == 101) {
					putResult(ResultType.CancelAppt, data.getExtras());
					finish();
				}
			default:
				break;
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.futureappointment;
	}

	/**
	 * Only confirmPending is saved here; the appointment itself travels through getRetainedState.
	 */
	@Override
	protected void onSaveState(Bundle outState) {
		outState.putBoolean(CONFIRM_APPT_KEY, confirmPending);
	}

	@Override
	protected void setUpContent(Bundle savedState) {
		confirmPending = savedState.getBoolean(CONFIRM_APPT_KEY);
	}

	@Override
	protected Object getRetainedState() {
		return appointment;
	}

	/**
	 * Restores the retained appointment after recreation. The result fields start empty in a new
	 * instance, so a pending confirmation goes through markConfirmed again to set the ConfirmAppt
	 * result once more. Without a retained appointment it returns the current appointmentLoaded
	 * unchanged.
	 */
	@Override
	protected boolean handleSession(Object retainedState) {
		if (retainedState != null) {
			appointment = (Appointment) retainedState;
			if (confirmPending) {
				markConfirmed();
			}
			appointmentLoaded = true;
		}

		return appointmentLoaded;
	}

	/**
	 * Looks up the fixed views and applies the theme colors. The confirm dialog is built here
	 * once; confirm step clicks then show this one instance.
	 */
	@Override
	protected void onContentViewReady() {
		setTitle(SpringboardItem.APPOINTMENTS_LIST.getTitle(this));

		// Overwrite activity background color.
		findViewById(R.id.wp_future_appt_container).setBackgroundColor(AppSettings.getBackgroundColor());

		visitTypeText = findViewById(R.id.futureappointment_VisitType);
		visitTypeText.setTextColor(AppSettings.getHeaderTextColor());
		dateText = findViewById(R.id.futureappointment_DateString);
		dateText.setTextColor(AppSettings.getHeaderTextColor());
		barcodeCard = findViewById(R.id.wp_future_appt_barcode_card_view);
		offerRoot = findViewById(R.id.wp_future_appt_offer_root);
		barcodeRoot = findViewById(R.id.wp_future_appt_barcode_root);
		timeRoot = findViewById(R.id.wp_future_appt_time_root);
		providerRoot = findViewById(R.id.wp_future_appt_provider_root);
		preparationHeader = findViewById(R.id.wp_futureappointmentpreparationheader_title);
		preparationCard = findViewById(R.id.wp_future_appt_preparation_cardview);
		preparationRoot = findViewById(R.id.wp_future_appt_preparation_root);
		scrollView = findViewById(R.id.futureappointment_scrollview);
		scrollView.setBackgroundColor(AppSettings.getBackgroundColor());
		loadingView = findViewById(R.id.futureappointment_loading);
		cancelPendingHeader = findViewById(R.id.wp_futureappointment_cancelpendingheader);

		videoHeader = findViewById(R.id.futureappointment_videoheader);
		videoHeader.setBackgroundColor(AppSettings.getAccentColor());
		videoHeaderText = findViewById(R.id.futureappointment_videoheadertext);
		videoTestRoot = findViewById(R.id.wp_video_test_root);
		videoButton = findViewById(R.id.futureappointment_videobtn);
		videoTestImage = findViewById(R.id.wp_video_test_image);

		connectingView = findViewById(R.id.futureappointment_connecting);

		createConfirmDialog();
	}

	/**
	 * With enableCheckInOnline true, the dialog has a button that opens check-in through
	 * CheckInDialogListener. Otherwise it is informational only.
	 */
	private void showEcheckinAlert (String message, boolean enableCheckInOnline) {
		String yesChoice =  getString(R.string.wp_futureappointment_goto_echeckin, organizationName);
		String noChoice = getString(R.string.wp_futureappointment_notnow_echeckin);
		String title = getString(R.string.wp_futureappointment_echeckin_title, organizationName);
		if (enableCheckInOnline) {
			DialogHelper.showDialog(this, title, message, yesChoice, noChoice, new CheckInDialogListener());
		} else {
			DialogHelper.showDialog(this, title, message);
		}
	}

	/**
	 * The positive choice builds the check-in link for the current appointment and opens it under
	 * REQUEST_CHECKINONLINE, so a successful return reloads the appointment. A null intent shows a
	 * server error toast. Negative and cancel do nothing.
	 */
	private class CheckInDialogListener implements DialogHelper.DialogCallbacks {
		@Override
		public void onPositive(DialogInterface dialog, int which) {
			Intent intent = DeepLinkManager.createIntentForUrl(WebCheckInOnlineActivity.buildCheckInLink(appointment.getCsn(), appointment.getOrganizationInfo(), appointment.isAdmissionCategory(), false, appointment.isEVisit()).getUrl(), FutureAppointmentActivity.this);
			if (intent != null) {
				startActivityForResult(intent, REQUEST_CHECKINONLINE);
			} else {
				Toast.makeText(FutureAppointmentActivity.this, R.string.generic_servererr, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onNegative(DialogInterface dialog, int which) {}

		@Override
		public void onCancel(DialogInterface dialog) {}
	}

	/**
	 * Builds all cards, then records that content is on screen, which hasCachedContent reports.
	 */
	@Override
	protected void onContentReady() {
		populateViews();
		contentShown = true;
	}

	@Override
	protected void onContentFailed() {
		// The loading view stays up until the appointment request answers.
	}

	@Override
	protected boolean hasCachedContent() {
		return contentShown;
	}

	@Override
	protected boolean isDataAvailable() {
		return appointmentLoaded;
	}

	/**
	 * Builds a non-cancelable confirmation dialog. Yes sends the confirm request. On success the
	 * status is marked confirmed, the result recorded and the confirm step rebound, and then the
	 * dialog closes. On error the dialog closes first and the error is shown. No cancels the
	 * dialog without any request.
	 */
	private void createConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
		builder.setMessage(R.string.futureappointment_confirmpopupheader).setCancelable(false)
			.setPositiveButton(R.string.futureappointment_confirmpopupbtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int id) {
					AppointmentService.ConfirmCallback callback = new AppointmentService.ConfirmCallback() {
						@Override
						public void onConfirmed() {
							markConfirmed();
							refreshConfirmStep();
							dialog.dismiss();
						}

						@Override
						public void onError(MyChartError error) {
							dialog.dismiss();
							showError(error, false);
						}
					};

					AppointmentService.confirmAppointment(appointment, callback);
				}
			})
			.setNegativeButton(R.string.futureappointment_confirmpopupcancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		confirmDialog = builder.create();
	}

	/**
	 * Records the Copay result with the appointment whose copay was just marked paid.
	 */
	private void notifyCopayPaid() {
		putResult(ResultType.Copay, appointment);
	}

	/**
	 * Sets confirmPending so the confirmation is applied again after recreation, changes the
	 * status locally without a reload, and records ConfirmAppt.
	 */
	private void markConfirmed() {
		confirmPending = true;
		appointment.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);
		putResult(ResultType.ConfirmAppt, appointment);
	}

	/**
	 * Fills the views from the current appointment in a fixed order: header texts, video banner,
	 * date, appointment cards, provider cards, preparation steps, cancel-pending header and video
	 * test row. It only appends, so a reload must clear the containers first.
	 */
	private void populateViews() {
		LayoutInflater inflater = getLayoutInflater();

		hideLoading();
		ActivityUtil.setTextOrHide(visitTypeText, appointment.getDisplayTitle(this));
		updateVideoBanner(appointment);

		// Display dates
		final TimeZone timeZone;
		// A telemedicine visit is shown in the device's zone and an in-person one in the
		// appointment's own zone. Example: a visit at 9:00 in a zone one hour ahead of the device
		// reads 8:00 for video and 9:00 in person.
		if (appointment.isTelemedicine()) {
			timeZone = TimeZone.getDefault();
		} else {
			timeZone = appointment.getTimeZone();
		}
		String dateString = DateUtil.formatDateInZone(this, appointment.getDateTime(), DateUtil.DateFormatType.FULL, timeZone);
		dateText.setText(dateString);

		addAppointmentCards(inflater, appointment);
		addProviderCards(inflater, appointment);
		addPreparationSteps(inflater, appointment);

		updateCancelPending(appointment);
		updateVideoTest(appointment);
	}

	/**
	 * For telemedicine, this shows the banner. When joining is blocked by incomplete eCheck-In,
	 * the banner says so, using website wording when the web app is off; otherwise it shows the
	 * standard video text. Non-telemedicine visits leave the banner as laid out.
	 */
	private void updateVideoBanner(Appointment appointment) {
		if (appointment.isTelemedicine()) {
			videoHeader.setVisibility(View.VISIBLE);
			if (!appointment.canJoinVideoVisit() && appointment.getCannotJoinReason() == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE) {
				if (WebAppChecks.isWebAppEnabled()) {
					String checkInMessage = getString(R.string.wp_futureappointment_echeckin_message_alert, organizationName);
					videoHeaderText.setText(checkInMessage);
				} else {
					String checkInMessage = getString(R.string.wp_futureappointment_echeckin_website_message_alert, organizationName);
					videoHeaderText.setText(checkInMessage);
				}
			} else {
				videoHeaderText.setText(R.string.futureappointment_videobanner);
			}
		}
	}

	/**
	 * Adds the check-in, confirm, copay, questionnaire and instruction steps in that order,
	 * inflating a thin separator before each step that follows another. Copay and questionnaire
	 * appear only when check-in is hidden or completed. Example: a visible InProgress check-in
	 * plus a confirm step gives check-in, separator, confirm, and copay is skipped.
	 */
	private void addPreparationSteps(LayoutInflater inflater, Appointment appointment) {
		boolean wasAdded = false;
		Appointment.ECheckInStatus status = appointment.getECheckInStatus();
		// Because of prepStarted, check-in stays visible on later rebuilds even after
		// AppointmentDisplayManager stops reporting it as available.
		boolean checkinVisible = prepStarted || AppointmentDisplayManager.isECheckInAvailable(appointment);

		// Check-in
		if (checkinVisible) {
			prepStarted = true;
			PreparationStepHolder holder = createCheckInStep(inflater, appointment);
			if (holder != null) {
				preparationRoot.addView(holder.rootView);
				wasAdded = true;
			}
		}

		// Confirm
		PreparationStepHolder stepHolder = createConfirmStep(inflater, appointment);
		if (stepHolder != null) {
			if (wasAdded) {
				inflater.inflate(R.layout.wp_thinseparator, preparationRoot);
			}
			preparationRoot.addView(stepHolder.rootView);
			wasAdded = true;
		}

		if (!checkinVisible || status == Appointment.ECheckInStatus.Completed) {
			// Copay
			if (AppSettings.hasSecurityPoint("COPAYPAY")) {
				stepHolder = createCopayStep(inflater, appointment);
				if (stepHolder != null) {
					if (wasAdded) {
						inflater.inflate(R.layout.wp_thinseparator, preparationRoot);
					}
					preparationRoot.addView(stepHolder.rootView);
					wasAdded = true;
				}
			}

			// Questionnaire
			if (WebAppChecks.isWebAppEnabled() && hasPendingQuestionnaire(appointment)) {
				stepHolder = createQuestionnaireStep(inflater, appointment);
				if (stepHolder != null) {
					if (wasAdded) {
						inflater.inflate(R.layout.wp_thinseparator, preparationRoot);
					}
					preparationRoot.addView(stepHolder.rootView);
					wasAdded = true;
				}
			}
		}

		// Instructions
		if (addInstructions(inflater, wasAdded) || wasAdded) {
			// addInstructions sits on the left of the ||, so it always runs and adds its text. The
			// header and card become visible when it added text or when any earlier step was
			// added.
			preparationHeader.setVisibility(View.VISIBLE);
			preparationHeader.setTextColor(AppSettings.getSectionHeaderColor());
			preparationCard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns a value indicating whether there are any unsubmitted questionnaires on the appointment.
	 *
	 * @param appointment - The appointment being displayed.
	 * @return <code>true</code> if there are unsubmitted questionnaires on the appointment.
	 */
	private boolean hasPendingQuestionnaire(Appointment appointment) {
		// Each list counts only when its security point is granted. The first unsubmitted history
		// questionnaire, or the first incomplete general one, ends the search with true.
		if (AppSettings.hasSecurityPoint("HISTORYQUESTIONNAIRE")) {
			for (HistoryQuestionnaire q : appointment.getHistoryQuestionnaires()) {
				if (!q.isSubmitted()) {
					return true;
				}
			}
		}
		if (AppSettings.hasSecurityPoint("GENERALQUESTIONNAIRE")) {
			for (Questionnaire q : appointment.getQuestionnaires()) {
				if (!q.isCompleted()) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateCancelPending(Appointment appointment) {
		if (appointment.isCancelRequestSent()) {
			cancelPendingHeader.setVisibility(View.VISIBLE);
		} else {
			cancelPendingHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Only telemedicine visits get the test row. The tag is cleared so the button starts idle.
	 */
	private void updateVideoTest(Appointment appointment) {
		if (!appointment.isTelemedicine()) {
			return;
		}

		videoButton.setTag(null);

		// Bit 1 marks a missing front camera and bit 2 a missing microphone, so 0 means both
		// exist. Example: camera present and microphone absent gives 0 | 2 = 2, which uses the
		// no-microphone texts; both missing gives 3.
		int deviceStatus = (DeviceUtil.hasFrontCamera(this) ? 0 : 1) | (DeviceUtil.hasMicrophone(this) ? 0 : 2);
		// If both devices exist but video is unsupported, deviceStatus stays 0 and
		// setVideoTestState falls to its default case, which shows the library error. A ready
		// device shows Begin when joining is allowed and Test otherwise.
		boolean isDeviceReady = (deviceStatus == 0) && BaseApplication.isVideoSupported();
		boolean canJoin = appointment.canJoinVideoVisit();
		if (!isDeviceReady) {
			setVideoTestState(videoButton, deviceStatus);
		} else if (canJoin) {
			setBeginVideoButton(videoButton);
		} else {
			setTestVideoButton(videoButton);
		}
		videoTestRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * Labels the button by the deviceStatus bits and makes a tap on the row show the matching
	 * explanation instead of starting video. The disabled background marks the row unavailable.
	 * The message is fixed at bind time because the listener captures it.
	 */
	private void setVideoTestState(TextView buttonText, int deviceStatus) {
		final int message;
		switch (deviceStatus) {
			case 1:
				buttonText.setText(R.string.futureappointment_novideo);
				message = R.string.futureappointment_nofrontcamera;
				break;
			case 2:
				buttonText.setText(R.string.futureappointment_nomikebutton);
				message = R.string.futureappointment_nomicrophonemsg;
				break;
			case 3:
				buttonText.setText(R.string.futureappointment_novideo);
				message = R.string.futureappointment_novideomsg;
				break;
			default:
				buttonText.setText(R.string.futureappointment_novideolibrarybutton);
				message = BaseApplication.getVideoErrorMessage();
				break;
		}

		videoTestRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessage(message, R.string.futureappointment_missingcomponenttitle, false);
			}
		});

		videoTestRoot.setBackgroundResource(R.drawable.btn_flat_disabled);
	}

	/**
	 * Test and Begin differ only in their text. Both send clicks to onVideoButtonClick, and
	 * startVideoVisit later decides from the init reply whether a real visit starts.
	 */
	private void setTestVideoButton(TextView buttonText) {
		buttonText.setText(R.string.futureappointment_testvideo);
		videoTestRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoButtonClick(v);
			}
		});
	}

	private void setBeginVideoButton(TextView buttonText) {
		buttonText.setText(R.string.futureappointment_beginvideo);
		videoTestRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoButtonClick(v);
			}
		});
	}

	/**
	 * Returns null when there is no copay to show. A pending or paid copay gets the completed
	 * binding, and a copay with an amount that is neither gets the payment binding. The holder is
	 * stored in copayStep so a later payment can rebind it in place.
	 */
	private PreparationStepHolder createCopayStep(LayoutInflater inflater, Appointment appointment) {
		boolean copayDue = isCopayDue(appointment);
		boolean copayPending = isCopayPending(appointment);
		boolean copayCollected = hasCopay(appointment);
		// Example: a copay with amount 20 that is neither authorized nor paid makes only
		// copayCollected true, so bindCopayStep runs.
		if (!copayPending && !copayDue && !copayCollected) {
			return null;
		}

		PreparationStepHolder holder = copayStep = inflatePreparationStep(inflater);

		if (copayPending || copayDue) {
			bindCopaidStep(holder, appointment);
		} else if (copayCollected) {
			bindCopayStep(holder, appointment);
		} else {
			return null;
		}

		return holder;
	}

	/**
	 * Puts the formatted amount in the topic. When payment is allowed, a US currency locale picks
	 * the dollar icon and other locales the generic one. The button then either asks the patient
	 * first, when the copay says so, or goes straight to payment. When payment is not allowed,
	 * only the topic stays visible.
	 */
	private void bindCopayStep(PreparationStepHolder holder, Appointment appointment) {
		boolean canPay = canPayCopay(appointment);
		boolean isTelehealth = appointment.isTelemedicine();
		String formattedAmount = ActivityUtil.formatCurrency(appointment.getCopay().getAmount());
		holder.topic.setText(getString(R.string.wp_futureappointment_prep_copay_topic, formattedAmount));

		if (canPay) {
			if (isTelehealth) {
				holder.details.setText(R.string.wp_futureappointment_prep_copay_details_telemedicine);
			} else {
				holder.details.setText(R.string.wp_futureappointment_prep_copay_details);
			}

			if ("US".equals(LocaleUtil.getCurrencyFormatterLocale().getCountry())) {
				holder.icon.setImageResource(R.drawable.wp_icon_paycopay);
			} else {
				holder.icon.setImageResource(R.drawable.wp_icon_paycopayworld);
			}

			holder.iconText.setText(R.string.wp_futureappointment_prep_copay_icon);
			holder.iconText.setTextColor(AppSettings.getAccentColor());
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FutureAppointmentActivity.this.appointment.getCopay().isAskPatient()) {
						showCopayDialog();
					} else {
						startBillPaymentActivity();
					}
				}
			});
			UiUtil.tintDrawable(this, holder.icon.getDrawable());
		} else {
			holder.details.setVisibility(View.GONE);
			holder.actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Completed copay binding. A pending copay shows the amount already paid and hides the
	 * details; otherwise the full amount is shown with details. A null amount formats as an empty
	 * string in the topic. The button is made inert and transparent, which also undoes an earlier
	 * payment binding when updateCopaidStep reuses the holder.
	 */
	private void bindCopaidStep(PreparationStepHolder holder, Appointment appointment) {
		boolean copayPending = isCopayPending(appointment);
		boolean isTelehealth = appointment.isTelemedicine();

		BigDecimal copayAmount;
		if (copayPending) {
			copayAmount = appointment.getCopay().getAmountPaid();
		} else {
			copayAmount = appointment.getCopay().getAmount();
		}

		String formattedAmount = copayAmount != null ? ActivityUtil.formatCurrency(copayAmount) : "";
		holder.topic.setText(getString(R.string.wp_futureappointment_prep_copaid_topic, formattedAmount));
		holder.details.setVisibility(copayPending ? View.GONE : View.VISIBLE);
		if (isTelehealth) {
			holder.details.setText(R.string.wp_futureappointment_prep_copaid_details_telemedicine);
		} else {
			holder.details.setText(R.string.wp_futureappointment_prep_copaid_details);
		}
		holder.icon.setImageResource(R.drawable.wp_icon_prepstepcomplete);
		holder.iconText.setVisibility(View.GONE);
		holder.actionButton.setClickable(false);
		holder.actionButton.setOnClickListener(null);
		holder.actionButton.setBackgroundResource(android.R.color.transparent);
	}

	/**
	 * Returns null when the visit neither needs confirming nor is confirmed. Otherwise the holder
	 * is kept in confirmStep for refreshConfirmStep.
	 */
	private PreparationStepHolder createConfirmStep(LayoutInflater inflater, Appointment appointment) {
		boolean needed = needsConfirmation(appointment);
		boolean confirmed = isConfirmedStatus(appointment);

		if (!needed && !confirmed) {
			return null;
		}

		PreparationStepHolder holder = confirmStep = inflatePreparationStep(inflater);
		return bindConfirmStep(needed, confirmed, holder);
	}

	/**
	 * Confirmed takes precedence over needed. Returns null when neither holds, which
	 * refreshConfirmStep reads as the signal to remove the step's view.
	 */
	private PreparationStepHolder bindConfirmStep(boolean needed, boolean confirmed, PreparationStepHolder holder) {
		if (confirmed) {
			bindConfirmedPrep(holder.actionButton, holder.icon, holder.iconText, holder.topic, holder.details);
			return holder;
		} else if (needed) {
			bindConfirmPrep(holder.actionButton, holder.icon, holder.iconText, holder.topic, holder.details);
			return holder;
		}

		return null;
	}

	/**
	 * Once prepStarted is set, a step is built whatever the status. Before that, only InProgress,
	 * Completed and NotStarted get a step.
	 */
	private PreparationStepHolder createCheckInStep(LayoutInflater inflater, Appointment appointment) {
		// E-Check-In
		if (prepStarted) {
			return bindCheckInStep(inflatePreparationStep(inflater), appointment);
		}

		switch (appointment.getECheckInStatus()) {
			case InProgress:
			case Completed:
			case NotStarted:
				return bindCheckInStep(inflatePreparationStep(inflater), appointment);
			default:
				// Nothing
				return null;
		}
	}

	/**
	 * Picks one of three layouts. Completed with further steps pending: the button opens the
	 * post-check-in page, and a successful return reloads. Completed with nothing left: the step
	 * is inert, and the message mentions the barcode when one exists. Not finished: the button
	 * opens check-in.
	 */
	private PreparationStepHolder bindCheckInStep(PreparationStepHolder holder, final Appointment appointment) {
		boolean additionalSteps = appointment.needsAdditionalSteps();
		String details;
		Appointment.ECheckInStatus echeckinStatus = appointment.getECheckInStatus();

		if (echeckinStatus == Appointment.ECheckInStatus.Completed) {
			holder.topic.setText(CustomStrings.getString(this, CustomStrings.StringType.ECHECKIN_COMPLETE));
			if (additionalSteps) {
				details = getString(R.string.wp_futureappointment_checkinonline_complinfo);
				holder.details.setText(details);
				holder.iconText.setText(R.string.wp_futureappointment_additionalstep_title);
				holder.iconText.setTextColor(AppSettings.getAccentColor());
				holder.icon.setImageResource(R.drawable.wp_icon_moreinfo);
				UiUtil.tintDrawable(this, holder.icon.getDrawable());

				holder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = WebPostCheckInOnlineActivity.newPostCheckInIntent(FutureAppointmentActivity.this, appointment.getCsn(), appointment.getOrganizationInfo());
						if (intent != null) {
							startActivityForResult(intent, REQUEST_UPDATE_APPT_POST_CHECKINONLINE);
						} else {
							Toast.makeText(FutureAppointmentActivity.this, R.string.generic_servererr, Toast.LENGTH_SHORT).show(); // Popup server error
						}
					}
				});
			} else {
				if (StringUtil.isNullOrEmpty(appointment.getBarcodeKey())) {
					details = getString(R.string.wp_futureappointment_checkinonline_completed, organizationName);
				} else {
					details = getString(R.string.wp_futureappointment_checkinonline_completed_barcode);
				}
				holder.details.setText(details);
				holder.iconText.setVisibility(View.GONE);
				holder.icon.setImageResource(R.drawable.wp_icon_prepstepcomplete);
				holder.actionButton.setBackgroundResource(android.R.color.transparent);
				holder.actionButton.setClickable(false);
			}

		} else if (echeckinStatus == Appointment.ECheckInStatus.NotStarted || echeckinStatus == Appointment.ECheckInStatus.InProgress || prepStarted) {
			// Reached for NotStarted and InProgress, and for any other status only because
			// prepStarted is set. Those other statuses take the continue wording from the default
			// case.
			holder.topic.setText(organizationName);

			int btnTextResouce;
			switch (echeckinStatus) {
				case InProgress:
					btnTextResouce = R.string.wp_futureappointment_echeckin_continue;
					details = getString(R.string.wp_futureappointment_checkinonline_inprogress, organizationName);
					break;
				case NotStarted:
					btnTextResouce = R.string.wp_futureappointment_echeckin_begin;
					details = getString(R.string.wp_futureappointment_checkinonline_notstarted);
					break;
				default:
					btnTextResouce = R.string.wp_futureappointment_echeckin_continue;
					details = getString(R.string.wp_futureappointment_checkinonline_inprogress, organizationName);

			}

			holder.details.setText(details);
			holder.iconText.setText(btnTextResouce);
			holder.iconText.setTextColor(AppSettings.getAccentColor());
			holder.icon.setImageResource(R.drawable.wp_icon_checkinonline);
			UiUtil.tintDrawable(this, holder.icon.getDrawable());

			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = DeepLinkManager.createIntentForUrl(WebCheckInOnlineActivity.buildCheckInLink(appointment.getCsn(), appointment.getOrganizationInfo(), appointment.isAdmissionCategory(), false, appointment.isEVisit()).getUrl(), FutureAppointmentActivity.this);
					if (intent != null) {
						startActivityForResult(intent, REQUEST_CHECKINONLINE);
					} else {
						Toast.makeText(FutureAppointmentActivity.this, R.string.generic_servererr, Toast.LENGTH_SHORT).show(); // Popup server error
					}
				}
			});
		}

		return holder;
	}

	/**
	 * Binds and returns a questionnaire step.
	 *
	 * @param inflater - The layout inflater used to inflate the view.
	 * @param appointment - The appointment being displayed.
	 * @return The questionnaire step.
	 */
	private PreparationStepHolder createQuestionnaireStep(LayoutInflater inflater, Appointment appointment) {
		// Returns null only when both questionnaire lists are empty.
		if (appointment.getHistoryQuestionnaires().size() <= 0 && appointment.getQuestionnaires().size() <= 0) {
			return null;
		}

		PreparationStepHolder holder = inflatePreparationStep(inflater);
		return bindQuestionnaireStep(holder, appointment);
	}

	/**
	 * Binds and returns a questionnaire step.
	 *
	 * @param holder - The preparation step holder. Contains the UI elements.
	 * @param appointment - The appointment being displayed.
	 * @return The questionnaire step.
	 */
	private PreparationStepHolder bindQuestionnaireStep(PreparationStepHolder holder, final Appointment appointment) {
		// The topic uses the springboard's questionnaire title, which is also formatted into the
		// details. The button opens the questionnaire page under
		// REQUEST_UPDATE_APPT_POST_QUESTIONNAIRE, so a RESULT_OK return refetches the appointment
		// and rebuilds the steps.
		String title = SpringboardItem.QUESTIONNAIRES.getTitle(this);
		String details = getString(R.string.wp_futureappointment_questionnaires_message, title);
		holder.topic.setText(title);
		holder.details.setText(details);
		holder.iconText.setText(R.string.wp_questionnaires_action);
		holder.iconText.setTextColor(AppSettings.getAccentColor());
		holder.icon.setImageResource(R.drawable.wp_icon_questionnaire);
		holder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = WebAppointmentQuestionnairesActivity.createIntent(FutureAppointmentActivity.this, DeepLinkFeatureIdentifier.QUESTIONNAIRES.getFeatureString(), appointment.getOrganizationInfo());
				if (intent != null) {
					startActivityForResult(intent, REQUEST_UPDATE_APPT_POST_QUESTIONNAIRE);
				} else {
					Toast.makeText(FutureAppointmentActivity.this, R.string.generic_servererr, Toast.LENGTH_SHORT).show();
				}
			}
		});
		UiUtil.tintDrawable(this, holder.icon.getDrawable());

		return holder;
	}

	/**
	 * Inflates a preparation step view and binds it to a holder.
	 *
	 * @param inflater The layout inflater used to inflate the view.
	 *
	 * @return The holder for the inflated view.  The view is kept in the root view member of the holder.
	 */
	private PreparationStepHolder inflatePreparationStep(LayoutInflater inflater) {
		// Inflates with attachToRoot false, so the caller decides whether and when to add the
		// view. The holder is also set as the view's tag.
		View root = inflater.inflate(R.layout.wp_futureappointmentpreparationstep, preparationRoot, false);
		PreparationStepHolder holder = new PreparationStepHolder(root);
		root.setTag(holder);
		return holder;
	}

	/**
	 * Unconfirmed binding. Topic, details and icon text are made visible again because a reused
	 * holder may have hidden them. The button opens the shared confirmDialog.
	 */
	private void bindConfirmPrep(View actionButton, ImageView icon, TextView iconText, TextView topic, TextView details) {
		topic.setText(R.string.wp_futureappointment_prep_confirm_topic);
		topic.setVisibility(View.VISIBLE);
		details.setText(CustomStrings.getString(this, CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
		details.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.wp_icon_confirm);
		iconText.setText(R.string.futureappointment_confirm);
		iconText.setTextColor(AppSettings.getAccentColor());
		iconText.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDialog.show();
			}
		});
		UiUtil.tintDrawable(this, icon.getDrawable());
	}

	/**
	 * Confirmed binding: completed icon and hidden icon text. The button's listener is removed and
	 * its background cleared, so the step no longer responds to taps.
	 */
	private void bindConfirmedPrep(View actionButton, ImageView icon, TextView iconText, TextView topic, TextView details) {
		topic.setText(R.string.wp_futureappointment_prep_confirmed_topic);
		topic.setVisibility(View.VISIBLE);
		details.setText(R.string.wp_futureappointment_prep_confirmed_details);
		details.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.wp_icon_prepstepcomplete);
		iconText.setVisibility(View.GONE);
		actionButton.setClickable(false);
		actionButton.setOnClickListener(null);
		actionButton.setBackgroundResource(android.R.color.transparent);
	}

	/**
	 * Adds two cells to providerRoot: the primary provider first, then its department's address
	 * and phone. Directions are offered only for a non-blank address on an in-person visit. The
	 * phone is read from the provider's department directly, so both must be present.
	 */
	private void addProviderCards(LayoutInflater inflater, final Appointment appointment) {
		// Provider
		View arrivalCellView = inflater.inflate(R.layout.wp_futureappointmentprovider, providerRoot, false);
		View root = arrivalCellView.findViewById(R.id.wp_provider_root);
		TextView providerName = arrivalCellView.findViewById(R.id.wp_futureappointmentprovider_name);
		TextView providerGroup = arrivalCellView.findViewById(R.id.wp_futureappointmentprovider_department);
		TextView arrivalLocation = arrivalCellView.findViewById(R.id.wp_futureappointmentprovider_arrivallocation);
		ImageView providerPhoto = arrivalCellView.findViewById(R.id.wp_futureappointmentprovider_photo);
		bindProvider(appointment.getPrimaryProvider(), root, providerName, providerGroup, providerPhoto, arrivalLocation);
		providerRoot.addView(arrivalCellView);

		// Phone and address
		final String address = appointment.getPrimaryProvider().getAddress();
		final String phoneNumber = appointment.getPrimaryProvider().getDepartment().getPhone();
		final boolean isLLV = !StringUtil.isNullOrWhitespace(address) && !appointment.isTelemedicine();
		final RelativeLayout departmentCellView = (RelativeLayout) inflater.inflate(R.layout.wp_futureappointmentdepartment, providerRoot, false);
		final TextView addressTextView = departmentCellView.findViewById(R.id.wp_futureappointmentdepartment_address);
		final TextView phoneNumberTextView = departmentCellView.findViewById(R.id.wp_futureappointmentdepartment_phone);
		final View callContainer = departmentCellView.findViewById(R.id.wp_futureappointmentdepartment_call);
		final View directionsContainer = departmentCellView.findViewById(R.id.wp_futureappointmentdepartment_drivingdirections);
		final ImageView directionsImageView = directionsContainer.findViewById(R.id.wp_futureappointmentdepartment_drivingdirectionsicon);
		final ImageView callImageView = callContainer.findViewById(R.id.wp_futureappointmentdepartment_callicon);
		// These fields must be set before bindDepartment runs, because it colors them.
		callClinicView = departmentCellView.findViewById(R.id.wp_call_clinic);
		mapClinicView = departmentCellView.findViewById(R.id.wp_map_clinic);
		bindDepartment(address, phoneNumber, isLLV, addressTextView, phoneNumberTextView, callContainer, callImageView, directionsContainer, directionsImageView);
		providerRoot.addView(departmentCellView);
	}

	/**
	 * A blank address hides the address view. Otherwise the address is shown, and only when
	 * showDirecitons is true do the address and the directions row both open the map. A blank
	 * phone hides both phone views. Otherwise tapping the number or the call row records
	 * selectedPhone and dials.
	 */
	private void bindDepartment(final String address
							  , final String phone
							  , final boolean showDirecitons
							  , TextView addressTextView
							  , TextView phoneTextView
							  , View callContainer
							  , ImageView callImageView
							  , View directionsContainer
							  , ImageView directionsImageView) {
		if (StringUtil.isNullOrWhitespace(address)) {
			addressTextView.setVisibility(View.GONE);
		} else {
			addressTextView.setVisibility(View.VISIBLE);
			addressTextView.setText(address);
			if (showDirecitons) {
				addressTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityUtil.openMap(FutureAppointmentActivity.this, address, "for future appointment", view);
					}
				});
				directionsContainer.setVisibility(View.VISIBLE);
				//setting the text color of the directions item
				mapClinicView.setTextColor(AppSettings.getAccentColor());

				UiUtil.tintDrawable(this, directionsImageView.getDrawable());

				directionsContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ActivityUtil.openMap(FutureAppointmentActivity.this, address, "for future appointment", view);
					}
				});
			}
		}
		if (StringUtil.isNullOrWhitespace(phone)) {
			callContainer.setVisibility(View.GONE);
			phoneTextView.setVisibility(View.GONE);
		} else {
			phoneTextView.setVisibility(View.VISIBLE);
			phoneTextView.setText(phone);
			phoneTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedPhone = phone;
					ActivityUtil.dialPhone(FutureAppointmentActivity.this, phone);
				}
			});

			callContainer.setVisibility(View.VISIBLE);
			//setting the text color of the call item
			callClinicView.setTextColor(AppSettings.getAccentColor());
			UiUtil.tintDrawable(this, callImageView.getDrawable());
			callContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedPhone = phone;
					ActivityUtil.dialPhone(FutureAppointmentActivity.this, phone);
				}
			});
		}
	}

	/**
	 * Fills the name and role, and the arrival location when a department exists. With a photo
	 * URL, the placeholder shows at once. If no local copy path is set, the remote image is then
	 * loaded and cross-faded in; with a path set, no load starts here. No URL, or a failed load,
	 * hides the photo.
	 */
	private void bindProvider(final WPProvider provider, View root, final TextView providerTextView, final TextView providerGroupTextView, final ImageView providerPhoto, final TextView arrivalLocation) {
		final String name = provider.getName();
		final CharSequence specialty = provider.getRoleDescription();
		final String photoUrl = provider.getPhotoUrl();
		final WPDepartment group = provider.getDepartment();

		ActivityUtil.setTextOrHide(providerTextView, name);
		ActivityUtil.setTextOrHide(providerGroupTextView, specialty);
		if (group != null) {
			ActivityUtil.setTextOrHide(arrivalLocation, group.getArrivalLocation());
		}
		if (!StringUtil.isNullOrEmpty(photoUrl)) {
			Resources res = getResources();
			// Rounds the small image dimension to whole pixels and makes it the row's minimum
			// height, so the photo fits.
			int pxSize = Math.round(res.getDimension(R.dimen.wp_providerimage_small));
			root.setMinimumHeight(pxSize);
			providerPhoto.setVisibility(View.VISIBLE);
			final Drawable placeholder = PersonPlaceholder.create(this, provider);
			providerPhoto.setImageDrawable(placeholder);
			if (provider.getLocalPhotoPath() == null) {
				ImageLoader.loadImage(this, () -> photoUrl, new IImageLoaderListener() {
					@Override
					public void onImageLoaded(BitmapDrawable image, IImageDataSource dataSource) {
						BitmapDrawable realImage = image;
						Drawable[] drawables = new Drawable[]{placeholder, realImage};
						TransitionDrawable transition = new TransitionDrawable(drawables);
						providerPhoto.setImageDrawable(transition);
						transition.startTransition(getResources().getInteger(R.integer.wp_generic_person_image_transition_duration));

						// For a joinable video visit, the loaded bitmap is also saved as a PNG
						// named by provider id. The saved path is recorded on the provider, which
						// skips this load on later binds.
						if (FutureAppointmentActivity.this.appointment.isTelemedicine() && appointment.canJoinVideoVisit()) {
							ApplicationInitializer.saveImage(FutureAppointmentActivity.this, realImage.getBitmap(), provider.getId(), ".png", new ApplicationInitializer.ImageSavedCallback() {
								@Override
								public void onImageSaved(String providerPhoto) {
									provider.setLocalPhotoPath(providerPhoto);
								}
							});
						}
					}

					@Override
					public void onImageLoadFailed(IImageDataSource dataSource) {
						// Image Failed
						providerPhoto.setVisibility(View.GONE);
					}
				});
			}
		} else {
			providerPhoto.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the barcode card only for a non-empty barcode key, then reveals the card container.
	 */
	private void addBarcodeCard(LayoutInflater inflater, Appointment appointment) {
		final Appointment thisAppointment = appointment;
		if (!StringUtil.isNullOrEmpty(appointment.getBarcodeKey())) {
			View checkInRoot = inflater.inflate(R.layout.wp_futureappointmentecheckin, this.barcodeRoot, false);
			ImageView barcode = checkInRoot.findViewById(R.id.wp_futureappointmentecheckin_barcode);
			TextView instructions  = checkInRoot.findViewById(R.id.wp_futureappointmentecheckin_pretext);
			TextView barcodeKey = checkInRoot.findViewById(R.id.wp_futureappointmentecheckin_barcodekey);
			Bitmap image = appointment.getBarcodeBitmap();
			bindBarcode(thisAppointment, barcode, instructions, barcodeKey, image);
			barcodeRoot.addView(checkInRoot);

			barcodeCard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing for a null bitmap. A square image is scaled to a fixed side. Any other shape is
	 * stretched across the width and rescaled once the view has a width.
	 */
	private void bindBarcode(final Appointment appointment, final ImageView barcodeImage, TextView instructionsTextView, TextView textView, Bitmap bitmap) {
		if (bitmap != null) {
			// If the picture was returned square then keep the aspect ratio square
			if (bitmap.getHeight() == bitmap.getWidth()) {
				// Adding 0.5f before the int cast rounds the dimension. Example: 119.6 px becomes
				// (int) 120.1 = 120.
				int sideLength = (int)(getResources().getDimension(R.dimen.wp_appointment_2dbarcodeside) + 0.5f);
				bitmap = Bitmap.createScaledBitmap(bitmap, sideLength, sideLength, false);
			} else {
				// Otherwise stretch it across the available width once laid out
				final int width = ViewGroup.LayoutParams.MATCH_PARENT;
				ViewGroup.LayoutParams params = barcodeImage.getLayoutParams();
				params.width = width;
				barcodeImage.setLayoutParams(params);
				final Bitmap barcodeBitmap = bitmap;
				// Posted 50 ms later so layout has run and getWidth is known. If the width is
				// still 0, the rescale is skipped and the unscaled bitmap set below stays.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int barcodeWidth = barcodeImage.getWidth();
						if (barcodeWidth <= 0) {
							return;
						}
						int height = (int)(getResources().getDimension(R.dimen.wp_appointment_1dbarcodeheight) + 0.5f);
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(barcodeBitmap, barcodeWidth, height, false);
						barcodeImage.setImageBitmap(scaledBitmap);
					}
				}, 50);
			}

			instructionsTextView.setText(getString(R.string.wp_futureappointment_echeckin, organizationName));
			barcodeImage.setImageBitmap(bitmap);
			textView.setText(appointment.getBarcodeKey());
		}
	}

	/**
	 * Cards go on screen in this order: offer, barcode, time, then wait list. The wait list cell
	 * goes into timeRoot after the time cell.
	 */
	private void addAppointmentCards(LayoutInflater inflater, Appointment appointment) {
		addOfferCard(inflater, appointment);
		addBarcodeCard(inflater, appointment);
		addTimeCard(inflater, appointment);
		addWaitListCard(inflater, appointment);
	}

	/**
	 * Inflates the time cell, stores the cancel row and calendar label in fields for later use,
	 * binds the cell and adds it to timeRoot.
	 */
	private void addTimeCard(LayoutInflater inflater, Appointment appointment) {
		final RelativeLayout timeCellView = (RelativeLayout) inflater.inflate(R.layout.wp_futureappointmenttime, timeRoot, false);
		TextView timeTextView = timeCellView.findViewById(R.id.wp_futureappointmenttime_time);
		View cancelView = timeCellView.findViewById(R.id.wp_futureappointmenttime_cancel);
		View addToCalView = timeCellView.findViewById(R.id.wp_futureappointmenttime_addtocalendar);
		TextView arrivalTimeTextView = timeCellView.findViewById(R.id.wp_futureappointmenttime_arrivaltime);
		TextView durationTextView = timeCellView.findViewById(R.id.wp_futureappointmenttime_duration);
		final ImageView arrivalReasonImage = timeCellView.findViewById(R.id.wp_futureappointmenttime_arrivalreasonicon);
		final ImageView addtoCalendarImage = addToCalView.findViewById(R.id.wp_futureappointmenttime_addtocalendaricon);
		final ImageView cancelImage = cancelView.findViewById(R.id.wp_futureappointmenttime_cancelicon);
		final TextView changeApptTextView = timeCellView.findViewById(R.id.wp_futureappointment_changeappttext);
		View arrivalView = timeCellView.findViewById(R.id.wp_futureappointmenttime_arrival);

		// Keeps the cancel view in a field
		timeCancelView = cancelView;
		addToCalendarText = timeCellView.findViewById(R.id.wp_add_to_calendar);
		bindTimeCard(appointment, timeTextView, cancelView, cancelImage, changeApptTextView, addToCalView, addtoCalendarImage, arrivalTimeTextView, arrivalReasonImage, durationTextView, arrivalView);
		timeRoot.addView(timeCellView);
	}

	/**
	 * If the specified appointment has any offers attached to its wait list entry, presents the first offer in an
	 * offer cell at the top of the appointment.
	 *
	 * @param inflater The layout inflater used to inflate the offer cell.
	 * @param appointment The appointment to check for wait list offers.
	 */
	private void addOfferCard(LayoutInflater inflater, Appointment appointment) {
		Offer offer = getFirstOffer(appointment);
		if (offer != null) {
			View offerCellView = inflater.inflate(R.layout.wp_offercell, offerRoot, false);
			OfferCellHolder holder = new OfferCellHolder(offerCellView);

			// The holder becomes the cell's tag, and the cell is kept in offerCard. The accept and
			// decline callbacks use both to rebind the same cell.
			offerCellView.setTag(holder);
			bindOfferCard(offer, inflater, holder);
			offerRoot.addView(offerCellView);

			offerCard = offerCellView;
		}
	}

	/**
	 * Inflates and binds a wait list card, if the necessary feature flags are enabled, and adds it to the time card
	 * view.
	 *
	 * @param inflater The layout inflater used to inflate the view.
	 * @param appointment The appointment being populated in this activity.
	 */
	private void addWaitListCard(LayoutInflater inflater, Appointment appointment) {
		// When the feature is off, no cell is built and waitListCard is not assigned.
		if (!waitListEnabled) {
			return;
		}

		RelativeLayout waitListCell = (RelativeLayout) inflater.inflate(R.layout.wp_futureappointmentwaitlist, timeRoot, false);
		waitListCard = waitListCell;
		Offer currentOffer = getFirstOffer(appointment);
		// An active offer hides the cell. The cell is still bound and added, so a successful
		// decline can reveal it.
		if (currentOffer != null && currentOffer.getStatus() == Offer.OfferStatus.Active) {
			waitListCell.setVisibility(View.GONE);
		}

		// Only a bound cell is added to the screen; the field keeps the cell either way.
		boolean waitListBound = bindWaitListCard(appointment, waitListCell);
		if (waitListBound) {
			timeRoot.addView(waitListCell);
		}
	}

	/**
	 * Binds the wait list card in the specified wait list cell view.  The wait list card works differently depending on
	 * whether the patient is on the wait list or not.  If they are not on the wait list and can be added, then the card
	 * comes with a button to join.  If they are already on the wait list, then the card has a button to remove the
	 * patient, shown only if wait list updating is enabled.  Otherwise the card is hidden.
	 *
	 * @param appointment The appointment being populated in this activity.
	 * @param waitListCell The wait list cell view.
	 *
	 * @return A value indicating whether the wait list card was bound.
	 */
	private boolean bindWaitListCard(final Appointment appointment, final RelativeLayout waitListCell) {
		final TextView topicTextView = waitListCell.findViewById(R.id.wp_futureappointmentwaitlist_topic);
		final TextView detailsTextView = waitListCell.findViewById(R.id.wp_futureappointmentwaitlist_details);
		final TextView iconTextView = waitListCell.findViewById(R.id.wp_futureappointmentwaitlist_icontext);
		final ImageView iconImageView = waitListCell.findViewById(R.id.wp_futureappointmentwaitlist_icon);
		final ProgressBar progressBar = waitListCell.findViewById(R.id.wp_futureappointmentwaitlist_callingService);
		final LinearLayout actionButtonContainer = waitListCell.findViewById(R.id.wp_futureappointmentwaitlist_actionbutton);

		String topicText;
		String detailsText;
		String iconTextText;
		int iconImage;
		boolean enabledFlag;

		// Example: an appointment that is not on the list but eligible shows the join texts with
		// an enabled button. One already on the list shows the leave texts, with the button
		// enabled only when UPDATEWAITLIST is granted. Neither case hides the cell and returns
		// false.
		if (!appointment.isOnWaitList() && appointment.canAddToWaitList()) {
			topicText = getString(R.string.wp_futureappointment_waitlist_topictext_add);
			detailsText = getString(R.string.wp_futureappointment_waitlist_detailstext_add);
			iconTextText = getString(R.string.wp_futureappointment_waitlist_icontext_add);
			iconImage = R.drawable.wp_icon_waitlistadd;
			enabledFlag = true;
		} else if (appointment.isOnWaitList()) {
			topicText = getString(R.string.wp_futureappointment_waitlist_topictext_remove);
			detailsText = getString(R.string.wp_futureappointment_waitlist_detailstext_remove);
			iconTextText = getString(R.string.wp_futureappointment_waitlist_icontext_remove);
			iconImage = R.drawable.wp_icon_waitlistremove;
			enabledFlag = (AppSettings.hasSecurityPoint("UPDATEWAITLIST"));
		} else {
			waitListCell.setVisibility(View.GONE);
			return false;
		}

		bindWaitListButton(topicTextView, topicText
			, detailsTextView, detailsText
			, iconTextView, iconTextText
			, iconImageView, iconImage
			, enabledFlag
			, actionButtonContainer, appointment, waitListCell, progressBar);
		return true;
	}

	/**
	 * Adds the appointment to the wait list or removes it from the wait list.
	 *
	 * @param appointment The appointment being populated in this activity.
	 * @param removeFromWaitList A value indicating whether to remove the appointment from the wait list.
	 */
	private void joinOrLeaveWaitList(final Appointment appointment, final RelativeLayout waitListCell,
					final TextView iconTextView, final ImageView iconImageView,
					final LinearLayout actionButtonContainer, ProgressBar progressBar, final boolean removeFromWaitList) {
		// The button is disabled and its icon replaced by the spinner, so a second tap cannot send
		// another request while this one runs.
		actionButtonContainer.setOnClickListener(null);
		iconTextView.setVisibility(View.GONE);
		iconImageView.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);

		AppointmentService.updateWaitList(this.appointment, removeFromWaitList ? AppointmentService.WaitListUpdateAction.REMOVE : AppointmentService.WaitListUpdateAction.ADD, new AppointmentService.WaitListCallback() {
			@Override
			public void onAdded() {
				onResponse();
			}

			@Override
			public void onRemoved() {
				onResponse();
			}

			// Both success callbacks flip the local on-list state and then rebind, which swaps the
			// texts and restores the button. A cell that no longer qualifies is hidden.
			private void onResponse() {
				appointment.setOnWaitList(!appointment.isOnWaitList());

				if (!bindWaitListCard(appointment, waitListCell)) {
					waitListCell.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAddError(MyChartError error) {
				// On error the state stays unchanged, and rebinding restores the button that was
				// disabled before the request.
				showMessageResId(R.string.wp_futureappointment_waitlist_add_errortext);
				if (!bindWaitListCard(appointment, waitListCell)) {
					waitListCell.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(MyChartError error) {
				showMessageResId(R.string.wp_futureappointment_waitlist_remove_errortext);
				if (!bindWaitListCard(appointment, waitListCell)) {
					waitListCell.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Binds the button properties to the views in the button.
	 *
	 * @param topicTextView The topic text view.
	 * @param topicText The topic text.
	 * @param detailsTextView The details text view.
	 * @param detailsText The details text.
	 * @param iconTextView The icon text view.
	 * @param iconText The icon text.
	 * @param iconImageView The icon image view.
	 * @param iconImage The icon image.
	 * @param buttonEnabled A value indicating whether the button is enabled.
	 * @param actionButtonContainer The container the button is contained in.
	 * @param appointment The appointment being populated in this activity.
	 * @param waitListCell The cell the button is contained in.
	 */
	private void bindWaitListButton(final TextView topicTextView, String topicText
		, TextView detailsTextView, String detailsText
		, final TextView iconTextView, String iconText
		, final ImageView iconImageView, int iconImage
		, boolean buttonEnabled
		, final LinearLayout actionButtonContainer
		, final Appointment appointment
		, final RelativeLayout waitListCell
		, final ProgressBar progressBar) {
		// Sets both texts, then either enables the button with its icon and hides the spinner, or
		// hides the button entirely.
		ActivityUtil.setTextOrHide(topicTextView, topicText);
		ActivityUtil.setTextOrHide(detailsTextView, detailsText);

		if (buttonEnabled) {
			actionButtonContainer.setVisibility(View.VISIBLE);
			iconTextView.setVisibility(View.VISIBLE);
			iconImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			if (ActivityUtil.setTextOrHide(iconTextView, iconText)) {
				iconTextView.setTextColor(AppSettings.getAccentColor());
			}

			iconImageView.setImageResource(iconImage);
			UiUtil.tintDrawable(this, iconImageView.getDrawable());
			actionButtonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Leaving asks for confirmation first when the appointment could not be added
					// back; otherwise the change goes straight to the service. The current
					// isOnWaitList value is passed as removeFromWaitList, so an on-list
					// appointment is removed and an off-list one added.
					if (!appointment.canAddToWaitList() && appointment.isOnWaitList()) {
						final int messageId = R.string.wp_futureappointment_waitlist_confirmation_dialog;
						final int titleId = R.string.wp_futureappointment_waitlist_confirmation_title;
						final int getOffTailId = R.string.wp_futureappointment_waitlist_confirmation_getoffbutton;
						final int stayOnTailId = R.string.wp_futureappointment_waitlist_confirmation_staybutton;

						// The dialog is built only while the activity is not finishing. A show
						// that still fails with BadTokenException is cancelled instead of
						// crashing.
						if (!isFinishing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
							builder.setMessage(getString(messageId))
								.setPositiveButton(getOffTailId, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										joinOrLeaveWaitList(appointment, waitListCell, iconTextView, iconImageView, actionButtonContainer, progressBar, appointment.isOnWaitList());
									}
								})
								.setNegativeButton(stayOnTailId, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										onKeepOnWaitList();
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										onErrorDismissed();
									}
								});
							if (titleId > 0) {
								builder.setTitle(titleId);
							}else {
								builder.setTitle("");
							}
							AlertDialog dialog = builder.create();
							try {
								dialog.show();
							} catch (WindowManager.BadTokenException ex) {
								dialog.cancel();
							}
						}
					} else {
						joinOrLeaveWaitList(appointment, waitListCell, iconTextView, iconImageView, actionButtonContainer, progressBar, appointment.isOnWaitList());
					}
				}
			});
		} else {
			actionButtonContainer.setVisibility(View.GONE);
			actionButtonContainer.setOnClickListener(null);
		}
	}

	private void onKeepOnWaitList() {

	}

	private boolean canAddToCalendar(Appointment appointment) {
		// Adding to the calendar is always allowed.
		return true;
	}

	/**
	 * Binds the wait list offer to the offer cell holder so that it can be displayed at the top of the appointment.
	 *
	 * @param offer The offer.
	 * @param inflater The layout inflater used to inflate the offer cell.
	 * @param holder The offer cell holder.
	 */
	private void bindOfferCard(Offer offer, LayoutInflater inflater, OfferCellHolder holder) {
		// Delegates binding to OfferManager at position 0, with this activity as the listener, so
		// accept and decline return to acceptOffer and declineOffer.
		OfferManager.bindOffer(this, holder, offer, 0, this);
	}

	/**
	 * Returns the first offer on the appointment.
	 *
	 * @param appointment The appointment to get the offer from.
	 *
	 * @return The first offer on the appointment.
	 */
	private Offer getFirstOffer(Appointment appointment) {
		// Sorts the entry's offer list in place by its natural order and returns the first offer.
		// Returns null when there is no entry or no offers. Because the sort is in place, later
		// readers of the same list see the new order.
		WaitListEntry waitListEntry = appointment.getWaitListEntry();
		if (waitListEntry != null) {
			List<Offer> offers = waitListEntry.getOffers();
			if (offers != null && offers.size() > 0) {
				Collections.sort(offers);
				return offers.get(0);
			}
		}

		return null;
	}

	/**
	 * Returns empty unless the time is known, the visit is not surgery, and the arrival differs
	 * from the start. The time is formatted in the appointment's zone, with the zone name appended
	 * when the device zone differs. Telemedicine uses the join wording instead of the arrival
	 * wording.
	 */
	private String getArrivalText(Appointment appointment) {
		String arrivalText = "";
		if (hasArrivalTime(appointment)) {
			Date arrivalDate = appointment.getArrivalDateTime();
			if (arrivalDate != null && !arrivalDate.equals((appointment.getDateTime()))) {
				String arrivalTimeText = DateUtil.formatDateInZone(this, arrivalDate, DateUtil.DateFormatType.TIME, appointment.getTimeZone());
				if (!TimeZone.getDefault().equals(appointment.getTimeZone())) {
					// Notate time zone if the appointment time zone differs from the device's.
					final String timeZoneAbbreviation = AppointmentService.getTimeZoneName(appointment.getTimeZone(), arrivalDate);
					arrivalTimeText = getString(R.string.wp_futureappointmenttime_timetimezone, arrivalTimeText, timeZoneAbbreviation);
				}
				arrivalText = getString(appointment.isTelemedicine() ? R.string.wp_futureappointment_jointime : R.string.wp_futureappointment_arrivaltime, arrivalTimeText);
			}
		}

		return arrivalText;
	}

	/**
	 * Returns the TBD text, an AM or PM label for surgery, or the formatted start time. For the
	 * start time, a known zone is formatted in the device zone for telemedicine and in the
	 * appointment zone otherwise. The appointment zone is marked for notation whenever it differs
	 * from the device's. Without a zone, device formatting is used and no zone name is added.
	 */
	private CharSequence getTimeText(Appointment appointment) {
		CharSequence timeText = null;
		if (appointment.isTimeTbd()) {
			timeText = getString(R.string.wp_futureappointment_time_tbd);
		} else if(appointment.isSurgeryVisit()) {
			String surgeryTime = appointment.getTimeOfDayText();
			if (!StringUtil.isNullOrWhitespace(surgeryTime)) {
				// The surgery time of day is matched by a substring in any case. Text
				// containing neither "am" nor "pm" leaves the time null, so its view is hidden.
				if (surgeryTime.toLowerCase().contains("am")) {
					timeText = getString(R.string.futureappointment_amappointment);
				} else if (surgeryTime.toLowerCase().contains("pm")) {
					timeText = getString(R.string.futureappointment_pmappointment);
				}
			}
		} else {
			Date aptDate = appointment.getDateTime();
			TimeZone aptDifTimeZone = null;
			TimeZone aptTimeZone = appointment.getTimeZone();
			if (aptTimeZone != null) {
				TimeZone dateFormatZone;
				if (appointment.isTelemedicine()) {
					dateFormatZone = TimeZone.getDefault();
				} else {
					dateFormatZone = aptTimeZone;
				}
				timeText = DateUtil.formatDateInZone(this, aptDate, DateUtil.DateFormatType.TIME, dateFormatZone);
				if (!TimeZone.getDefault().equals(aptTimeZone)) {
					// Notate time zone if apt time zone and device time zone are different.
					aptDifTimeZone = aptTimeZone;
				}
			} else {
				// Can't get the time zone.
				timeText = DateUtil.formatDateWithType(this, aptDate, DateUtil.DateFormatType.TIME);
			}

			final String timeZoneAbbreviation;
			if (aptDifTimeZone != null) {
				timeZoneAbbreviation = AppointmentService.getTimeZoneName(appointment.getTimeZone(), aptDate);
			} else {
				timeZoneAbbreviation = "";
			}

			// When a zone name applies, the message is built from two parts: the time unstyled,
			// and the zone name in the secondary text color at 20 dp. The 0.5f rounds that size to
			// whole pixels.
			if (!StringUtil.isNullOrWhitespace(timeZoneAbbreviation)) {
				final float aSize = UiUtil.dpToPx(this, 20f);
				final int resId = R.string.wp_futureappointmenttime_timetimezone;
				final CharacterStyle[] attrs1 = new CharacterStyle[0];
				final CharacterStyle[] attrs2 = new CharacterStyle[] {
					new ForegroundColorSpan(UiUtil.getColorFromAttribute(this, android.R.attr.textColorSecondary))
					, new AbsoluteSizeSpan((int)(aSize + 0.5f)),
				};
				final CharacterStyle[][] attrs = new CharacterStyle[][]{attrs1, attrs2};
				timeText = UiUtil.buildSpannedMessage(this
					, new String[]{timeText.toString(), timeZoneAbbreviation}
						, resId
						, attrs);
			}
		}

		return timeText;
	}

	/**
	 * Fills the time cell: time, arrival line with an optional reason icon, duration, the
	 * change-appointment row and the add-to-calendar row.
	 */
	private void bindTimeCard(final Appointment appointment
		, TextView timeTextView
		, final View cancelView
		, final ImageView cancelImage
		, final TextView changeApptTextView
		, final View addToCalView
		, final ImageView addtoCalendarImage
		, TextView arrivalTextView
		, final ImageView reasonImage
		, TextView durationTextView
		, View arrivalView) {

		CharSequence timeText = getTimeText(appointment);
		final String arrivalText = getArrivalText(appointment);
		final String barcodeKey = appointment.getEarlyArrivalReason();
		String durationText = getDurationText(appointment);

		boolean canCancel = AppointmentService.isCancellable(appointment);
		final boolean canReschedule = canReschedule(appointment);
		final boolean canAddToCalendar = canAddToCalendar(appointment);

		// Set the date and time info.
		ActivityUtil.setTextOrHide(timeTextView, timeText);
		if (!StringUtil.isNullOrWhitespace(arrivalText)) {
			ActivityUtil.setTextOrHide(arrivalTextView, arrivalText);
			// When getEarlyArrivalReason has text, the arrival row shows an info icon. Tapping the
			// row shows that text under the arrival line.
			if (!StringUtil.isNullOrWhitespace(barcodeKey)) {
				reasonImage.setVisibility(View.VISIBLE);
				arrivalView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showAlert(barcodeKey, arrivalText, false);
					}
				});
				UiUtil.tintDrawable(this, reasonImage.getDrawable());
				reasonImage.setContentDescription(barcodeKey);
			}

		}

		// Say how long the appointment is
		ActivityUtil.setTextOrHide(durationTextView, durationText);
		Resources resources = getResources();
		// With both cancel and reschedule allowed, the change row opens a chooser with smaller
		// label text: item 0 reschedules and item 1 cancels. With only one allowed, the row runs
		// that action directly. With neither, the row is hidden.
		if (canCancel && canReschedule) {
			changeApptTextView.setText(R.string.wp_futureappointment_rescheduleorcancelbutton);
			changeApptTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.wp_future_appt_icon_text_size_small));
			changeApptTextView.setTextColor(AppSettings.getAccentColor());
			cancelImage.setImageResource(R.drawable.wp_icon_changeappt);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
					String[] actionTitles = new String[] {
						getString(R.string.wp_futureappointment_rescheduletitle)
						, getString(R.string.cancelappt_cancelbutton)
					};

					builder.setTitle(R.string.wp_futureappointmentchangeappt_title)
						.setItems(actionTitles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										openReschedule();
										break;
									case 1:
										cancelAppointment();
										break;
								}
								dialog.dismiss();
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
			UiUtil.tintDrawable(this, cancelImage.getDrawable());
		} else if (canReschedule) {
			changeApptTextView.setText(R.string.wp_futureappointment_reschedulebutton);
			changeApptTextView.setTextColor(AppSettings.getAccentColor());
			cancelImage.setImageResource(R.drawable.wp_icon_changeappt);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openReschedule();
				}
			});

			UiUtil.tintDrawable(this, cancelImage.getDrawable());
		} else if (canCancel) {
			changeApptTextView.setText(R.string.futureappointment_cancel);
			changeApptTextView.setTextColor(AppSettings.getAccentColor());
			cancelImage.setImageResource(R.drawable.wp_icon_cancel);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelAppointment();
				}
			});
			UiUtil.tintDrawable(this, cancelImage.getDrawable());
		} else {
			cancelView.setVisibility(View.GONE);
		}

		if (canAddToCalendar) {
			// In the chooser, item 0 adds a detailed event and item 1 a low-detail one. The click
			// reads the activity's current appointment rather than the bound parameter, so a
			// reload since binding is reflected.
			addToCalView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
					String[] actionTitles = new String[] {
						  getString(R.string.wp_futureappointment_alert_addtocalendar_details)
						, getString(R.string.wp_futureappointment_alert_addtocalendar_summary)
					};

					builder.setTitle(R.string.wp_futureappointment_addtocalendar)
						.setItems(actionTitles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Appointment thisAppointment = FutureAppointmentActivity.this.appointment;
								switch (which) {
									case 0:
										addToCalendar(thisAppointment, true);
										break;
									case 1:
										addToCalendar(thisAppointment, false);
										break;
								}
								dialog.dismiss();
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();

				}
			});
			addToCalendarText.setTextColor(AppSettings.getAccentColor());
			UiUtil.tintDrawable(this, addtoCalendarImage.getDrawable());
		} else {
			addToCalView.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps between the loading view and the content scroll view; hideLoading does the reverse.
	 */
	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Surgery visits always use the fixed surgery text; others use the patient instruction. For
	 * empty text it adds nothing and returns false. Otherwise it adds a separator when wasAdded is
	 * true, then the text view.
	 */
	private boolean addInstructions(LayoutInflater inflater, boolean wasAdded) {
		String instructions;
		if (appointment.isSurgeryVisit()) {
			instructions = getString(R.string.futureappointment_surgeryinstructions);
		} else {
			instructions = appointment.getPatientInstruction();
		}

		if (!StringUtil.isNullOrEmpty(instructions)) {
			if (wasAdded) {
				inflater.inflate(R.layout.wp_thinseparator, preparationRoot);
			}

			TextView instructionsText = (TextView) inflater.inflate(R.layout.wp_futureappointmentinstructions, preparationRoot, false);
			instructionsText.setText(instructions);
			preparationRoot.addView(instructionsText);
			return true;
		}

		return false;
	}

	/**
	 * Returns the intent to launch this activity.
	 *
	 * @param context The context used to create the start intent.
	 * @param appointment The appointment to populate in this activity.
	 *
	 * @return The intent to launch this activity.
	 */
	public static Intent getStartIntent(Context context, Appointment appointment) {
		Intent intent = new Intent(context, FutureAppointmentActivity.class);
		// The appointment goes in parcelled, so onCreate uses it directly and only looks for a CSN
		// extra if it has none.
		intent.putExtra(APPOINTMENT_EXTRAS_KEY, appointment);
		return intent;
	}

	/**
	 * Returns the intent to launch this activity based on the specified CSN.
	 *
	 * @param context The context used to create the start intent.
	 * @param csn The CSN of the appointment to load in this activity.
	 *
	 * @return The intent to launch this activity.
	 */
	public static Intent getIntentForCsn(Context context, String csn) {
		return getIntentForCsn(context, csn, false);
	}

	/**
	 * Returns null for a blank CSN, so callers must check the intent before starting it.
	 */
	public static Intent getIntentForCsn(Context context, String csn, boolean isEncrypted) {
		Intent intent = null;
		if (!StringUtil.isNullOrWhitespace(csn)) {
			intent = new Intent(context, FutureAppointmentActivity.class);
			intent.putExtra(CUSTOM_CSN_KEY, csn);
			intent.putExtra(IS_ENCRYPTED_KEY, isEncrypted);
		}
		return intent;
	}

	/**
	 * Returns the intent to launch this activity based on the specified alert.
	 *
	 * @param context The context used to create the start intent.
	 * @param alert The alert to populate in this activity.
	 *
	 * @return The intent to launch this activity.
	 */
	public static Intent getIntentForAlert(Context context, Alert alert) {
		// Returns null for alert types outside ALLOWED_ALERT_TYPES. The CSN comes from the alert's
		// info and is treated as unencrypted.
		if (!AppSettings.isAlertTypeAllowed(ALLOWED_ALERT_TYPES, alert.getType())) {
			return null;
		}

		return getIntentForCsn(context, alert.getInfo().getValue(WPAlertInfo.InfoKey.KEY));
	}

	/**
	 * True only when the copay exists, has an amount and reports paid. createCopayStep binds this
	 * case with the completed binding.
	 */
	private boolean isCopayDue(Appointment appointment) {
		Copay copay = appointment.getCopay();
		return copay != null && copay.getAmount() != null && copay.isPaid();
	}

	/**
	 * A copay with any amount counts here, whatever its paid state.
	 */
	private boolean hasCopay(Appointment appointment) {
		Copay copay = appointment.getCopay();
		return copay != null && copay.getAmount() != null;
	}

	/**
	 * Payment needs an amount, payment enabled on the copay, and the COPAYPAY security point.
	 */
	private boolean canPayCopay(Appointment appointment) {
		Copay copay = appointment.getCopay();
		return copay != null && copay.getAmount() != null && copay.isEnablePayment() && AppSettings.hasSecurityPoint("COPAYPAY");
	}

	/**
	 * An authorized copay counts as pending even without an amount.
	 */
	private boolean isCopayPending(Appointment appointment) {
		Copay copay = appointment.getCopay();
		return copay != null && copay.isAuthorized();
	}

	/**
	 * Returns null unless duration display is allowed, the visit is not surgery, and the minutes
	 * are positive. Example: 30 minutes gives the duration string formatted with "30".
	 */
	private String getDurationText(Appointment appointment) {
		String duration = null;
		if (appointment.canDisplayDuration() && !appointment.isSurgeryVisit()) {
			int apptLen = appointment.getDurationMinutes();
			if (apptLen > 0) {
				duration = getString(R.string.wp_futureappointmenttime_duration, Integer.toString(apptLen));
			}
		}

		return duration;
	}

	/**
	 * Rebinds the stored copayStep, which must have been created on the last populate.
	 */
	private void updateCopaidStep(Appointment appointment) {
		bindCopaidStep(copayStep, appointment);
	}

	/**
	 * Asked when the copay wants patient input first: Yes starts the payment, No only closes the
	 * dialog.
	 */
	private void showCopayDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
		builder.setMessage(getString(R.string.futureappointment_copayworkquestion))
			.setPositiveButton(R.string.futureappointment_copaypopupyes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int id) {
					startBillPaymentActivity();
				}
			})
			.setNegativeButton(R.string.futureappointment_copaypopupno, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setTitle(R.string.wp_futureappointment_copayworkquestiontitle);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Passes the visit payment context as its ordinal, along with the appointment. The return is
	 * handled under REQUEST_COPAY.
	 */
	private void startBillPaymentActivity() {
		Intent intent = new Intent(FutureAppointmentActivity.this, BillPaymentActivity.class);
		intent.putExtra("PaymentContext", BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal());
		intent.putExtra("SelectedAppt", appointment);
		startActivityForResult(intent, REQUEST_COPAY);
	}

	/**
	 * Cancels a pending init request, ends the server video session when a valid init reply
	 * exists, resets video state and clears the cancel request. A back press held back during init
	 * then finishes the screen.
	 */
	@Override
	protected void onOkDismissed() {
		if (videoInitCall != null) {
			videoInitCall.cancel(true);
			videoInitCall = null;
		}

		if (videoInitResponse != null && videoInitResponse.isValid()) {
			TelemedicineService.endVideoSession(this, videoInitResponse.getVideoVisitKey(), appointment.getDateText(),
				new ResponseCallback<String>() {
					@Override
					public void onResponse(String result) {
						// regardless of what happens we should call this if we have a valid initResponse
					}

					@Override
					public void onError(MyChartError error) {
						// regardless of what happens we should call this if we have a valid initResponse
					}
				});
		}

		resetVideoState();

		videoCancelRequested = false;

		if (finishPending) {
			finish();
		}
	}

	/**
	 * Clears the cancel request. If the init reply arrived while the question was open, it is
	 * processed now; the init callback skipped startVideoVisit because videoCancelRequested was
	 * set. finishPending is cleared, so the screen stays open.
	 */
	@Override
	protected void onRetryDismissed() {
		videoCancelRequested = false;

		if (videoInitResponse != null) {
			videoInitCall = null;
			startVideoVisit();
			resetVideoState();
		}

		finishPending = false;
	}

	@Override
	protected void onErrorDismissed() {
		// Nothing special
		onRetryDismissed();
	}

	@Override
	public void onBackPressed() {
		// Leaving is held back while video is initializing, and the user is asked whether to
		// cancel first.
		if (videoInitCall != null) {
			// Video is initializing - ask whether to cancel it; Yes also leaves the screen.
			finishPending = true;
			videoCancelRequested = true;
			showChoiceDialog(R.string.futureappointment_cancelvideotext, R.string.futureappointment_cancelvideotitle,
				R.string.futureappointment_cancelvideoyes, R.string.futureappointment_cancelvideono);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Acts on the stored init reply. A valid reply launches the video activity under
	 * REQUEST_VIDEO. Otherwise, an appointment that can join, or a reply with an error, shows an
	 * error, with a specific one when the patient is already connected. A test run ends with
	 * either the eCheck-In prompt or a check-ok message. The reply is cleared at the end in every
	 * path.
	 */
	private void startVideoVisit() {
		if (videoInitResponse.isValid()) {
			System.gc();

			Intent videoIntent = new Intent(FutureAppointmentActivity.this, VidyoVisitActivity.class);
			videoIntent.putExtra("appointment", appointment);
			videoIntent.putExtra("initvideoresponse", videoInitResponse);
			startActivityForResult(videoIntent, REQUEST_VIDEO);
		} else if (appointment.canJoinVideoVisit() || videoInitResponse.hasError()) {
			if (videoInitResponse.getError() != null && videoInitResponse.getError().getErrorID() == VideoError.VideoErrorID.PatientAlreadyConnected) {
				// It's already connected - show a different error.
				showMessage(R.string.videovisit_alreadyconnected_msg, R.string.videovisit_errortitle, false);
			} else {
				showMessage(R.string.videovisit_errormsg, R.string.videovisit_errortitle, false);
			}
		} else {
			if (videoInitResponse.getCheckInStatus() == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE) {
				// eCheck-In must be finished first
				resetVideoState();
				if (WebAppChecks.isWebAppEnabled()) {
					showEcheckinAlert(getString(R.string.wp_futureappointment_echeckin_test_done_message_alert, organizationName), true);
				} else {
					showEcheckinAlert(getString(R.string.wp_futureappointment_echeckin_test_done_website_message_alert, organizationName), false);
				}
			} else {
				// Show video check ok
				showMessage(R.string.futureappointment_videocheckok, R.string.futureappointment_videochecktitle, false);
			}

		}

		resetVideoState();
		videoInitResponse = null;
	}

	/**
	 * Shows the connecting view and starts the init request, keeping its task in videoInitCall
	 * while it runs. A reply is parsed and stored. It is acted on at once unless a cancel question
	 * is open; in that case onRetryDismissed or onOkDismissed handles it. An error clears the
	 * task, shows the error and resets.
	 */
	private void startVideoInit() {
		connectingView.setVisibility(View.VISIBLE);
		videoInitCall = TelemedicineService.initializeVideo(this, new ResponseCallback<String>() {
			@Override
			public void onResponse(String result) {
				videoInitResponse = ResponseParser.parse(result, "InitializeResponse", InitVideoResponse.class);
				if (!videoCancelRequested) {
					videoInitCall = null;
					startVideoVisit();
				}
			}

			@Override
			public void onError(MyChartError error) {
				videoInitCall = null;
				showError(error, false);
				resetVideoState();
			}
		}, appointment.getDateText());
	}

	/**
	 * Returns the video row to idle: clickable again, tag cleared, reply dropped and connecting
	 * view hidden.
	 */
	private void resetVideoState() {
		videoTestRoot.setClickable(true);
		videoButton.setTag(null);
		videoInitResponse = null;
		connectingView.setVisibility(View.GONE);
	}

	/**
	 * Opens the scheduling page in reschedule mode. A RESULT_OK return triggers the eCSN reload in
	 * onPostLoginActivityResult. A null intent shows a server error toast.
	 */
	private void openReschedule() {
		Intent intent = DeepLinkManager.createIntentForUrl(WebSchedulingActivity.createRescheduleRequest(appointment.getCsn(), appointment.getOrganizationInfo(), WebSchedulingActivity.SchedulingLaunchedFrom.VISITDETAILS).getUrl(), FutureAppointmentActivity.this);
		if (intent != null) {
			startActivityForResult(intent, REQUEST_RESCHEDULE_OPEN_SCHEDULING);
		} else {
			Toast.makeText(FutureAppointmentActivity.this, R.string.generic_servererr, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * When neither direct cancel nor a cancel request is allowed, this offers to call the
	 * scheduling phone, or shows a cannot-cancel message when that phone is empty. Otherwise it
	 * opens CancelAppointmentActivity, flagging whether the cancel is direct; the result returns
	 * under REQUEST_CANCEL_APPOINTMENT.
	 */
	private void cancelAppointment() {
		if (!appointment.canDirectCancel() && !appointment.canCancel()) {
			if (appointment.getPrimaryProvider().getDepartment().getSchedulingPhone().length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FutureAppointmentActivity.this);
				builder.setMessage(getString(R.string.futureappointment_calltocancel, appointment.getPrimaryProvider().getDepartment().getSchedulingPhone()))
					.setPositiveButton(R.string.futureappointment_makecall, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int id) {
							ActivityUtil.dialPhone(FutureAppointmentActivity.this
									, appointment.getPrimaryProvider().getDepartment().getSchedulingPhone());
						}
					})
					.setNegativeButton(R.string.futureappointment_donotmakecall, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setTitle("");
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				showMessageResId(R.string.futureappointment_cannotcancel);
			}
		} else {
			Intent cancelApptActivityIntent = new Intent(FutureAppointmentActivity.this, CancelAppointmentActivity.class);
			cancelApptActivityIntent.putExtra("extras_appointment", appointment);
			if (appointment.canDirectCancel()) {
				cancelApptActivityIntent.putExtra("extras_isDirCancel", true);
			} else {
				cancelApptActivityIntent.putExtra("extras_isDirCancel", false);
			}
			startActivityForResult(cancelApptActivityIntent, REQUEST_CANCEL_APPOINTMENT);
		}
	}

	/**
	 * This check and needsConfirmation are both false once a cancel request is sent, so the
	 * confirm step disappears for such visits.
	 */
	private boolean isConfirmedStatus(Appointment appointment) {
		return !appointment.isCancelRequestSent()
			&& appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Confirmed;
	}

	/**
	 * Also excludes surgery visits, and requires the APPTCONFIRM security point and a NotConfirmed
	 * status.
	 */
	private boolean needsConfirmation(Appointment appointment) {
		return !appointment.isCancelRequestSent()
			&& !appointment.isSurgeryVisit()
			&& AppSettings.hasSecurityPoint("APPTCONFIRM")
			&& appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.NotConfirmed;
	}

	/**
	 * Needs the appointment's own flag, the web app, and the RESCHEDULEAPPT security point.
	 */
	private boolean canReschedule(Appointment appointment) {
		return appointment.canReschedule() && WebAppChecks.isWebAppEnabled()
			&& AppSettings.hasSecurityPoint("RESCHEDULEAPPT");
	}

	/**
	 * Time-TBD and surgery visits have no exact time. For them the arrival line stays empty and
	 * calendar events become all-day.
	 */
	private boolean hasArrivalTime(Appointment appointment) {
		return !appointment.isTimeTbd() && !appointment.isSurgeryVisit();
	}

	/**
	 * Rebinds the confirm step after confirmation; a null bind removes its view. The cancel row's
	 * visibility is then recomputed from isCancellable on the updated appointment.
	 */
	private void refreshConfirmStep() {
		boolean confirmed = isConfirmedStatus(appointment);
		if (bindConfirmStep(needsConfirmation(appointment), confirmed, confirmStep) == null) {
			preparationRoot.removeView(confirmStep.rootView);
		}
		boolean canCancel  = AppointmentService.isCancellable(appointment);
		timeCancelView.setVisibility(canCancel ? View.VISIBLE : View.GONE);
	}

	/**
	 * A null tag means idle: the click marks a request in progress, disables the row and asks for
	 * permissions. A click while the init request runs asks whether to cancel instead. Other
	 * clicks do nothing.
	 */
	private void onVideoButtonClick(View source) {
		if (videoButton.getTag() == null) {
			videoButton.setTag(1); // Marks that a video request is in progress.
			videoTestRoot.setClickable(false);
			// The camera, microphone and storage permissions are all requested together. The video
			// start begins only from onGranted (all permissions granted).
			PermissionUtil.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA
					, Manifest.permission.RECORD_AUDIO
					, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				R.string.wp_permissions_videovisit_rationale_title,
				R.string.wp_permissions_videovisit_rationale_message,
				PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
				R.string.wp_permissions_videovisit_error_title,
				R.string.wp_permissions_videovisit_error_message,
				permissionCallback);
		} else if (videoInitCall != null) {
			videoCancelRequested = true;
			showChoiceDialog(R.string.futureappointment_cancelvideotext, R.string.futureappointment_cancelvideotitle,
				R.string.futureappointment_cancelvideoyes, R.string.futureappointment_cancelvideono);
		}
	}

	/**
	 * Runs the accept flow through OfferManager. The first callback runs on confirmation: it marks
	 * the offer pending, shows loading and rebinds the cell. The reply then decides the outcome.
	 * Success swaps in the returned appointment and rebuilds the screen, Pending keeps the offer
	 * pending, and anything else is resolved by the offer status. Afterwards loading is hidden,
	 * the offer card removed, and the user's data marked stale.
	 */
	@Override
	public void acceptOffer(int position, final Offer offer) {
		OfferManager.acceptOffer(this, offer, new OfferActionCallback() {
			@Override
			public void onConfirmed() {
				// isPending guards against sending a second response while the first is
				// pending. Rebinding the card reflects the responding state.
				if (!offer.isPending()) {
					offer.setPending(true);
					showLoading();
					OfferCellHolder holder = (OfferCellHolder) offerCard.getTag();
					bindOfferCard(offer, getLayoutInflater(), holder);
				}
			}
		}, new ResponseCallback<String>() {
			@Override
			public void onResponse(String result) {
				offer.setPending(false);
				RespondToOfferResponse response = ResponseParser.parse(result, "RespondToOfferResponse", RespondToOfferResponse.class);

				// Each recorded OfferUpdate bundles the CSN, the offer and the server reply. A
				// later OfferUpdate replaces the earlier value under the same key.
				OfferUpdate pair = new OfferUpdate();
				pair.appointmentCsn = appointment.getCsn();
				pair.offer = offer;
				pair.response = response;

				switch (response.getStatus()) {
					case Success:
						appointment = response.getAppointment();
						offer.setStatus(Offer.OfferStatus.Accepted);
						showOfferAcceptedAlert();
						putResult(ResultType.OfferUpdate, pair);
						break;
					case Pending:
						showMessage(R.string.wp_futureappointment_alert_respondpending_accept
							, R.string.wp_futureappointment_alert_respondpending_accept_title, false);
						offer.setPending(true);
						putResult(ResultType.OfferUpdate, pair);
						break;
					default:
						handleAcceptResponse(offer, response);
						break;
				}
				hideLoading();
				refreshOffer(offer);
				AppSettings.markDataStale(AppSettings.getCurrentUser());
			}

			// Handles failures by offer status. Already Accepted acts like success. Still Active
			// asks the user to try again. Declined rebinds the cell and records the update. Any
			// other status is copied onto the offer and shown as unavailable.
			private void handleAcceptResponse(Offer offer, RespondToOfferResponse response) {
				OfferUpdate pair = new OfferUpdate();
				pair.appointmentCsn = appointment.getCsn();
				pair.offer = offer;
				pair.response = response;

				switch (response.getOfferStatus()) {
					case Accepted:
						appointment = response.getAppointment();
						offerRoot.removeView(offerCard);
						offer.setStatus(Offer.OfferStatus.Accepted);
						showOfferAcceptedAlert();
						putResult(ResultType.OfferUpdate, pair);
						break;
					case Active:
						showMessage(R.string.wp_futureappointment_alert_respondfail_tryagain
							, R.string.wp_futureappointment_alert_respondfail_title, false);
						break;
					case Declined:
						OfferCellHolder holder = (OfferCellHolder) offerCard.getTag();
						bindOfferCard(offer, getLayoutInflater(), holder);
						offer.setStatus(Offer.OfferStatus.Declined);
						putResult(ResultType.OfferUpdate, pair);
						showMessage(R.string.wp_futureappointment_alert_respondfail_alreadydeclined
							, R.string.wp_futureappointment_alert_respondfail_title, false);
						break;
					default:
						offer.setStatus(response.getOfferStatus());
						showMessage(R.string.wp_futureappointment_alert_respondfail_unavailable
							, R.string.wp_futureappointment_alert_respondfail_title, false);
						break;
				}

				AppSettings.markDataStale(AppSettings.getCurrentUser());
			}

			// Clears pending, hides loading and rebinds the cell, so the user can respond again.
			@Override
			public void onError(MyChartError error) {
				offer.setPending(false);
				hideLoading();
				if (offerCard != null) {
					OfferCellHolder holder = (OfferCellHolder) offerCard.getTag();
					bindOfferCard(offer, getLayoutInflater(), holder);
				}
				showMessage(R.string.wp_futureappointment_alert_respondfail_tryagain
					, R.string.wp_futureappointment_alert_respondfail_title, false);
			}
		});
	}

	/**
	 * Uses the replaced appointment's date and time in its own zone. It then clears all cards,
	 * resets contentShown and repopulates, so the screen shows the new slot.
	 */
	private void showOfferAcceptedAlert() {
		String appointmentDate = DateUtil.formatDateInZone(this, appointment.getDateTime(), DateUtil.DateFormatType.FULL, appointment.getTimeZone());
		String appointmentTime = DateUtil.formatDateInZone(this, appointment.getDateTime(), DateUtil.DateFormatType.TIME, appointment.getTimeZone());
		String checkInMessage = getString(R.string.wp_futureappointment_alert_offersuccess, appointmentDate, appointmentTime);
		showAlert(checkInMessage,
			getString(R.string.wp_futureappointment_alert_offersuccess_title),false);
		clearCards();
		contentShown = false;
		onContentReady();
	}

	/**
	 * Runs the decline flow like acceptOffer, but without the loading view. Success marks the
	 * offer declined, removes its card, records the update, and reveals and rebinds the wait list
	 * cell. Pending keeps the offer pending and removes the card. Failure is resolved by the offer
	 * status.
	 */
	@Override
	public void declineOffer(int position, final Offer offer) {
		OfferManager.declineOffer(this, offer, new OfferActionCallback() {
			@Override
			public void onConfirmed() {
				if (!offer.isPending()) {
					offer.setPending(true);

					OfferCellHolder holder = (OfferCellHolder) offerCard.getTag();
					bindOfferCard(offer, getLayoutInflater(), holder);
				}
			}
		}, new ResponseCallback<String>() {
			@Override
			public void onResponse(String result) {
				offer.setPending(false);
				RespondToOfferResponse response = ResponseParser.parse(result, "RespondToOfferResponse", RespondToOfferResponse.class);

				OfferUpdate pair = new OfferUpdate();
				pair.appointmentCsn = appointment.getCsn();
				pair.offer = offer;
				pair.response = response;

				switch (response.getStatus()) {
					case Failure:
						handleDeclineResponse(response, pair);
						break;
					case Success:
						offer.setStatus(Offer.OfferStatus.Declined);
						refreshOffer(offer);
						putResult(ResultType.OfferUpdate, pair);
						waitListCard.setVisibility(View.VISIBLE);
						bindWaitListCard(appointment, waitListCard);
						break;
					case Pending:
						showMessage(R.string.wp_futureappointment_alert_respondpending_decline
							, R.string.wp_futureappointment_alert_respondpending_decline_title, false);
						offer.setPending(true);
						refreshOffer(offer);
						putResult(ResultType.OfferUpdate, pair);
						break;
					default:
						break;
				}
				AppSettings.markDataStale(AppSettings.getCurrentUser());
			}

			// Copies the server's offer status first. Accepted rebinds the cell and tells the
			// user. Active asks the user to try again. Other statuses remove the card and record
			// the update.
			private void handleDeclineResponse(RespondToOfferResponse response, OfferUpdate pair) {
				offer.setStatus(response.getOfferStatus());
				switch (response.getOfferStatus()) {
					case Accepted:
						offer.setStatus(Offer.OfferStatus.Accepted);
						OfferCellHolder holder = (OfferCellHolder) offerCard.getTag();
						bindOfferCard(offer, getLayoutInflater(), holder);
						showMessage(R.string.wp_futureappointment_alert_respondfail_accepted
							, R.string.wp_futureappointment_alert_respondfail_accepted_title
							, false);
						break;
					case Active:
						showMessageResId(R.string.wp_futureappointment_alert_respondfail_tryagain);
						break;
					default:
						offer.setStatus(response.getOfferStatus());
						refreshOffer(offer);
						putResult(ResultType.OfferUpdate, pair);
						break;
				}

				AppSettings.markDataStale(AppSettings.getCurrentUser());
			}

			// Shows the error, clears pending and rebinds the cell when it still exists.
			@Override
			public void onError(MyChartError error) {
				showError(error, false);
				offer.setPending(false);
				if (offerCard != null) {
					bindOfferCard(offer, getLayoutInflater(), (OfferCellHolder) offerCard.getTag());
				}
			}
		});
	}

	/**
	 * Always removes the offer cell. Only a non-Active offer is also cleared through OfferManager.
	 */
	private void refreshOffer(Offer offer) {
		removeOfferCard();
		if (offer.getStatus() != Offer.OfferStatus.Active) {
			OfferManager.clearOffer(offer);
		}
	}

	/**
	 * Sets offerCard to null, so later callbacks that check it skip rebinding a removed cell.
	 */
	private void removeOfferCard() {
		if (offerCard != null) {
			offerRoot.removeView(offerCard);
		}

		offerCard = null;
	}

	/**
	 * Records one result kind and republishes the whole result on each call. A kind already
	 * present has its value replaced at its key's index; a new kind appends its flag, key and
	 * value. The result code is 1 plus the sum of the distinct flags. Example: ConfirmAppt then
	 * Copay gives 1 + 2 + 4 = 7, and recording ConfirmAppt again keeps 7 and only swaps its value.
	 */
	public void putResult(ResultType item, Parcelable p) {
		if (resultFlags == null) {
			resultFlags = new HashSet<>(3);
		}
		if (resultKeyNames == null) {
			resultKeyNames = new ArrayList<>(3);
			resultValues = new ArrayList<>(3);
		}

		if (resultFlags.contains(item.getFlag())) {
			int i = resultKeyNames.indexOf(item.getKey());
			resultValues.set(i, p);
		} else {
			resultFlags.add(item.getFlag());
			resultKeyNames.add(item.getKey());
			resultValues.add(p);
		}

		// Starting at 1 keeps the code at 2 or more, apart from RESULT_CANCELED (0) and RESULT_OK
		// (-1). fromFlags subtracts the 1 again.
		int resultFlag = 1;
		for (int item2 : resultFlags) {
			resultFlag += item2;
		}

		Intent intent = new Intent();
		intent.putExtra(ResultType.RESULT_DATA_KEYS, resultKeyNames);
		intent.putExtra(ResultType.RESULT_DATA_VALUES, resultValues);
		setResult(resultFlag, intent);
	}

	/**
	 * Looks up the value stored under a kind's key in a result intent from this activity. Returns
	 * null when that kind was not recorded. The intent must carry extras.
	 */
	public static Parcelable getResult(ResultType item, Intent intent) {
		Parcelable result = null;
		ArrayList<String> keys = intent.getExtras().getStringArrayList(ResultType.RESULT_DATA_KEYS);
		if (keys != null && keys.size() > 0) {
			int i = keys.indexOf(item.getKey());
			if (i > -1) {
				ArrayList<Parcelable> values = intent.getExtras().getParcelableArrayList(ResultType.RESULT_DATA_VALUES);
				result = values.get(i);
			}
		}
		return result;
	}

	/**
	 * Opens the system calendar editor prefilled with this visit, or shows a message when no app
	 * can handle the intent.
	 */
	private void addToCalendar(Appointment appointment, boolean detailed) {
		Date date = appointment.getDateTime();
		TimeZone timeZone = appointment.getTimeZone();
		boolean hasArrivalTime = hasArrivalTime(appointment);
		// A known time starts at the appointment instant. TBD and surgery visits start at the
		// all-day start for that date in the appointment zone.
		long startTime = hasArrivalTime ? date.getTime() : DateUtil.getAllDayStart(date, timeZone);
		int duration = appointment.canDisplayDuration() ? appointment.getDurationMinutes() : 0;

		String title;
		String description;
		String location = "";
		StringBuilder descriptionBuilder = new StringBuilder();
		//Adding arrival time(s) to the description as needed
		String arrivalText = getArrivalText(appointment);
		if (!StringUtil.isNullOrWhitespace(arrivalText)) {
			descriptionBuilder.append(arrivalText);
		}
		// Detailed events name the visit and provider, adding the patient's name in a proxy
		// session. They include the location (in-person only), the phone and the instructions.
		// Low-detail events get a generic title and a brand line.
		if (detailed) {
			title = AppSettings.isProxySession()
				? getString(R.string.wp_futureappointment_event_title_proxy, appointment.getDisplayTitle(this), appointment.getPrimaryProvider().getName(), AppSettings.getCurrentPatient().getName())
				: getString(R.string.wp_futureappointment_event_title, appointment.getDisplayTitle(this), appointment.getPrimaryProvider().getName());
			if (!appointment.isTelemedicine()) {
				location = appointment.getPrimaryProvider().getDepartment().getDisplayAddress();
			}
			String phoneNumber = appointment.getPrimaryProvider().getDepartment().getPhone();
			if (!StringUtil.isNullOrWhitespace(phoneNumber)) {
				if (descriptionBuilder.length() > 0) {
					descriptionBuilder.append("\n");
				}
				descriptionBuilder.append(getString(R.string.wp_futureappointment_event_description_phone, phoneNumber));
			}
			String patientInstruction = appointment.getPatientInstruction();
			if (!StringUtil.isNullOrWhitespace(patientInstruction)) {
				if (descriptionBuilder.length() > 0) {
					descriptionBuilder.append("\n");
				}
				descriptionBuilder.append(patientInstruction);
			}
		} else {
			title = getString(R.string.wp_futureappointment_event_title_lowdetail);
			if (descriptionBuilder.length() > 0) {
				descriptionBuilder.append("\n");
			}
			descriptionBuilder.append(getString(R.string.wp_futureappointment_event_description_lowdetail, AppSettings.getBrandName()));
		}
		description = descriptionBuilder.toString();

		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
		intent.putExtra(CalendarContract.Events.DTSTART, startTime);
		// All-day events get no end time. Timed events get an end only for a positive duration.
		// Example: 30 minutes gives endTime = startTime + 1,800,000 ms and DURATION "PT30M".
		if (!hasArrivalTime) {
			intent.putExtra(CalendarContract.Events.ALL_DAY, true);
		}
		else if (duration > 0) {
			long endTime = startTime + 1000 /*sec*/ * 60 /*min*/ * duration;
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
			intent.putExtra(CalendarContract.Events.DTEND, endTime);
			intent.putExtra(CalendarContract.Events.DURATION, "PT" + duration + "M");
		}

		if (timeZone != null) {
			intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
		}
		if (!StringUtil.isNullOrWhitespace(location)) {
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		}

		if (ActivityUtil.canHandleIntent(this, intent)) {
			startActivity(intent);
		} else {
			showMessageResId(R.string.wp_futureappointment_alert_nocalendar_message);
		}
	}

	public void logAppointmentDetailsAudit() {
		AuditLogger.logMessage(this, "future appointment details");
	}

	/**
	 * Empties the card containers and hides the barcode card and preparation header, so
	 * populateViews can rebuild without duplicates.
	 */
	private void clearCards() {
		offerRoot.removeAllViews();
		barcodeCard.setVisibility(View.GONE);
		barcodeRoot.removeAllViews();
		timeRoot.removeAllViews();
		providerRoot.removeAllViews();
		preparationRoot.removeAllViews();
		preparationHeader.setVisibility(View.GONE);
	}

	/**
	 * View references of one inflated preparation step, looked up once and reused whenever the
	 * step is rebound.
	 */
	private class PreparationStepHolder {
		private final View rootView;
		private final View actionButton;
		private final ImageView icon;
		private final TextView iconText;
		private final TextView topic;
		private final TextView details;

		private PreparationStepHolder(View root) {
			rootView = root;
			actionButton = root.findViewById(R.id.wp_futureappointmentpreparationstep_actionbutton);
			icon = root.findViewById(R.id.wp_futureappointmentpreparationstep_icon);
			iconText = root.findViewById(R.id.wp_futureappointmentpreparationstep_icontext);
			topic = root.findViewById(R.id.wp_futureappointmentpreparationstep_topic);
			details = root.findViewById(R.id.wp_futureappointmentpreparationstep_details);
		}
	}

}
