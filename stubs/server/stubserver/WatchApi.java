/*
 * Part of the medical server stand-in (see MedicalServer): the elder's watch service. The watches it
 * knows, with the last position each reported, come from data.json ("watchGps"); which phone each
 * watch is bound to and its family number are kept in memory.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WatchApi {
    /** imei -> the phone it is bound to */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    /** imei -> the family number the watch dials */
    private final Map<String, String> familyNumbers = new ConcurrentHashMap<>();

    WatchApi(MedicalServer server) {
        JsonObject watches = server.data.getAsJsonObject("watchGps");
        // binds the watch to the phone, or, once bound, sets the phone as its family number
        server.route(MedicalServer.WATCH + "setphone", form -> {
            String imei = form.get("imei");
            String phone = form.get("phone");
            if (imei == null || !watches.has(imei)) {
                return MedicalServer.fail("未找到该手表");
            }
            if (phone == null || !phone.matches("1\\d{10}")) {
                return MedicalServer.fail("手机号码格式不正确");
            }
            String owner = owners.putIfAbsent(imei, phone);
            if (owner != null && !owner.equals(phone)) {
                familyNumbers.put(imei, phone);
            }
            return MedicalServer.ok(null);
        });
        server.route(MedicalServer.WATCH + "finddevice", form -> {
            if (!bound(form)) {
                return MedicalServer.fail("手表未绑定该手机号");
            }
            JsonObject reply = MedicalServer.ok(null);
            reply.addProperty("msg", "已通知手表响铃");
            return reply;
        });
        server.route(MedicalServer.WATCH + "getgps", form -> bound(form)
                ? MedicalServer.ok(watches.get(form.get("imei")))
                : MedicalServer.fail("手表未绑定该手机号"));
    }

    private boolean bound(Map<String, String> form) {
        return form.get("imei") != null && String.valueOf(form.get("phone")).equals(owners.get(form.get("imei")));
    }
}
