package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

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

  private CustomAsyncTask task;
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

    task = new CustomAsyncTask(new ResponseCallback<String>() {

      // slotDate is read when the response arrives, not when the request was sent, so the slots go
      // to whichever date is set at that moment.
      public void onResponse(String returnString) {
        //Set the corresponding date's slots to the response.
        ParsedResultList<Slot> slots;
        try {
          slots = ResponseParser.parseList(XmlUtils.createParser(returnString), "Slot", "Slots", Slot.class);
        } catch (XmlPullParserException e) {
          onError(new MyChartError(e));
          return;
        }
        slotDate.resetSlots(slots.getItems());
        call.onReturn(slotDate);

      }

      public void onError(MyChartError callInformation) {
        // Going back to Unknown lets a later loadDateAtPosition request this date again, since it
        // only sends for Unknown dates.
        slotDate.setStatus(SlotDate.SlotStatus.Unknown);
        activity.showErrorResponse(callInformation, false);
      }
    });
    // No dialog here; the activity shows its own loading spinner.
    task.setShowProgress(false);
    task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
    task.post("scheduling/slots", generateXML());
  }

  /** Generates the needed xml string used in the request. */
  private String generateXML() {
    StringBuilder xml = new StringBuilder();

    // StartDate and EndDate are the same date, so each request covers exactly one day.
    xml.append(XmlUtils.openingTag("SlotsRequest", CustomAsyncTask.Namespace.MyChart_2011_Service))
        .append(XmlUtils.buildSimpleElement("ReasonForVisitIndex", Long.toString(reasonIndex)))
        .append(XmlUtils.buildSimpleElement("StartDate", DateUtil.formatDateWithType(null, slotDate.getDate(), DateUtil.DateFormatType.SERVER_DATE)))
        .append(XmlUtils.buildSimpleElement("EndDate", DateUtil.formatDateWithType(null, slotDate.getDate(), DateUtil.DateFormatType.SERVER_DATE)))
        .append(XmlUtils.buildSimpleElement("UseTeams", useTeams ? "true" : "false"))
        .append(XmlUtils.openTag("ProviderDepartments"));

    // Add each provider
    for (String serID : providers.keySet())
    {
      // One provider element per map key, in HashMap order, which is unspecified. A provider with
      // an empty list still gets an empty Departments element.
      xml.append(XmlUtils.openTag("SlotRequestProvider")).append(XmlUtils.buildSimpleElement("ProviderID", serID)).append(XmlUtils.openTag("Departments"));
      for (String depID : providers.get(serID))
      {
        // Departments are sent by ID only; Name is always empty.
        xml.append(XmlUtils.openTag("SlotDepartment"))
            .append(XmlUtils.buildSimpleElement("ID", depID))
            .append(XmlUtils.buildSimpleElement("Name", ""))
            .append(XmlUtils.closingTag("SlotDepartment"));
      }
      xml.append(XmlUtils.closingTag("Departments")).append(XmlUtils.closingTag("SlotRequestProvider"));
    }

    xml.append(XmlUtils.closingTag("ProviderDepartments")).append(XmlUtils.closingTag("SlotsRequest"));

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
