package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Lets components reach the hosting application's health summary.
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    Fragment createHealthSummaryFragment(Context context);
}
