/*
 * Records one manually typed measurement for a test item the user picks, and uploads it to the
 * server. The launching intent supplies parallel arrays of item names, codes and units plus kind
 * and title strings; the field sugerType holds the picked index into those arrays. onCreate must
 * run initialData before initialView, because the view code reads the arrays and the captured date
 * and time. Saving goes through checkEdit and then one RxJava request, whose JSON reply decides
 * between a message and closing the screen. An AsyncTask form of the same upload and a date-picker
 * helper pair are kept alongside.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.inter.DialogSelectCallBack;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.DialogUtil;
import com.fentalia.meikangpatient.utils.MonPickerDialog;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualDataRadioActivity extends Activity {

    private TextView tv_time;
    private Button bt_save;
    /**
     * Index into measureNames, measureCodes and measureUnits. It starts at the first item and
     * changes only through the type dialog.
     */
    private int sugerType = 0;
    private String kindName, kindCode;

    /**
     * Both are captured once in initialData and sent unchanged by saveData, so the upload carries
     * the moment the screen opened, not the moment Save is pressed.
     */
    private String date, time;

    private String[] explainNames;
    private String[] measureNames;
    private String[] measureCodes;
    private String[] measureUnits;

    private TextView tv_type_name_manual, tv_type_manual, tv_name_0_manual, tv_name_1_manual, tv_name_2_manual;
    private EditText et_value_0_manual, et_value_1_manual, et_value_2_manual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: initialView dereferences explainNames, measureNames, date and time,
        // which stay null until initialData has run.
        setContentView(R.layout.layout_bluetooth_manual_data);
        initialData();
        initialView();
    }

    private void initialData() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date uses the "yyyy-MM-dd" pattern and the time the "HH:mm:ss" pattern, each in the
        // device's default locale and time zone.
        date = sDateFormat.format(new java.util.Date());

        SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");
        time = sTimeFormat.format(new java.util.Date());

        // The intent must carry extras, because getExtras() returns null when there are none.
        // explainNames needs at least two entries and measureNames at least one, since initialView
        // reads those positions directly.
        explainNames = getIntent().getExtras().getStringArray("ExplainNames");
        measureNames = getIntent().getExtras().getStringArray("MeasureNames");
        // Codes and units are read at the same index as the names, so each of these arrays must be
        // at least as long as measureNames.
        measureCodes = getIntent().getExtras().getStringArray("MeasureCodes");
        measureUnits = getIntent().getExtras().getStringArray("MeasureUnits");
        kindName = getIntent().getExtras().getString("KindName");
        kindCode = getIntent().getExtras().getString("KindCode");

    }

    private void initialView() {
        ((TextView) findViewById(R.id.title_tv)).setText(getIntent().getExtras().getString("Title"));
        tv_time = (TextView) findViewById(R.id.tv_time);
        bt_save = (Button) findViewById(R.id.bt_save);
        tv_type_name_manual = (TextView) findViewById(R.id.tv_type_name_manual);
        tv_type_manual = (TextView) findViewById(R.id.tv_type_manual);
        tv_type_name_manual.setVisibility(View.VISIBLE);
        tv_type_manual.setVisibility(View.VISIBLE);
        tv_name_0_manual = (TextView) findViewById(R.id.tv_name_0_manual);
        tv_name_1_manual = (TextView) findViewById(R.id.tv_name_1_manual);
        tv_name_2_manual = (TextView) findViewById(R.id.tv_name_2_manual);
        et_value_0_manual = (EditText) findViewById(R.id.et_value_0_manual);
        et_value_1_manual = (EditText) findViewById(R.id.et_value_1_manual);
        et_value_2_manual = (EditText) findViewById(R.id.et_value_2_manual);

        // The label joins both captured values with a space, which showMonPicker later parses
        // back.
        tv_time.setText(date + " " + time);

        tv_type_name_manual.setText(explainNames[0]);
        tv_name_0_manual.setText(explainNames[1]);
        // Shows the default item at index 0 until the user picks another.
        tv_type_manual.setText(measureNames[sugerType]);

        findViewById(R.id.title_image_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is dismissed before the request starts, so the result toast is not
                // hidden behind it.
                Util.hideInput(ManualDataRadioActivity.this, et_value_0_manual);
                saveData();
            }
        });

        tv_type_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the current sugerType preselected and reports the chosen
                // position through select.
                DialogUtil.dialogListSelect(ManualDataRadioActivity.this, measureNames, sugerType, "血糖类型", new DialogSelectCallBack() {
                    @Override
                    public void select(int flag) {
                        refreshUIAboutMeasureType(flag);
                    }
                });

            }
        });
    }

    private void refreshUIAboutMeasureType(int flag) {
        // The index is stored before the label is updated, so the next save and the next dialog
        // both use the new choice.
        sugerType = flag;
        tv_type_manual.setText(measureNames[flag]);
    }



    private void saveData() {
        String checkResult = checkEdit();
        // Any value other than the literal "notNull" counts as a failure. The returned text is
        // used as the field name in the toast, and nothing is sent.
        if (!checkResult.equals("notNull")) {
            MyToast.show(this, checkResult + "输入为空", Toast.LENGTH_SHORT);
            return;
        } else {
            Map<String,String> params = new HashMap<>();
            // "0" is sent as the record id together with the patient idCard held in SystemConst.
            // The item fields all come from the same sugerType position, so name, code and unit
            // always match.
            params.put("testId", "0");
            params.put("idCard", SystemConst.idCard);
            params.put("valueUnit", measureUnits[sugerType]);
            params.put("testItemCode", measureCodes[sugerType]);
            params.put("testItemName", measureNames[sugerType]);
            params.put("testKindCode",kindCode);
            params.put("testKindName",kindName);
            params.put("testDate",date);
            params.put("testTime",time);
            params.put("testValue",et_value_0_manual.getText().toString());
            RetrofitUtil.getService().testresult_set(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(@NonNull String result) throws Exception {
                            // An empty body is reported with the same network message as a
                            // transport error.
                            if (result == null || result.length() == 0) {
                                Toast.makeText(ManualDataRadioActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                            } else {
                                JSONObject jsonObject = Util.strToJson(result);
                                try {
                                    // Only a true "success" closes the screen; otherwise the
                                    // server's "msg" is shown and the user can edit and retry. A
                                    // reply missing these keys throws JSONException, which is only
                                    // logged, so the user sees nothing.
                                    if (jsonObject.getBoolean("success")) {
                                        MyToast.show(ManualDataRadioActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                        finish();
                                    } else {
                                        MyToast.show(ManualDataRadioActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // Any failure of the request itself, such as a timeout or an HTTP
                            // error, ends here with the generic network message.
                            Toast.makeText(ManualDataRadioActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Sends the same parameters as saveData, but under a progress dialog, and handles the reply in
     * onPostExecute.
     */
    private class saveBT extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        /**
         * Set to false only when building or subscribing the request throws inside doInBackground.
         */
        boolean mConnectSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ManualDataRadioActivity.this, "Hold on", "saveing");
        }

        @Override
        protected String doInBackground(Void... devices) {
            //上传测量数据
            final String[] data = {""};

            try {
                Map<String,String> params = new HashMap<>();
                params.put("testId", "0");
                params.put("idCard", SystemConst.idCard);
                params.put("valueUnit", measureUnits[sugerType]);
                params.put("testItemCode", measureCodes[sugerType]);
                params.put("testItemName", measureNames[sugerType]);
                params.put("testKindCode",kindCode);
                params.put("testKindName",kindName);
                params.put("testDate",date);
                params.put("testTime",time);
                params.put("testValue",et_value_0_manual.getText().toString());
                // subscribe returns as soon as the request is scheduled, so the consumer writes
                // data[0] later, on the main thread.
                RetrofitUtil.getService().testresult_set(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String dataStr) throws Exception {
                        data[0] = dataStr;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                mConnectSuccessful = false;
            }
            return data[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // When a failure was recorded, no message is shown and only the dialog is closed.
            if (mConnectSuccessful) {

                if (result == null || result.length() == 0) {
                    Toast.makeText(ManualDataRadioActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                } else {

                    JSONObject jsonObject = Util.strToJson(result);

                    try {
                        if (jsonObject.getBoolean("success")) {
                            MyToast.show(ManualDataRadioActivity.this, "保存成功", Toast.LENGTH_SHORT);
                            finish();
                        } else {
                            MyToast.show(ManualDataRadioActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after either branch, so the progress dialog opened in onPreExecute is closed
            // even when the reply is empty or rejected.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * The list holds one entry: the current type label as "label" and the typed value as "value".
     * Its result is whatever Util.isNull returns, which saveData compares with "notNull".
     */
    private String checkEdit() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> map;
        map = new HashMap<>();
        map.put("label", tv_type_manual.getText().toString());
        if (et_value_0_manual.getText().toString().length() == 0) {
            // An empty field is replaced with "0.0", so the value handed to Util.isNull is never
            // empty.
            map.put("value", "0.0");
        } else {
            map.put("value", et_value_0_manual.getText().toString());
        }
        list.add(map);
        return Util.isNull(list);
    }

    public void showMonPicker() {
        Calendar calendar = Calendar.getInstance();
        // tv_time holds "date time". parse reads only the leading "yyyy-MM-dd" part and ignores
        // the trailing time, so the picker opens on the shown day.
        calendar.setTime(strToDate("yyyy-MM-dd", tv_time.getText().toString()));
        MonPickerDialog monPickerDialog = new MonPickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The Calendar fields are set one by one. Note that monthOfYear is zero-based, the
                // same as Calendar.MONTH, so it needs no offset.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String datetime = clanderTodatetime(calendar, "yyyy-MM-dd");

                // The label is replaced by the date alone and the time part is dropped. The date
                // field that saveData sends is not changed here.
                tv_time.setText(datetime);

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        monPickerDialog.show();
    }

    public static Date strToDate(String style, String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        Date parsedDate;
        try {
            // parse accepts a prefix match. For example, with pattern "yyyy-MM-dd", the text
            // "2020-05-06 10:11:12" yields midnight of that day.
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable text, such as "abc", falls back to the current date and time instead of
            // throwing.
            parsedDate = new Date();
        }
        return parsedDate;
    }

    public static String clanderTodatetime(Calendar calendar, String style) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        // Formats with a new SimpleDateFormat on each call, so the method holds no shared
        // formatter state between callers.
        return formatter.format(calendar.getTime());
    }

}
