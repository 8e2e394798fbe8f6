/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the InfectionControl calls of the COVID status page, answered from orgs/{ID}/covid.json.
 */
package portal.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * The records are in orgs/{ID}/covid.json, keyed by AccountID: the person's COVID status as the app reads it
 * (Status), the vaccines outside organizations hold (OutsideVaccines) and the immunization registry holds
 * (RegistryVaccines), and the health cards' QR contents (HealthCards: Vaccination, TestResult). A sync, a registry
 * query and a reconciliation change the kept status. Barcodes asked for (ShouldGenerateBarcodes) are the cards' QR codes as
 * PNG images (base64), made with zxing.
 */
final class InfectionControlCalls {
    private static final String RECORDS = "/covid.json";
    private static final String DOCUMENTS = "/documents.json";
    private static final String PDF_ID = "COVIDSTATUSPDF";

    private InfectionControlCalls() {}

    /** A call's answer for the person's record (records is the whole file, written back by a call that changes it). */
    interface Answer {
        JsonElement answer(String orgId, JsonObject records, JsonObject person, JsonObject request, String personId) throws IOException;
    }

    static void register(PortalStubServer server) {
        route(server, "POST _2020/{n}/infectioncontrol/getcovidstatus", (orgId, records, person, request, id) -> {
            countDoses(person.getAsJsonObject("Status"));
            return person.get("Status");
        });
        // The status as a one-page PDF, kept among the person's documents (Document/getDocument opens it).
        route(server, "POST _2021/{n}/infectioncontrol/getcovidpdf", (orgId, records, person, request, id) -> {
            JsonObject status = person.getAsJsonObject("Status");
            String text = "COVID-19 status of " + PortalStubServer.string(status, "PatientDisplayName") + ": "
                    + PortalStubServer.string(status, "VaccineStatus") + ", " + status.get("VaccineDosesAdministered").getAsInt() + " doses";
            JsonObject docs = server.readJson(orgId + DOCUMENTS).getAsJsonObject();
            if (!docs.has(id)) docs.add(id, new JsonObject());
            JsonObject doc = new JsonObject();
            doc.addProperty("FileExtension", "pdf");
            doc.addProperty("Label", "COVID-19 Status");
            doc.addProperty("Data", Base64.getEncoder().encodeToString(BillingSettingsCalls.pdf(text)));
            docs.getAsJsonObject(id).add(PDF_ID, doc);
            server.writeJson(orgId + DOCUMENTS, docs);
            JsonObject info = new JsonObject();
            info.addProperty("Status", "DocumentGenerated");
            info.addProperty("DocumentID", PDF_ID);
            JsonObject response = new JsonObject();
            response.add("PdfInfo", info);
            return response;
        });
        // The health cards asked for (an organization given for the vaccinations and/or the test result), as QR images
        // when the request asks the organization to generate the barcodes.
        route(server, "POST _2021/{n}/infectioncontrol/getcovidbarcode", (orgId, records, person, request, id) -> {
            JsonArray cards = healthCards(person, request);
            if (request.has("ShouldGenerateBarcodes") && request.get("ShouldGenerateBarcodes").getAsBoolean()) {
                JsonArray images = new JsonArray();
                for (JsonElement card : cards) images.add(qrPng(card.getAsString()));
                cards = images;
            }
            JsonObject response = new JsonObject();
            response.add("Barcodes", cards);
            return response;
        });
        route(server, "POST _2021/{n}/infectioncontrol/getcovidwalletexport", (orgId, records, person, request, id) -> {
            JsonArray cards = healthCards(person, request);
            JsonObject response = new JsonObject();
            if (cards.size() > 0) {
                StringBuilder url = new StringBuilder("https://wallet.example.org/add?cards=");
                for (JsonElement card : cards) url.append(card.getAsString().replace("shc:/", "")).append(',');
                response.addProperty("WalletUrl", url.substring(0, url.length() - 1));
            }
            return response;
        });
        // The registry's vaccines join the record (they are the registry's, so kept as reconciled).
        route(server, "POST _2021/{n}/infectioncontrol/queryimmunizationregistry", (orgId, records, person, request, id) -> {
            JsonObject status = person.getAsJsonObject("Status");
            addVaccines(status, person.has("RegistryVaccines") ? person.getAsJsonArray("RegistryVaccines") : new JsonArray(), true);
            person.remove("RegistryVaccines");
            status.getAsJsonObject("QueryInfo").addProperty("CanQueryRegistry", false);
            server.writeJson(orgId + RECORDS, records);
            return withStatus(status);
        });
        // The outside organizations' vaccines join the record, to be reconciled before they count.
        route(server, "POST _2022/{n}/infectioncontrol/queryandsyncexternalcovidvaccines", (orgId, records, person, request, id) -> {
            JsonObject status = person.getAsJsonObject("Status");
            addVaccines(status, person.has("OutsideVaccines") ? person.getAsJsonArray("OutsideVaccines") : new JsonArray(), false);
            person.remove("OutsideVaccines");
            status.getAsJsonObject("QueryAndSyncInfo").addProperty("CanSync", false);
            server.writeJson(orgId + RECORDS, records);
            return withStatus(status);
        });
        // The vaccine named by the reconciled vaccine's URI is kept in the record and counts as a dose.
        route(server, "POST _2021/{n}/infectioncontrol/reconcilecovidvaccination", (orgId, records, person, request, id) -> {
            JsonObject status = person.getAsJsonObject("Status");
            String uri = request.has("ReconciledVaccine") ? PortalStubServer.string(request.getAsJsonObject("ReconciledVaccine"), "URI") : null;
            boolean found = false;
            for (JsonElement v : status.getAsJsonArray("AdministeredVaccines")) {
                JsonObject vaccine = v.getAsJsonObject();
                if (uri != null && uri.equals(PortalStubServer.string(vaccine, "URI")) && vaccine.get("CanBeReconciled").getAsBoolean()) {
                    vaccine.addProperty("IsReconciled", true);
                    vaccine.addProperty("CanBeReconciled", false);
                    vaccine.addProperty("HasJustBeenAdded", false);
                    found = true;
                }
            }
            countDoses(status);
            server.writeJson(orgId + RECORDS, records);
            JsonObject response = new JsonObject();
            response.addProperty("Success", found);
            if (request.has("ReloadCovidStatus") && request.get("ReloadCovidStatus").getAsBoolean()) response.add("CovidStatus", status);
            return response;
        });
    }

