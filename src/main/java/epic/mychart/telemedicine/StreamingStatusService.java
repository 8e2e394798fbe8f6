package epic.mychart.telemedicine;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;

/**
 * StreamingStatus service handles sending streaming status messages. 
 * Below API level 11 the status is posted synchronously, otherwise asynchronously.
 */
public class StreamingStatusService extends Service
{
  public final static String EXTRAS_STREAMINGSTATUS = "streamingstatusvalue";
  public final static String EXTRAS_STREAMINGDAT = "streamingstatusdat";
  public final static String EXTRAS_STREAMINGKEY = "streamingstatusvideokey";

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
    // A missing status extra reads as 0.
    final int status = extras.getInt(EXTRAS_STREAMINGSTATUS);
    String dat = extras.getString(EXTRAS_STREAMINGDAT);
    String videovisitkey = extras.getString(EXTRAS_STREAMINGKEY);
        
    WPAsyncTask<String> setStreamingStatusTask = new WPAsyncTask<String>(new WPAsyncListener<String>()
    {

      @Override
      public void onTaskCompleted(String result) 
      {
        // Do nothing
      }
      @Override
      public void onTaskFailed(WPCallInformation info) throws Throwable
      {
        //Do Nothing
      }

    });
    setStreamingStatusTask.setShowDialog(false);
    setStreamingStatusTask.setNamespace(WPAsyncTask.Namespace.MyChart_2013_Service);
    String body = WPTelemedicineUtils.streamingStatusXML(dat, videovisitkey, Integer.toString(status));
    // Below API 11 the post runs synchronously on the calling thread. Later versions post
    // asynchronously.
    if(Build.VERSION.SDK_INT < 11)
    {
      setStreamingStatusTask.postSync("Telemedicine/SetStreamingStatus", body, true);
    }
    else
    {   
      setStreamingStatusTask.post("Telemedicine/SetStreamingStatus", body, true);
    }

    
    // If the service is killed, it is restarted and the last intent is delivered again.
    return START_REDELIVER_INTENT;
  }
}
