/*
 * Part of the medical server stand-in (see MedicalServer): instrument bindings (patientSN/*), per ID card.
 * A serial is bound to one patient at a time; bindings are kept in memory.
 */
package stubserver;

import static stubserver.MedicalServer.empty;
import static stubserver.MedicalServer.parse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class InstrumentApi {
    /** Every binding in the order made: idCard, type, model, sn. */
    private final List<Map<String, String>> bindings = new ArrayList<>();

    InstrumentApi(MedicalServer server) {
        server.route(MedicalServer.APP + "patientSN/list", form -> {
            int start = parse(form.get("iDisplayStart"), 0);
            int length = parse(form.get("iDisplayLength"), 10);
            JsonArray rows = new JsonArray();
            synchronized (bindings) {
                List<Map<String, String>> own = new ArrayList<>();
                for (Map<String, String> binding : bindings) {
                    if (binding.get("idCard").equals(form.get("idCard"))) {
                        own.add(binding);
                    }
                }
                for (int i = start; i < own.size() && i < start + length; i++) {
                    JsonObject row = new JsonObject();
                    for (String key : new String[]{"type", "model", "sn"}) {
                        row.addProperty(key, own.get(i).get(key));
                    }
                    rows.add(row);
                }
            }
            return MedicalServer.ok(rows);
        });
        server.route(MedicalServer.APP + "patientSN/binding", form -> {
            synchronized (bindings) {
                String refused = refuse(form, null);
                if (refused != null) {
                    return MedicalServer.fail(refused);
                }
                bindings.add(form);
            }
            return MedicalServer.ok(null);
        });
        server.route(MedicalServer.APP + "patientSN/relieve", form -> {
            synchronized (bindings) {
                Map<String, String> binding = find(form.get("idCard"), form.get("sn"));
                if (binding == null) {
                    return MedicalServer.fail("未找到该仪器");
                }
                bindings.remove(binding);
            }
            return MedicalServer.ok(null);
        });
        server.route(MedicalServer.APP + "patientSN/updateBinding", form -> {
            synchronized (bindings) {
                Map<String, String> binding = find(form.get("idCard"), form.get("oldSn"));
                if (binding == null) {
                    return MedicalServer.fail("未找到该仪器");
                }
                String refused = refuse(form, binding);
                if (refused != null) {
                    return MedicalServer.fail(refused);
                }
                binding.put("sn", form.get("sn"));
                binding.put("type", form.get("type"));
                binding.put("model", form.get("model"));
            }
            return MedicalServer.ok(null);
        });
    }

    /** Why a binding of form's serial cannot be made (other than by {@code own}), or null. */
    private String refuse(Map<String, String> form, Map<String, String> own) {
        if (empty(form.get("idCard")) || empty(form.get("type")) || empty(form.get("model")) || empty(form.get("sn"))) {
            return "请填写仪器的类型、型号和编码";
        }
        for (Map<String, String> binding : bindings) {
            if (binding != own && binding.get("sn").equals(form.get("sn"))) {
                return "该仪器已被绑定";
            }
        }
        return null;
    }

    private Map<String, String> find(String idCard, String sn) {
        for (Map<String, String> binding : bindings) {
            if (binding.get("idCard").equals(idCard) && binding.get("sn").equals(sn)) {
                return binding;
            }
        }
        return null;
    }
}
