/*
 * Part of the medical server stand-in (see MedicalServer): areas, hospitals, doctors and doctor signings.
 * Areas, hospitals and doctors come from data.json; signings are kept in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class HospitalApi {
    /** A patient's signing with a family doctor. state: 0 applied, 1 signed, 2 cancelled, 3 refused or ended. */
    public static class Signing {
        public int id;
        public int doctorId;
        public String patientIdCard;
        public String state;
    }

    /** Every signing, in the order applied for. */
    public final List<Signing> signings = new ArrayList<>();

    HospitalApi(final MedicalServer server) {
        // level 0: the provinces; level 1 or 2: the cities or districts under the area with that code
        server.route(MedicalServer.APP + "getLowerAreaList", form -> {
            JsonArray areas = new JsonArray();
            for (JsonElement area : server.data.getAsJsonArray("areas")) {
                JsonObject row = area.getAsJsonObject();
                if (row.get("level").getAsString().equals(form.get("level"))
                        && ("0".equals(form.get("level")) || row.get("parentCode").getAsString().equals(form.get("code")))) {
                    areas.add(row);
                }
            }
            return areas;
        });
        // the hospitals of one district (areaCode), or those whose name holds hospName
        server.route(MedicalServer.APP + "hosp/getHospitalList", form -> {
            String areaCode = form.get("areaCode");
            String name = form.get("hospName");
            JsonArray hospitals = new JsonArray();
            for (JsonElement hospital : server.data.getAsJsonArray("hospitals")) {
                JsonObject row = hospital.getAsJsonObject();
                if (areaCode != null ? row.get("areaCode").getAsString().equals(areaCode)
                        : name != null && !name.isEmpty() && row.get("hospName").getAsString().contains(name)) {
                    hospitals.add(row);
                }
            }
            return hospitals;
        });
        // a hospital's doctors, each with the number of patients signed with them
        server.route(MedicalServer.APP + "getDrByHosp", form -> {
            JsonArray doctors = new JsonArray();
            for (JsonElement doctor : server.data.getAsJsonArray("doctors")) {
                JsonObject row = doctor.getAsJsonObject().deepCopy();
                if (row.get("hospId").getAsString().equals(form.get("hospId"))) {
                    int signed = 0;
                    synchronized (signings) {
                        for (Signing signing : signings) {
                            if (signing.doctorId == row.get("id").getAsInt() && "1".equals(signing.state)) {
                                signed++;
                            }
                        }
                    }
                    row.addProperty("patientNum", String.valueOf(signed));
                    doctors.add(row);
                }
            }
            return MedicalServer.ok(doctors);
        });
        server.route(MedicalServer.APP + "sign/list", form -> MedicalServer.ok(list(server.accounts.byIdCard(form.get("patientIdCard")))));
        // method apply: the patient applies to a doctor (or again on an ended signing, by its id);
        // method cancel: the patient's signing (by id, else the one still open) ends
        server.route(MedicalServer.APP + "sign/apply", form -> {
            String idCard = form.get("patientIdCard");
            if (server.accounts.byIdCard(idCard) == null) {
                return MedicalServer.fail("没有该患者");
            }
            synchronized (signings) {
                Signing open = null;
                Signing byId = null;
                for (Signing signing : signings) {
                    if (signing.patientIdCard.equals(idCard)) {
                        if ("0".equals(signing.state) || "1".equals(signing.state)) {
                            open = signing;
                        }
                        if (String.valueOf(signing.id).equals(form.get("id"))) {
                            byId = signing;
                        }
                    }
                }
                if ("cancel".equals(form.get("method"))) {
                    Signing ended = byId != null ? byId : open;
                    if (ended == null) {
                        return MedicalServer.fail("没有签约记录");
                    }
                    ended.state = "2";
                    return MedicalServer.ok(row(ended));
                }
                if (!"apply".equals(form.get("method"))) {
                    return MedicalServer.fail("未知操作");
                }
                if (open != null) {
                    return MedicalServer.fail("已有签约医生");
                }
                if (byId != null) {
                    byId.state = "0";
                    return MedicalServer.ok(row(byId));
                }
                boolean doctor = false;
                for (JsonElement row : server.data.getAsJsonArray("doctors")) {
                    doctor |= row.getAsJsonObject().get("id").getAsString().equals(form.get("doctorId"));
                }
                if (!doctor) {
                    return MedicalServer.fail("没有这位医生");
                }
                Signing signing = new Signing();
                signing.id = signings.size() + 1;
                signing.doctorId = Integer.parseInt(form.get("doctorId"));
                signing.patientIdCard = idCard;
                signing.state = "0";
                signings.add(signing);
                return MedicalServer.ok(row(signing));
            }
        });
    }

    /** The patient's signings (sign/list), each with the patient's realname; none for an unknown patient. */
    private JsonArray list(AccountApi.Patient patient) {
        JsonArray rows = new JsonArray();
        synchronized (signings) {
            for (Signing signing : signings) {
                if (patient != null && signing.patientIdCard.equals(patient.idCard)) {
                    JsonObject row = row(signing);
                    row.addProperty("realname", patient.realname);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static JsonObject row(Signing signing) {
        JsonObject row = new JsonObject();
        row.addProperty("id", signing.id);
        row.addProperty("doctorId", signing.doctorId);
        row.addProperty("state", signing.state);
        return row;
    }
}