    /** The QR contents of the health cards asked for: the vaccinations' when their organization is given, the test result's likewise. */
    private static JsonArray healthCards(JsonObject person, JsonObject request) {
        JsonObject cards = person.has("HealthCards") ? person.getAsJsonObject("HealthCards") : new JsonObject();
        JsonArray barcodes = new JsonArray();
        if (PortalStubServer.string(request, "VaccineOrganizationID") != null && cards.has("Vaccination")) barcodes.add(cards.get("Vaccination"));
        if (PortalStubServer.string(request, "TestResultsOrganizationID") != null && cards.has("TestResult")) barcodes.add(cards.get("TestResult"));
        return barcodes;
    }

    /** The text's QR code (black modules on white, with its quiet zone) as a base64 PNG. */
    private static String qrPng(String text) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static void addVaccines(JsonObject status, JsonArray vaccines, boolean reconciled) {
        for (JsonElement v : vaccines) {
            JsonObject vaccine = v.getAsJsonObject().deepCopy();
            vaccine.addProperty("IsReconciled", reconciled);
            vaccine.addProperty("CanBeReconciled", !reconciled);
            vaccine.addProperty("HasJustBeenAdded", true);
            status.getAsJsonArray("AdministeredVaccines").add(vaccine);
        }
        if (!reconciled && vaccines.size() > 0) status.addProperty("CanReconcileDirectly", true);
        countDoses(status);
    }

    /**
     * The doses are the reconciled vaccines, numbered by date (the record keeps them in that order; one not yet added
     * carries the number it takes once added); enough of them make the patient fully vaccinated, and until then the
     * next dose is due VaccineDoseIntervalDays after the latest one.
     */
    private static void countDoses(JsonObject status) {
        java.util.List<JsonElement> vaccines = new java.util.ArrayList<>(status.getAsJsonArray("AdministeredVaccines").asList());
        vaccines.sort(java.util.Comparator.comparing(v -> java.time.LocalDate.parse(PortalStubServer.string(v.getAsJsonObject(), "AdministrationDate"))));
        JsonArray sorted = new JsonArray();
        vaccines.forEach(sorted::add);
        status.add("AdministeredVaccines", sorted);
        int doses = 0;
        String last = null;
        for (JsonElement v : sorted) {
            if (v.getAsJsonObject().get("IsReconciled").getAsBoolean()) {
                v.getAsJsonObject().addProperty("DoseNumber", ++doses);
                last = PortalStubServer.string(v.getAsJsonObject(), "AdministrationDate");
            } else {
                v.getAsJsonObject().addProperty("DoseNumber", doses + 1);
            }
        }
        status.addProperty("VaccineDosesAdministered", doses);
        boolean complete = doses >= status.get("VaccineDosesRequired").getAsInt();
        status.addProperty("VaccineStatus", doses == 0 ? "NotVaccinated" : complete ? "FullyVaccinated" : "PartiallyVaccinated");
        status.remove("NextVaccineDueDate");
        if (doses > 0 && !complete && status.has("VaccineDoseIntervalDays")) {
            status.addProperty("NextVaccineDueDate", java.time.LocalDate.parse(last).plusDays(status.get("VaccineDoseIntervalDays").getAsInt()).toString());
        }
    }

    private static JsonObject withStatus(JsonObject status) {
        JsonObject response = new JsonObject();
        response.add("CovidStatus", status);
        return response;
    }

    private static void route(PortalStubServer server, String key, Answer answer) {
        server.route(key, (exchange, orgId, body) -> {
            String id = server.personId(exchange, orgId);
            if (id == null) return;
            JsonObject records = server.readJson(orgId + RECORDS).getAsJsonObject();
            if (!records.has(id)) {
                PortalStubServer.send(exchange, 404, "text/plain", "No COVID record");
                return;
            }
            JsonObject request = PortalStubServer.parseObject(body);
            server.sendJson(exchange, 200, answer.answer(orgId, records, records.getAsJsonObject(id), request == null ? new JsonObject() : request, id));
        });
    }
}
