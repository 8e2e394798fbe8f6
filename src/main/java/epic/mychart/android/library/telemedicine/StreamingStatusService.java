/*
 * Background service that sends one streaming-status update to the server per start request and
 * stops itself once that request answers. onStartCommand reads the status, video visit key, org ID
 * and related values from the intent extras, builds the request body with TelemedicineUtil and
 * posts it without a progress indicator; the success and error callbacks both end the run the same
 * way.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;

/**
 * StreamingStatus service handles sending streaming status messages. 
 */
public class StreamingStatusService extends Service
{
  public final static String EXTRAS_STREAMINGSTATUS = "streamingstatusvalue";
  public final static String EXTRAS_STREAMINGDAT = "streamingstatusdat";
  public final static String EXTRAS_STREAMINGKEY = "streamingstatusvideokey";
  public final static String EXTRAS_STREAMINGISEXTERNAL = "streamingstatusisexternal";
  public final static String EXTRAS_STREAMINGORGID = "streamingstatusorgid";

  @Override
  public IBinder onBind(Intent intent)
  {
    // We don't provide binding, so return null
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) 
  {
    super.onStartCommand(intent, flags, startId);
    
    Bundle extras = intent.getExtras();
    // Keys absent from the bundle come back as 0 for the status, false for isExternal and null for
    // the strings, and are passed on as they are.
    final int status = extras.getInt(EXTRAS_STREAMINGSTATUS);
    String dat = extras.getString(EXTRAS_STREAMINGDAT);
    String videovisitkey = extras.getString(EXTRAS_STREAMINGKEY);
    boolean isExternal = extras.getBoolean(EXTRAS_STREAMINGISEXTERNAL);
    String orgId = extras.getString(EXTRAS_STREAMINGORGID);
        
    CustomAsyncTask setStreamingStatusTask = new CustomAsyncTask(new ResponseCallback<String>()
    {

      @Override
      public void onResponse(String result) 
      {
        // stopSelf with this start's id stops the service only if no later start request has
        // arrived, so an update still running for a newer intent is not cut off.
        StreamingStatusService.this.stopSelf(startId);
      }
      @Override
      public void onError(MyChartError error)
      {
        StreamingStatusService.this.stopSelf(startId);
      }

    });
    setStreamingStatusTask.setShowProgress(false);
    setStreamingStatusTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
    String body = TelemedicineUtil.buildStreamingStatusRequest(dat, videovisitkey, Integer.toString(status), this, isExternal, orgId);
    setStreamingStatusTask.post("Telemedicine/SetStreamingStatus", body);

    
    // If the service is killed, it is restarted and the last intent is delivered again.
    return START_REDELIVER_INTENT;
  }
}
