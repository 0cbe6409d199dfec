/*
 * Part of the medical server stand-in (see MedicalServer): patient archives (dean/patient/archives/Get and Update), family members, and the app's latest version with its file.
 * Archives are the AccountApi's patients; which members a user added is kept here, in memory.
 */
package stubserver;

import static stubserver.MedicalServer.empty;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveApi {
    /** The patient ids of the members each user (by id) added, in the order added. */
    public final Map<String, List<Long>> families = new ConcurrentHashMap<>();

    ArchiveApi(final MedicalServer server) {
        server.route(MedicalServer.APP + "dean/patient/archives/Get", form -> {
            AccountApi.Patient patient = server.accounts.byIdCard(form.get("idCard"));
            if (patient == null) {
                return MedicalServer.fail("没有该档案");
            }
            JsonObject data = new JsonObject();
            data.addProperty("realname", patient.realname);
            data.addProperty("height", patient.height);
            data.addProperty("idCard", patient.idCard);
            data.addProperty("medicalInsuranceNum", patient.medicalInsuranceNum);
            if (patient.gender != null && patient.gender.matches("\\d+")) {
                data.addProperty("gender", Integer.parseInt(patient.gender));
            }
            return MedicalServer.ok(data);
        });
        // the whole archive (idCard, realname, height, gender) or one field of the archive by patientId
        server.route(MedicalServer.APP + "dean/patient/archives/Update", form -> {
            AccountApi.Patient patient = empty(form.get("patientId")) ? server.accounts.byIdCard(form.get("idCard"))
                    : server.accounts.patients.get(Long.valueOf(form.get("patientId")));
            if (patient == null) {
                return MedicalServer.fail("没有该档案");
            }
            String name = form.containsKey("realname") ? form.get("realname") : form.get("realName");
            if (name != null) {
                patient.realname = name;
            }
            if (form.containsKey("height")) {
                patient.height = form.get("height");
            }
            if (form.containsKey("gender")) {
                patient.gender = form.get("gender");
            }
            if (form.containsKey("patientId") && form.containsKey("idCard")) {
                patient.idCard = form.get("idCard");
            }
            return MedicalServer.ok(null);
        });
        // the user's own patient first, then the members the user added
        server.route(MedicalServer.APP + "getFamilyList", form -> {
            AccountApi.User user = user(server, form.get("userId"));
            if (user == null) {
                return MedicalServer.fail("用户不存在");
            }
            List<AccountApi.Patient> members = new ArrayList<>();
            if (user.patient != null) {
                members.add(user.patient);
            }
            for (long id : families.getOrDefault(user.id, new ArrayList<>())) {
                members.add(server.accounts.patients.get(id));
            }
            JsonArray data = new JsonArray();
            for (AccountApi.Patient patient : members) {
                JsonObject member = new JsonObject();
                member.addProperty("patientId", patient.id);
                member.addProperty("idCard", patient.idCard);
                member.addProperty("realName", patient.realname);
                member.addProperty("relation", patient.relation);
                member.addProperty("height", patient.height);
                member.addProperty("userImage", patient.userImage);
                data.add(member);
            }
            return MedicalServer.ok(data);
        });
        server.route(MedicalServer.APP + "addFamily", form -> {
            AccountApi.User user = user(server, form.get("userId"));
            if (user == null) {
                return MedicalServer.fail("用户不存在");
            }
            if (empty(form.get("idCard")) || empty(form.get("realName"))) {
                return MedicalServer.fail("缺少姓名或身份证号");
            }
            if (server.accounts.byIdCard(form.get("idCard")) != null) {
                return MedicalServer.fail("该身份证号已有档案");
            }
            AccountApi.Patient patient = new AccountApi.Patient();
            patient.id = server.accounts.ids.incrementAndGet();
            patient.idCard = form.get("idCard");
            patient.realname = form.get("realName");
            patient.relation = String.valueOf(form.getOrDefault("relation", ""));
            patient.height = String.valueOf(form.getOrDefault("height", ""));
            server.accounts.patients.put(patient.id, patient);
            families.computeIfAbsent(user.id, id -> new ArrayList<>()).add(patient.id);
            JsonObject data = new JsonObject();
            data.addProperty("patientId", patient.id);
            return MedicalServer.ok(data);
        });
        // the latest version, and its file at an address on this same server
        final JsonObject latest = server.data.getAsJsonObject("appVersion");
        server.route(MedicalServer.APP + "dean/baseOperate/appVersion/Get", form -> {
            JsonObject data = new JsonObject();
            data.addProperty("version", latest.get("version").getAsString());
            data.addProperty("appAddress", server.url() + latest.get("appAddress").getAsString());
            return MedicalServer.ok(data);
        });
        server.route(latest.get("appAddress").getAsString(),
                form -> latest.get("appFile").getAsString().getBytes(StandardCharsets.UTF_8));
    }

    private static AccountApi.User user(MedicalServer server, String id) {
        for (AccountApi.User user : server.accounts.usersByMobile.values()) {
            if (user.id != null && user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }
}
