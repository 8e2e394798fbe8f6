/*
 * Builds the call details and XML body of a request for the pharmacies that can fill a set of
 * medications. Callers read the namespace, method name and params from one instance. getParams
 * nests one string element per medication ID inside MedicationIDs, within a root tag built with
 * the same namespace that getNamespace returns.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;

/**
 * The request for the pharmacies that can fill the given medications (medication/preferredpharmacies).
 */
public class PreferredPharmaciesRequest {

    private final ArrayList<String> medicationIds;

    public PreferredPharmaciesRequest(ArrayList<String> medicationIds) {
        this.medicationIds = medicationIds;
    }

    public CustomAsyncTask.Namespace getNamespace() {
        return CustomAsyncTask.Namespace.MyChart_2018_Service;
    }

    public String getMethodName() {
        return "medication/preferredpharmacies";
    }

    /** The request body: the medications' IDs. */
    public String getParams() {
        StringBuilder xml = new StringBuilder(XmlUtils.openingTag("PreferredPharmaciesRequest", getNamespace()));
        xml.append(XmlUtils.openTag("MedicationIDs"));
        // Each ID becomes one string element, in list order, so two IDs give two elements. An
        // empty list leaves MedicationIDs with no children, and a null list throws here.
        for (String id : medicationIds) {
            xml.append(XmlUtils.buildSimpleElement("string", id));
        }
        xml.append(XmlUtils.closingTag("MedicationIDs"));
        xml.append(XmlUtils.closingTag("PreferredPharmaciesRequest"));
        return xml.toString();
    }
}
