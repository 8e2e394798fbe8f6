/*
 * Polls with a main-thread Handler: onResume starts a check, and each not-ready reply or error
 * posts the same Runnable again five seconds later. onPause removes the pending post and sets
 * isPaused, so a reply arriving while hidden neither reschedules nor joins. The appointment comes
 * in as a parcelable extra from createIntent.
 */
package epic.mychart.android.library.telemedicine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.utilities.NotificationUtil;

/**
 * The telehealth waiting room: where the patient waits for the provider of a video visit. While it shows, it asks
 * every few seconds whether the provider has joined (TelemedicineUtil.getProviderStatus); once they have, the patient
 * joins the visit and the room closes with RESULT_OK (leaving it first gives RESULT_CANCELED). While the app is in the
 * background a notification leads back here; it is removed when the room shows again or closes.
 */
public class TelehealthWaitingRoomActivity extends TitledMyChartActivity
{
    private static final String EXTRA_APPOINTMENT = "appointment";
    /**
     * The delay after each not-ready reply, so checks run about every five seconds plus the
     * request's own time.
     */
    private static final long STATUS_POLL_MILLIS = 5000;

    private Appointment appointment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel whatever check is pending before
     * another is posted.
     */
    private final Runnable pollStatus = this::checkProviderStatus;
    /**
     * Read by the reply handlers, because a request sent before onPause can answer after it.
     */
    private boolean isPaused;

    public static Intent createIntent(Context context, Appointment appointment)
    {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate. Without the extra the screen finishes at once, and
        // onContentViewReady and onResume guard against the null appointment.
        appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        super.onCreate(savedInstanceState);
        if (appointment == null)
        {
            finish();
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_tele_waiting_room;
    }

    @Override
    protected void onContentViewReady()
    {
        setTitle(getString(R.string.wp_tele_waiting_room_title));
        TextView message = findViewById(R.id.wp_tele_waiting_room_message);
        if (appointment != null && appointment.getPrimaryProvider() != null)
        {
            message.setText(getString(R.string.wp_tele_waiting_room_provider_message, appointment.getPrimaryProvider().getName()));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isPaused = false;
        cancelWaitRoomNotification();
        if (appointment != null)
        {
            // Checks right away on each resume instead of waiting out the delay.
            checkProviderStatus();
        }
    }

    private void checkProviderStatus()
    {
        TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusListener()
        {
            @Override
            public void onError(MyChartError error)
            {
                waitAndCheckAgain();
            }

            @Override
            public void onResponse(GetProviderStatusResponse response)
            {
                // A null parse result counts as not ready and polling continues.
                if (response != null && response.isProviderReady())
                {
                    joinVisit();
                }
                else
                {
                    waitAndCheckAgain();
                }
            }
        });
    }

    private void waitAndCheckAgain()
    {
        // Removing first keeps at most one check pending, even if two replies arrive.
        handler.removeCallbacks(pollStatus);
        if (!isFinishing() && !isPaused)
        {
            handler.postDelayed(pollStatus, STATUS_POLL_MILLIS);
        }
    }

    private void joinVisit()
    {
        // A reply that lands after onPause or finish starts nothing; the next onResume checks
        // again.
        if (isFinishing() || isPaused)
        {
            return;
        }
        // true: asks the patient first when the visit's link opens outside the app.
        TelemedicineUtil.startVideoVisit(appointment, this, true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isPaused = true;
        handler.removeCallbacks(pollStatus);
        // Sent only when the room is hidden without finishing, such as when the app goes to the
        // background; joining or leaving the room sends none.
        if (!isFinishing() && appointment != null)
        {
            NotificationUtil.sendVideoVisitWaitRoomNotification(this, appointment);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A destroy that isn't finishing, such as a rotation, leaves the notification for the next
        // onResume to remove.
        if (isFinishing())
        {
            cancelWaitRoomNotification();
        }
        super.onDestroy();
    }

    private void cancelWaitRoomNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancel(NotificationUtil.VIDEO_CALL_WAITROOM_NOTIFICATION_ID);
        }
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState)
    {
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected boolean handleSession(Object retained)
    {
        return false;
    }

    /**
     * Always true, and the load hooks are empty, because the room's only data comes from the
     * status polling.
     */
    @Override
    protected boolean isDataAvailable()
    {
        return true;
    }

    @Override
    protected boolean hasCachedContent()
    {
        return true;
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
    protected void loadContent()
    {
    }
}
