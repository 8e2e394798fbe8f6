package com.brivitra.patientengagement.bluetooth;

import kotlinx.coroutines.w1;
import kotlinx.coroutines.x;

public abstract class BluetoothCoroutineKt {

    public static final void cancelScope(x job) {
        // Cancellation goes through cancelIfActive, which acts only when job.b() returns true.
        cancelIfActive(job);
    }

    private static final void cancelIfActive(x job) {
        if (job.b()) {
            w1.a.a(job, null, 1, null);
        }
    }
}
