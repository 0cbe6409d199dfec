/*
 * Part of the medical server stand-in (see MedicalServer): readings (testresult/*), the devices'
 * Bluetooth names, test kinds and items, and reference values. Readings are kept in memory;
 * the directory data comes from data.json.
 */
package stubserver;

import static stubserver.MedicalServer.empty;
import static stubserver.MedicalServer.parse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReadingApi {
    /** Every reading stored with testresult/set, in the order received; each keeps the fields it was sent with. */
    public final List<Map<String, String>> readings = new ArrayList<>();

    ReadingApi(final MedicalServer server) {
        server.route(MedicalServer.APP + "testresult/set", form -> {
            if (empty(form.get("idCard")) || empty(form.get("testItemCode")) || empty(form.get("testValue"))) {
                return MedicalServer.fail("缺少身份证号、项目或数值");
            }
            synchronized (readings) {
                readings.add(form);
            }
            return MedicalServer.ok(null);
        });
        // one item's readings for a person between two days (both whole days), newest first
        server.route(MedicalServer.APP + "testresult/get", form -> MedicalServer.ok(find(form.get("idCard"),
                Arrays.asList(form.get("testItemCode")), form.get("testTimeFrom"), form.get("testTimeTo"), true)));
        // the readings of the chosen family member (patientId) or else of the ID card, both days whole, oldest first
        server.route(MedicalServer.APP + "testresult/getListByDay", form -> {
            AccountApi.Patient member = empty(form.get("patientId")) ? null
                    : server.accounts.patients.get(Long.valueOf(parse(form.get("patientId"), -1)));
            JsonArray rows = find(member != null ? member.idCard : form.get("IDCard"), Arrays.asList(String.valueOf(form.get("TestItemCode")).split(",")),
                    form.get("TimeFrom"), form.get("TimeTo"), false);
            int start = parse(form.get("iDisplayStart"), 0);
            int length = parse(form.get("iDisplayLength"), 100);
            JsonArray page = new JsonArray();
            for (int i = start; i < rows.size() && i < start + length; i++) {
                page.add(rows.get(i));
            }
            return MedicalServer.ok(page);
        });
        server.route(MedicalServer.APP + "getBluetoothPackage", form -> MedicalServer.ok(server.data.get("bluetoothPackage")));
        server.route(MedicalServer.APP + "testReferenceValue/get", form -> MedicalServer.ok(server.data.get("referenceValues")));
        server.route(MedicalServer.APP + "getAllTestProjectKind", form -> {
            List<String> wanted = Arrays.asList(String.valueOf(form.get("testKindCode")).split(","));
            JsonArray kinds = new JsonArray();
            for (JsonElement kind : server.data.getAsJsonArray("testKinds")) {
                if (wanted.contains(kind.getAsJsonObject().get("testKindCode").getAsString())) {
                    kinds.add(kind);
                }
            }
            return MedicalServer.ok(kinds);
        });
        server.route(MedicalServer.APP + "getTestProjectItem", form -> {
            JsonArray items = new JsonArray();
            for (JsonElement kind : server.data.getAsJsonArray("testKinds")) {
                items.addAll(kind.getAsJsonObject().getAsJsonArray("items"));
            }
            return MedicalServer.ok(items);
        });
    }

    /** The readings of those items for that ID card from one day to another, both whole days. */
    private JsonArray find(String idCard, List<String> items, String from, String to, boolean newestFirst) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (readings) {
            for (Map<String, String> reading : readings) {
                String day = reading.get("testDate");
                if (String.valueOf(idCard).equals(reading.get("idCard")) && items.contains(reading.get("testItemCode"))
                        && (empty(from) || day.compareTo(from) >= 0) && (empty(to) || day.compareTo(to.substring(0, Math.min(10, to.length()))) <= 0)) {
                    found.add(row(reading));
                }
            }
        }
        found.sort((a, b) -> a.get("testTime").getAsString().compareTo(b.get("testTime").getAsString()) * (newestFirst ? -1 : 1));
        JsonArray rows = new JsonArray();
        found.forEach(rows::add);
        return rows;
    }

    /** A stored reading as the lists read it, with the item's English name and its reference range. */
    private JsonObject row(Map<String, String> reading) {
        JsonObject row = new JsonObject();
        for (Map.Entry<String, String> field : reading.entrySet()) {
            row.addProperty(field.getKey(), field.getValue());
        }
        row.addProperty("testTime", reading.get("testDate") + " " + reading.get("testTime"));
        row.addProperty("testItemNameEn", "");
        for (JsonElement kind : MedicalServer.running().data.getAsJsonArray("testKinds")) {
            for (JsonElement item : kind.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("testItemCode").getAsString().equals(reading.get("testItemCode"))) {
                    row.addProperty("testItemNameEn", item.getAsJsonObject().get("testItemNameEn").getAsString());
                }
            }
        }
        row.addProperty("consultLow", "null");
        row.addProperty("consultHigh", "null");
        for (JsonElement value : MedicalServer.running().data.getAsJsonArray("referenceValues")) {
            JsonObject range = value.getAsJsonObject();
            if (range.get("testItemCode").getAsString().equals(reading.get("testItemCode"))) {
                row.addProperty("consultLow", range.get("testMinValue").getAsString());
                row.addProperty("consultHigh", range.get("testMaxValue").getAsString());
            }
        }
        return row;
    }
}
