/*
 * Collects the parsed results of an appointment list request: appointments, wait list entries and
 * incremental loading trackers, each read from its own child element. The three lists are created
 * once in the constructor and the getters return them directly, so callers see and can change the
 * same lists.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppointmentListResponse implements XmlDeserializable {
    private final ArrayList appointments;
    private final ArrayList waitListEntries;
    private final List nextAppointmentMap;

    public AppointmentListResponse() {
        appointments = new ArrayList<>(0);
        waitListEntries = new ArrayList<>(0);
        nextAppointmentMap = new ArrayList<IncrementalLoadingTracker>();
    }

    @Override
    public void parse(XmlPullParser xpp, String tag) throws IOException, XmlPullParserException {
        int event = xpp.next();
        // Element names are compared after lowercasing with Locale.US, and any other tag is
        // skipped.
        while (XmlUtils.isInsideElement(xpp, event, tag)) {
            if(event == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                // Either element name is accepted. The tag's own local name is passed as the
                // closing tag, so readObject stops at whichever one opened. Repeated appointment
                // or wait list elements accumulate.
                if(name.equals("appointments") || name.equals("appointmentlist")) {
                    ArrayList<Appointment> appointmentList = XmlUtils.readObject(xpp, "Appointment", XmlUtils.getLocalName(xpp), Appointment.class).getItems();
                    appointments.addAll(appointmentList);
                }
                else if(name.equals("waitlistentries")) {
                    ArrayList<WaitListEntry> waitListEntryList = XmlUtils.readObject(xpp, "WaitListEntry", "WaitListEntries", WaitListEntry.class).getItems();
                    waitListEntries.addAll(waitListEntryList);
                }
                else if(name.equals("nextappointmentmap")) {
                    // Unlike the other two lists, this one is cleared first, so only the trackers
                    // from the last nextAppointmentMap element are kept.
                    nextAppointmentMap.clear();
                    ArrayList<IncrementalLoadingTracker> nextAppointmentMapList = XmlUtils.readObject(xpp, "IncrementalLoadingTracker", "nextAppointmentMap", IncrementalLoadingTracker.class).getItems();
                    nextAppointmentMap.addAll(nextAppointmentMapList);
                }
            }

            event = xpp.next();
        }
    }

    public ArrayList getAppointments() {
        return appointments;
    }
    public ArrayList getWaitListEntries() {
        return waitListEntries;
    }
    public List getNextAppointmentMap() {
        return nextAppointmentMap;
    }
}
