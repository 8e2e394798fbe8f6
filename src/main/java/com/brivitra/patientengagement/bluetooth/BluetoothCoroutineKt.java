package com.brivitra.patientengagement.bluetooth;

import kotlinx.coroutines.Job;

public abstract class BluetoothCoroutineKt {

    public static final void cancelScope(Job job) {
        // Cancellation goes through cancelIfActive, which acts only while job.isActive() is true.
        cancelIfActive(job);
    }

    private static final void cancelIfActive(Job job) {
        if (job.isActive()) {
            job.cancel(null);
        }
    }
}
