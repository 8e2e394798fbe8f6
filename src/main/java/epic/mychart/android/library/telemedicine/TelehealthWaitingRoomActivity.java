package epic.mychart.android.library.telemedicine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.NotificationUtil;

/**
 * The telehealth waiting room: where the patient waits for the provider of a video visit. While
 * the app is in the background a notification leads back here; it is removed when the room shows
 * again or closes.
 */
public class TelehealthWaitingRoomActivity extends TitledMyChartActivity
{
    private static final String EXTRA_APPOINTMENT = "appointment";

    private Appointment appointment;

    public static Intent createIntent(Context context, Appointment appointment)
    {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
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
    protected void onContentReady2()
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
        cancelWaitRoomNotification();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (!isFinishing() && appointment != null)
        {
            NotificationUtil.sendVideoVisitWaitRoomNotification(this, appointment);
        }
    }

    @Override
    protected void onDestroy()
    {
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
