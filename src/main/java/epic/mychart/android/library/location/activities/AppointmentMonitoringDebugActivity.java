/*
 * Shows the appointments currently monitored for arrival, one row each through
 * AppointmentMonitoringAdapter, with an empty-state view when there are none.
 */
package epic.mychart.android.library.location.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentMonitoringAdapter;

/**
 * Debug screen listing appointments from AppointmentArrivalMonitoringManager. Content is built in
 * onContentViewReady, so the load hooks stay empty.
 */
public class AppointmentMonitoringDebugActivity extends TitledMyChartActivity {
    private AppointmentMonitoringAdapter adapter;
    private RecyclerView recyclerView;
    private ViewGroup emptyState;

    @Override
    protected void setUpContent(Bundle bundle) {
        //nop
    }

    @Override
    protected void onContentReady() {
        //nop
    }

    @Override
    protected void onContentFailed() {
        //nop
    }

    @Override
    protected boolean handleSession(Object o) {
        return false;
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected void loadContent() {

        // Only the title is set here; the list itself is built in onContentViewReady.
        setTitle("Monitored Appointments");
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        //nop
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_monitoring_debug_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown.
        return false;
    }

    @Override
    protected void onResume() {
        // The list is not reloaded on resume, so it reflects the appointments read when the
        // content view was built.
        super.onResume();
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();

        emptyState = findViewById(R.id.wp_apt_monitoring_activity_emptystate);
        recyclerView = findViewById(R.id.wp_apt_monitoring_activity_recyclerview);
        // Fixed size fits here because the adapter's list is not changed after setup.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The monitored list is read once, here.
        adapter = new AppointmentMonitoringAdapter(AppointmentArrivalMonitoringManager.getMonitoredAppointments(this));
        recyclerView.setAdapter(adapter);
        if(adapter.getItemCount() > 0) {
            // INVISIBLE hides the empty state but keeps its layout space.
            emptyState.setVisibility(View.INVISIBLE);
        } else {
            emptyState.setVisibility(View.VISIBLE);
        }
        // Insets target the content container because this screen has no fragment frame.
        MyChartActivitySystemBarsKt.applySystemBarInsets(this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_content_container));
    }
}
