package portal.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * The native to-do's calls (CommunityNavigator, JSON), for an account whose organization's site has no to-do. The
 * records are in orgs/{ID}/todo.json, keyed by AccountID: each person's Tasks, as GetTasks answers them (ID, Details,
 * and Instances with their TaskInstant, DueTime, "{{DAYS+n HH:mm}}", and TaskStatus, 1 to do, 2 done, 3 skipped).
 * PutTask keeps an instance's new status there.
 */
final class ToDoCalls {
    private static final String RECORDS = "/todo.json";

    private ToDoCalls() {}

    static void register(PortalStubServer server) {
        // The person's tasks, their dates made absolute.
        server.route("POST _2019/{n}/todo/gettasks", (exchange, orgId, body) -> {
            JsonArray tasks = tasks(server, exchange, orgId);
            if (tasks == null) return;
            JsonObject response = new JsonObject();
            response.add("Tasks", tasks);
            server.sendJson(exchange, 200, response);
        });
        // An instance's status (TaskID, TaskInstant, Status), kept in the person's records; a task or instance they
        // don't have is refused (404).
        server.route("POST _2019/{n}/todo/puttask", (exchange, orgId, body) -> {
            JsonObject records = server.readJson(orgId + RECORDS).getAsJsonObject();
            JsonObject person = ClinicalCalls.person(server, exchange, orgId, records);
            if (person == null) return;
            JsonObject request = PortalStubServer.parseObject(body);
            String taskId = PortalStubServer.string(request, "TaskID");
            String instant = PortalStubServer.string(request, "TaskInstant");
            for (JsonElement task : person.has("Tasks") ? person.getAsJsonArray("Tasks") : new JsonArray()) {
                if (!task.getAsJsonObject().get("ID").getAsString().equals(taskId)) continue;
                for (JsonElement instance : task.getAsJsonObject().getAsJsonArray("Instances")) {
                    if (!instance.getAsJsonObject().get("TaskInstant").getAsString().equals(instant)) continue;
                    instance.getAsJsonObject().getAsJsonObject("TaskStatus").addProperty("Number", request.get("Status").getAsInt());
                    server.writeJson(orgId + RECORDS, records);
                    JsonObject response = new JsonObject();
                    response.addProperty("Success", true);
                    server.sendJson(exchange, 200, response);
                    return;
                }
            }
            PortalStubServer.send(exchange, 404, "text/plain", "No such task: " + taskId + " " + instant);
        });
        // The progress over NumDays days before Date and Date itself: per task type (and OVERALL for all), the
        // instances due in that time (TotalCount) and those done (CompletedCount).
        server.route("POST _2019/{n}/todo/getprogress", (exchange, orgId, body) -> {
            JsonArray tasks = tasks(server, exchange, orgId);
            if (tasks == null) return;
            JsonObject request = PortalStubServer.parseObject(body);
            LocalDate last = LocalDate.parse(PortalStubServer.string(request, "Date"));
            LocalDate first = last.minusDays(request.get("NumDays").getAsInt());
            JsonObject byType = new JsonObject();
            for (JsonElement task : tasks) {
                String type = task.getAsJsonObject().getAsJsonObject("Details").get("type").getAsString();
                for (JsonElement instance : task.getAsJsonObject().getAsJsonArray("Instances")) {
                    LocalDate due = OffsetDateTime.parse(instance.getAsJsonObject().get("DueTime").getAsString()).toLocalDate();
                    if (due.isBefore(first) || due.isAfter(last)) continue;
                    boolean done = instance.getAsJsonObject().getAsJsonObject("TaskStatus").get("Number").getAsInt() == 2;
                    for (String key : List.of(type, "OVERALL")) {
                        if (!byType.has(key)) byType.add(key, progress(key));
                        JsonObject progress = byType.getAsJsonObject(key);
                        progress.addProperty("TotalCount", progress.get("TotalCount").getAsInt() + 1);
                        progress.addProperty("CompletedCount", progress.get("CompletedCount").getAsInt() + (done ? 1 : 0));
                    }
                }
            }
            JsonArray list = new JsonArray();
            byType.entrySet().forEach(e -> list.add(e.getValue()));
            JsonObject response = new JsonObject();
            response.add("Progress", list);
            server.sendJson(exchange, 200, response);
        });
    }

    private static JsonObject progress(String type) {
        JsonObject progress = new JsonObject();
        progress.addProperty("TaskType", type);
        progress.addProperty("TotalCount", 0);
        progress.addProperty("CompletedCount", 0);
        return progress;
    }

    /** The signed-in person's tasks, dates made absolute (ISO 8601, offset +hh:mm); null when no one is signed in. */
    private static JsonArray tasks(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject records = server.readJson(orgId + RECORDS).getAsJsonObject();
        JsonObject person = ClinicalCalls.person(server, exchange, orgId, records);
        if (person == null) return null;
        JsonArray tasks = person.has("Tasks") ? person.getAsJsonArray("Tasks") : new JsonArray();
        return PortalStubServer.parseObject("{\"Tasks\":" + AppointmentCalls.dates(tasks.toString(), "yyyy-MM-dd'T'HH:mm:ssXXX") + "}")
                .getAsJsonArray("Tasks");
    }
}
