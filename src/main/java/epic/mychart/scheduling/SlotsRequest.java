package epic.mychart.scheduling;

import epic.mychart.customactivities.MyChartActivity;
import epic.mychart.custominterfaces.TaskReturnedCall;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPXML;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a request (async task) for slots
 * and the call to notify the parent of data when it returns.
 */
public class SlotsRequest {

  //region Constructors

  public SlotsRequest(long reasonIndex, SlotDate date, boolean useTeams, HashMap<String, ArrayList<String>> providers) {

    // The date may be null here; the activity passes null. It must be set before sendRequest,
    // because generateXML reads slotDate.getDate().
    this.reasonIndex = reasonIndex;
    this.useTeams = useTeams;
    this.providers = providers;
    this.slotDate = date;
  }

  //endregion Constructors

  //region Members

  private WPAsyncTask<String> task;
  private final long reasonIndex;
  private final boolean useTeams;
  private final HashMap<String, ArrayList<String>> providers;
  private SlotDate slotDate;

  //endregion Members

  //region Properties

  public void setSlotDate(SlotDate slotDate){
    this.slotDate = slotDate;
  }

  public SlotDate getSlotDate(){
    return slotDate;
  }

  //endregion Properties

  //region Methods

  /**
   * Sends an async request to the server for slots using the information set in
   * the constructor call and return the information into the response
   * @param activity The parent activity who initiated the task.
   * @param call The call to parse the response from the task.
   */
  public void sendRequest(final MyChartActivity activity, final TaskReturnedCall call) {

    task = new WPAsyncTask<String>(new WPAsyncListener<String>() {

      // slotDate is read when the response arrives, not when the request was sent, so the slots go
      // to whichever date is set at that moment.
      public void onTaskCompleted(String returnString) throws XmlPullParserException {
        //Set the corresponding date's slots to the response.
        WPList<Slot> slots = WPXML.parseList(WPXML.getParser(returnString), "Slot", "Slots", Slot.class);
        slotDate.resetSlots(slots.getObjectList());
        call.onReturn(slotDate);

      }

      public void onTaskFailed(WPCallInformation callInformation) {
        // Going back to Unknown lets a later loadDateAtPosition request this date again, since it
        // only sends for Unknown dates.
        slotDate.setStatus(SlotDate.SlotStatus.Unknown);
        activity.handleFailedTask(callInformation, false);
      }
    });
    // No dialog here; the activity shows its own loading spinner.
    task.setShowDialog(false);
    task.setNamespace(WPAsyncTask.Namespace.MyChart_2011_Service);
    task.post("scheduling/slots", generateXML(), true);
  }

  /** Generates the needed xml string used in the request. */
  private String generateXML() {
    StringBuilder xml = new StringBuilder();

    // StartDate and EndDate are the same date, so each request covers exactly one day.
    xml.append(WPXML.writeRoot("SlotsRequest", WPAsyncTask.Namespace.MyChart_2011_Service))
        .append(WPXML.writeTag("ReasonForVisitIndex", Long.toString(reasonIndex)))
        .append(WPXML.writeTag("StartDate", WPDate.DateToString(null, slotDate.getDate(), WPDate.DateFormatType.SERVER_DATE)))
        .append(WPXML.writeTag("EndDate", WPDate.DateToString(null, slotDate.getDate(), WPDate.DateFormatType.SERVER_DATE)))
        .append(WPXML.writeTag("UseTeams", useTeams ? "true" : "false"))
        .append(WPXML.writeParent("ProviderDepartments"));

    // Add each provider
    for (String serID : providers.keySet())
    {
      // One provider element per map key, in HashMap order, which is unspecified. A provider with
      // an empty list still gets an empty Departments element.
      xml.append(WPXML.writeParent("SlotRequestProvider")).append(WPXML.writeTag("ProviderID", serID)).append(WPXML.writeParent("Departments"));
      for (String depID : providers.get(serID))
      {
        // Departments are sent by ID only; Name is always empty.
        xml.append(WPXML.writeParent("SlotDepartment"))
            .append(WPXML.writeTag("ID", depID))
            .append(WPXML.writeTag("Name", ""))
            .append(WPXML.closeParent("SlotDepartment"));
      }
      xml.append(WPXML.closeParent("Departments")).append(WPXML.closeParent("SlotRequestProvider"));
    }

    xml.append(WPXML.closeParent("ProviderDepartments")).append(WPXML.closeParent("SlotsRequest"));

    return xml.toString();
  }

  /** Cancels the current request if needed and resets the status of its date. */
  public void cancelRequest() {
    // The date goes back to Unknown only when cancel reports success. A request that had already
    // finished keeps the status it set.
    if (task != null && task.cancel(false)) {
      if (slotDate != null) {
        slotDate.setStatus(SlotDate.SlotStatus.Unknown);
      }
    }
  }//endregion Methods
}
