/*
 * Static helpers shared across the app. They check phone numbers, numeric text and ID card
 * numbers, parse JSON without ever returning null, show hint dialogs and hide the keyboard.
 * Reference values and test items from the server are stored in SQLite tables, and reference
 * ranges are also kept in the "ReferenceValue" preferences. Saved Bluetooth addresses live in
 * their own preferences file. Requests are signed with a timestamp and an MD5 value from
 * getSignAndTimes().
 */
package com.fentalia.meikangpatient.utils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.IPConstants;
import com.fentalia.meikangpatient.model.TestInfoModel;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共工具：校验、JSON、对话框、键盘、参考值入库、签名与蓝牙地址保存等。
 */
public class Util {

    /**
     * 性别，下标即上传的 gender 值（GB/T 2261.1：0 未知，1 男，2 女）。
     */
    public static String[] sexArray = {"未知", "男", "女"};

    /**
     * 可绑定的仪器类型；model[i] 是 type[i] 的型号，即该仪器广播的蓝牙名。
     */
    public static String[] type = {"血压计", "体重秤", "心电监护仪", "十二导心电仪", "耳温枪", "尿液分析仪"};
    /**
     * Parallel to type: type[0] has two model names and each other entry has one, so lookups must
     * scan the inner array.
     */
    public static String[][] model = {
            {"BPM-188", "MKXueYaJi001"},
            {"VScale"},
            {"MyMonitor"},
            {"Dual-SPP"},
            {"MKErWenJi001"},
            {"816S_Slave"}};

    /**
     * 各仪器的测量项目名称，按项目编码顺序（见 MeasureDataActivity20160330 的项目列表）。
     */
    public static String[] testDeviceArray_weight = {"体重", "脂肪率", "骨骼重量", "肌肉比例", "水含量", "卡路里", "BMI"};
    public static String[] testDeviceArray_bloodPressure = {"收缩压", "舒张压", "周期脉搏"};
    public static String[] testDeviceArray_ear = {"体温"};
    public static String[] testDeviceArray_bloodSuger = {"空腹血糖", "餐后2小时血糖"};
    /**
     * 尿液 11 项，107001 至 107011。
     */
    public static String[] testProjectArray_NiaoYe = {"白细胞", "亚硝酸盐", "尿胆原", "蛋白质", "pH值", "隐血",
            "尿比重", "酮体", "胆红素", "葡萄糖", "维生素C"};
    /**
     * Refers to the same array as testProjectArray_NiaoYe, so a change through either name shows
     * in both.
     */
    public static String[] testDeviceArray_urine = testProjectArray_NiaoYe;

    private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    private static final String BLUETOOTH_PREFS = "bluetoothDevices";

