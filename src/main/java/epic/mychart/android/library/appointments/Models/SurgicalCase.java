/*
 * Reads a surgical case from XML in one pass. parse walks the children until endTag and matches
 * each name ignoring case. It reads the two lists through XmlUtils.readObject and the other fields
 * through nextText. A case's timing comes as an exact startTime or as a part of the day, which is
 * given both as server text (timeText) and as a numeric code mapped to SurgeryTimeOfDayEnum.
 * Getters return the fields as they are, including the live lists.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A surgical case of an appointment: its procedures and the instructions for the patient.
 */
public class SurgicalCase implements XmlDeserializable {

    /**
     * The part of the day a surgery is planned for, when no exact time is given.
     */
    public enum SurgeryTimeOfDayEnum {
        /**
         * These numbers are the codes carried by the SurgeryTimeOfDayEnum element, and
         * valueOf(int) maps them back to constants.
         */
        NONE(0),
        OVERNIGHT(1),
        MORNING(2),
        AFTERNOON(3),
        EVENING(4);

        private final int value;

        SurgeryTimeOfDayEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants one by one. Any code with no match, such as 7 or -1, returns NONE
         * instead of throwing. It sits beside the generated valueOf(String), which still looks
         * constants up by name.
         */
        public static SurgeryTimeOfDayEnum valueOf(int value) {
            for (SurgeryTimeOfDayEnum timeOfDay : values()) {
                if (timeOfDay.value == value) {
                    return timeOfDay;
                }
            }
            return NONE;
        }
    }

    /**
     * The lists are final and never null. A repeated Procedures or Questionnaires element appends
     * to them rather than replacing them.
     */
    private final List<SurgicalProcedure> procedures = new ArrayList<>();
    private String patientInstructions;
    private String htmlPatientInstructions;
    private final List<Questionnaire> questionnaires = new ArrayList<>();
    private String csn;
    private Date date;
    private String startTime;
    /**
     * timeText and timeOfDay start as "" and NONE, so callers never get null for them. The other
     * strings and date stay null if their tags are missing.
     */
    private String timeText = "";
    private SurgeryTimeOfDayEnum timeOfDay = SurgeryTimeOfDayEnum.NONE;

    public List<SurgicalProcedure> getProcedures() {
        return procedures;
    }

    public String getPatientInstructions() {
        return patientInstructions;
    }

    public String getHtmlPatientInstructions() {
        return htmlPatientInstructions;
    }

    public List<Questionnaire> getQuestionnaires() {
        return questionnaires;
    }

    public String getCsn() {
        return csn;
    }

    public Date getDate() {
        return date;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeText() {
        return timeText;
    }

    public SurgeryTimeOfDayEnum getTimeOfDay() {
        return timeOfDay;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                if (name.equalsIgnoreCase("Procedures")) {
                    procedures.addAll(XmlUtils.readObject(parser, "Procedure", "Procedures", SurgicalProcedure.class).getItems());
                } else if (name.equalsIgnoreCase("PatientInstructions")) {
                    patientInstructions = parser.nextText();
                } else if (name.equalsIgnoreCase("HtmlPatientInstructions")) {
                    htmlPatientInstructions = parser.nextText();
                } else if (name.equalsIgnoreCase("Questionnaires")) {
                    questionnaires.addAll(XmlUtils.readObject(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                } else if (name.equalsIgnoreCase("Csn")) {
                    csn = parser.nextText();
                } else if (name.equalsIgnoreCase("Date")) {
                    // Date and StartTime are stored separately, and the start time is kept as raw
                    // server text.
                    date = DateUtil.parseServerDate(parser.nextText());
                } else if (name.equalsIgnoreCase("StartTime")) {
                    startTime = parser.nextText();
                } else if (name.equalsIgnoreCase("SurgeryTimeOfDay")) {
                    // SurgeryTimeOfDay holds display text, while the similar-looking
                    // SurgeryTimeOfDayEnum below holds the code.
                    timeText = parser.nextText();
                } else if (name.equalsIgnoreCase("SurgeryTimeOfDayEnum")) {
                    try {
                        // For example, "2" gives MORNING and "9" gives NONE through valueOf. Text
                        // that is not an integer, such as "x" or " 2" with a space, throws
                        // NumberFormatException, which is caught below.
                        timeOfDay = SurgeryTimeOfDayEnum.valueOf(Integer.valueOf(parser.nextText()).intValue());
                    } catch (NumberFormatException e) {
                        timeOfDay = SurgeryTimeOfDayEnum.NONE;
                    }
                }
            }
            eventType = parser.next();
        }
    }
}
