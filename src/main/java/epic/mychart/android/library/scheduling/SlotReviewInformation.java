/*
 * Holds the server's answer on how to book a chosen slot, filled by parse() from an XML pull
 * parser. parse() walks the child elements of the element named by ender and dispatches each by
 * name. Plain values go through private setters that turn text into booleans, dates or an int.
 * Nested lists and categories are parsed by ResponseParser.parseList, WPCategory.parse and
 * XmlUtils.readStrings. After parse, both list getters return non-null lists, and the public
 * getters expose the fields themselves.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Information returned by the server for determining how to book a slot. */
public class SlotReviewInformation implements XmlDeserializable
{

  //region Members

  private boolean commentsRequired;
  private String copayAmount;
  private Date date;
  private ArrayList<DepartmentInstruction> departmentInstructions;
  private String errorCode;
  private boolean isRemote;
  private int length;
  /**
   * Created up front and filled in place by parse, so getReasonForVisit and getVisitType never
   * return null, even when the element is absent.
   */
  private final WPCategory reasonForVisit = new WPCategory();
  private ArrayList<AppointmentResourceWithDepartmentDetails> resources;
  private String schedulingInstructions;
  private Date time;
  private final WPCategory visitType = new WPCategory();
  private final ArrayList<String> warnings = new ArrayList<String>();

  //endregion Members

  //region Methods

  public void parse(XmlPullParser parser, String ender)
      throws XmlPullParserException, IOException {
    // Steps past the caller's current tag before looping. The loop then runs while
    // XmlUtils.isInsideElement accepts the event for ender.
    int eventType = parser.next();

    while (XmlUtils.isInsideElement(parser, eventType, ender))
    {
      // Only start tags are dispatched. Unrecognised names and all other event types just advance
      // the parser.
      if (eventType == XmlPullParser.START_TAG) {
        String name = XmlUtils.getLocalName(parser);
        if (name.equals("CommentsRequired")) {
          setCommentsRequired(parser.nextText());
        } else if (name.equals("CopayAmount")) {
          setCopayAmount(parser.nextText());
        } else if (name.equals("Date")) {
          setDate(parser.nextText());
        } else if (name.equals("DepartmentInstructions")) {
          // parseList reads DepartmentInstruction items up to the DepartmentInstructions tag. Its
          // list replaces any earlier value.
          departmentInstructions = ResponseParser.parseList(parser, "DepartmentInstruction", "DepartmentInstructions", DepartmentInstruction.class).getItems();
        } else if (name.equals("ErrorCode")) {
          setErrorCode(parser.nextText());
        } else if (name.equals("IsRemote")) {
          setRemote(parser.nextText());
        } else if (name.equals("Length")) {
          setLength(parser.nextText());
        } else if (name.equals("ReasonForVisit")) {
          reasonForVisit.parse(parser, "ReasonForVisit");
        } else if (name.equals("Resources")) {
          resources = ResponseParser.parseList(parser, "AppointmentResourceWithDepartmentDetails", "Resources", AppointmentResourceWithDepartmentDetails.class).getItems();
        } else if (name.equals("SchedulingInstructions")) {
          setSchedulingInstructions(parser.nextText());
        } else if (name.equals("Time")) {
          setTime(parser.nextText());
        } else if (name.equals("VisitType")) {
          visitType.parse(parser, "VisitType");
        } else if (name.equals("Warnings")) {
          // Strings are appended to the final warnings list, so a second Warnings element adds to
          // the first rather than replacing it.
          XmlUtils.readStrings(parser, eventType, warnings, "Warnings");
        }
      }

      eventType = parser.next();
    }

    // A missing list element leaves the field null. Swapping in empty lists lets callers iterate
    // the getters without null checks.
    if(departmentInstructions == null){
      departmentInstructions = new ArrayList<DepartmentInstruction>();
    }
    if(resources == null){
      resources = new ArrayList<AppointmentResourceWithDepartmentDetails>();
    }

  }

  //endregion Methods

  //region Properties

  public boolean isCommentsRequired() {
    return commentsRequired;
  }

  private void setCommentsRequired(String commentsRequired) {
    // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text, or null,
    // gives false.
    this.commentsRequired = Boolean.parseBoolean(commentsRequired);
  }

  public String getCopayAmount() {
    return copayAmount;
  }

  private void setCopayAmount(String copayAmount) {
    this.copayAmount = copayAmount;
  }

  public Date getDate() {
    return date;
  }

  private void setDate(String date) {
    // Date and Time arrive as separate elements and are parsed with different server formats
    // (SERVER_DATE vs SERVER_TIME) into two Date fields.
    this.date = DateUtil.parseDate(date, DateUtil.DateFormatType.SERVER_DATE);
  }

  public ArrayList<DepartmentInstruction> getDepartmentInstructions() {
    return departmentInstructions;
  }

  public String getErrorCode() {
    return errorCode;
  }

  private void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public boolean isRemote() {
    return isRemote;
  }

  private void setRemote(String remote) {
    isRemote = Boolean.parseBoolean(remote);
  }

  public int getLength() {
    return length;
  }

  private void setLength(String length) {
    // Non-numeric text such as "abc", or null, makes parseInt throw. The catch stores 0 instead of
    // failing the whole parse.
    try {
      this.length = Integer.parseInt(length);
    } catch (Exception e) {
      this.length = 0;
    }
  }

  public WPCategory getReasonForVisit() {
    return reasonForVisit;
  }

  public ArrayList<AppointmentResourceWithDepartmentDetails> getResources() {
    return resources;
  }

  public String getSchedulingInstructions() {
    return schedulingInstructions;
  }

  private void setSchedulingInstructions(String schedulingInstructions) {
    this.schedulingInstructions = schedulingInstructions;
  }

  public Date getTime() {
    return time;
  }

  private void setTime(String time) {
    this.time = DateUtil.parseDate(time, DateUtil.DateFormatType.SERVER_TIME);
  }

  public WPCategory getVisitType() {
    return visitType;
  }

  public ArrayList<String> getWarnings() {
    return warnings;
  }

  //endregion Properties
}