    /**
     * 解析 JSON 文本；null 或无法解析时返回空对象。
     */
    public static JSONObject strToJson(String str) {
        // Returns a new empty object for null or bad text, so callers can use optX methods without
        // a null check.
        if (str != null) {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * 每项含 "label" 与 "value"；返回第一个值为空（null、"" 或未测量的 "0.0"）的 label，全部有值时返回 "notNull"。
     */
    public static String isNull(List<? extends Map<String, String>> list) {
        for (Map<String, String> item : list) {
            String value = item.get("value");
            // Only the exact text "0.0" counts as unmeasured; "0" or "0.00" count as values. Items
            // are checked in list order and the first empty one wins.
            if (value == null || value.length() == 0 || value.equals("0.0")) {
                return item.get("label");
            }
        }
        return "notNull";
    }

    /**
     * 只有一个确定按钮的提示框。
     */
    public static void showHintDialog(Context context, String title, String msg) {
        // With a null listener, the OK button just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.util_ok, null)
                .show();
    }

    /**
     * 大陆手机号：1 开头的 11 位数字。
     */
    public static boolean isPhoneNumber(String str) {
        // matches() needs the whole string to match, so "13800000000" passes but a 12-digit number
        // or one with spaces fails.
        return str != null && str.matches("1\\d{10}");
    }

    /**
     * 非空且全部为数字。
     */
    public static boolean isNumeric(String str) {
        // No sign or decimal point is allowed, and there is no length limit, so the text may
        // exceed the int range.
        return str != null && str.matches("\\d+");
    }

    public static boolean isInteger(String str) {
        try {
            // Null also throws NumberFormatException here and gives false. "-5" gives true, and a
            // value beyond the int range gives false.
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 按 GB 11643 校验 18 位身份证号：格式、地区码、出生日期与校验码。
     *
     * @return 有效时返回 ""，否则返回错误说明
     */
    public static String IDCardValidate(String idCard) {
        // The checks run in order and the first failure's message is returned, so the format check
        // guarantees 18 characters for the later steps.
        if (idCard == null || !idCard.matches("\\d{17}[0-9Xx]")) {
            return "身份证号码应为18位，前17位为数字，最后一位为数字或X";
        }
        if (!idCard.substring(0, 2).matches("1[1-5]|2[1-3]|3[1-7]|4[1-6]|5[0-4]|6[1-5]|71|8[12]")) {
            return "身份证地区编码错误";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects impossible dates such as month 13 or day 32 instead of rolling
        // them into the next month.
        format.setLenient(false);
        try {
            Date birthday = format.parse(idCard.substring(6, 14));
            // A birth date of today is at midnight, which is not after now, so it passes.
            if (birthday.after(new Date())) {
                return "身份证出生日期不能晚于今天";
            }
        } catch (ParseException e) {
            return "身份证出生日期无效";
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        // The weighted sum mod 11 picks the expected last character from this string: a remainder
        // of 0 expects '1' and 2 expects 'X'. The last character is upper-cased, so a trailing 'x'
        // is accepted.
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(idCard.charAt(17))) {
            return "身份证校验码错误";
        }
        return "";
    }

    /**
     * 收起该 View 所在窗口的软键盘。
     */
    public static void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for this to close
        // the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" if the package cannot be found.
            return "";
        }
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
        // returns null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 将 testReferenceValue/get 的参考值存入表 testreferencevalue，
     * 并写入 SharedPreferences "ReferenceValue"：&lt;testItemCode&gt;Low / High / Unit。
     */
    public static void insertDataToDB(SQLiteDatabase db, JSONArray jsonArray, Context context) throws JSONException {
        String[] columns = {"testItemCode", "testMaxValue", "testMinValue", "testMaxValueGirl", "testMinValueGirl",
                "unit", "maxAge", "minAge", "maxAgeGirl", "minAgeGirl"};
        SharedPreferences.Editor editor = context.getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (String column : columns) {
                // isNull is true both for a JSON null and for a missing key, so either one stores
                // SQL NULL; all other values are stored as strings.
                if (item.isNull(column)) {
                    values.putNull(column);
                } else {
                    values.put(column, item.getString(column));
                }
            }
            db.insert("testreferencevalue", null, values);

            // A record without testItemCode throws JSONException here, after its row has already
            // been inserted.
            String code = item.getString("testItemCode");
            // Only values present in the record are written; keys for missing values keep what
            // they held before. For example, code 101001 gives the keys 101001Low, 101001High and
            // 101001Unit.
            if (!item.isNull("testMinValue")) {
                editor.putString(code + "Low", item.getString("testMinValue"));
            }
            if (!item.isNull("testMaxValue")) {
                editor.putString(code + "High", item.getString("testMaxValue"));
            }
            if (!item.isNull("unit")) {
                editor.putString(code + "Unit", item.getString("unit"));
            }
        }
        // The preference edits are committed once, after the whole array. If a JSONException ends
        // the loop early, rows already inserted stay in the table but none of the preference edits
        // are saved.
        editor.commit();
    }

    public static String getUrl(String path) {
        // Plain concatenation; no separator is added between the base URL and path.
        return IPConstants.BASE_URL + path;
    }

    /**
     * 请求签名：timestamp（yyyyMMddHHmmss）与 sign = md5(timestamp + key)。
     */
    public static Map<String, String> getSignAndTimes() {
        // Local time, 14 digits. A new formatter is made on each call because SimpleDateFormat
        // must not be shared between threads.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", timestamp);
        // The key is appended after the timestamp, and the server must compute the same order.
        map.put("sign", Md5Utils.md5(timestamp + SIGN_KEY));
        return map;
    }

    public static void writeBluetoothDeviceAddress(Context context, String key, String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences(BLUETOOTH_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(key, address);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * @return 保存的蓝牙地址，没有时为 ""
     */
    public static String getBluetoothDevices(Context context, String key) {
        return context.getSharedPreferences(BLUETOOTH_PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * 两个十六进制字节异或，返回两位小写十六进制。
     */
    public static String xor16(String hexA, String hexB) {
        // %02x only sets a minimum width: "0a" and "ff" give "f5", but inputs larger than one byte
        // give more digits, such as "100" giving "100".
        return String.format("%02x", Integer.parseInt(hexA, 16) ^ Integer.parseInt(hexB, 16));
    }

    /**
     * testresult/get 的记录转为 TestInfoModel 列表，顺序不变。
     */
    public static ArrayList<TestInfoModel> getTestInfoModelsList(JSONArray jsonArray) throws JSONException {
        ArrayList<TestInfoModel> list = new ArrayList<TestInfoModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsOb = jsonArray.getJSONObject(i);
            TestInfoModel model = new TestInfoModel();
            // testValue and testTime are required and throw JSONException if absent; the optString
            // fields fall back to "".
            model.setTestValue(jsOb.getString("testValue"));
            model.setTestTimeStr(jsOb.getString("testTime"));
            model.setValueUnit(jsOb.optString("valueUnit"));
            model.setconsultLow(jsOb.optString("consultLow"));
            model.setconsultHigh(jsOb.optString("consultHigh"));
            list.add(model);
        }
        return list;
    }

    /**
     * 获取全部检测项目（getTestProjectItem），存入表 testProjectItem（智能仪的项目由此读取）。
     */
    public static void getTestProjectItem(final SQLiteDatabase db) {
        // The request runs on an IO thread, and the response is handled on the main thread, where
        // the database is written.
        RetrofitUtil.getService().getTestProjectItem(getSignAndTimes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        JSONObject jsonObject = strToJson(jsonStr);
                        // A response without success true leaves the table untouched.
                        if (jsonObject.optBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // The old rows are deleted only after a successful response. The
                            // delete and inserts are not in one transaction, so an exception
                            // partway leaves the table partly filled.
                            db.delete("testProjectItem", null, null);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("testItemName", item.getString("testItemName"));
                                values.put("testItemCode", item.getString("testItemCode"));
                                values.put("testKindCode", item.getString("testKindCode"));
                                db.insert("testProjectItem", null, values);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                    }
                });
    }
}
