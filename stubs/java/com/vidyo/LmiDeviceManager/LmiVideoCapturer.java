/*
 * Stand-in for LmiVideoCapturer of the Vidyo client SDK (vendor code that no registry serves):
 * only the members the app calls. It opens no camera, so there is no capture to resume or pause.
 */
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer
{
    public static void onActivityResume()
    {
    }

    public static void onActivityPause()
    {
    }
}
