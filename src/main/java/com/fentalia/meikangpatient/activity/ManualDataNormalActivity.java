/*
 * Lets a patient enter one to three readings of a single test kind by hand and sends each reading
 * to the server as its own record. The launching intent supplies the kind name and code, the item
 * names, codes and units as arrays, and the screen title. onCreate reads these and stamps the
 * current date and time before building the view. Pressing save runs checkEdit to find an empty
 * row, then saveData posts one request per item through the Retrofit service and closes the screen
 * once all of them report success. An AsyncTask version of the same save loop and two date-picker
 * helpers sit alongside.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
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

public class ManualDataNormalActivity extends Activity {
	/**
	 * Captured once in initialData, so every reading saved from this screen carries the moment the
	 * screen opened, not the moment save was pressed.
	 */
	private String date;//时间
	private String time;
	
	private String kindName;
	private String kindCode;
	
	/**
	 * These arrays run in parallel: entry i of each belongs to input row i. Codes and units must
	 * be at least as long as names, and names is expected to hold one to three entries, since the
	 * layout has three rows.
	 */
	private String[] measureNames;
	private String[] measureCodes;
	private String[] measureUnits;
	
	/**
	 * The row views pair up by index: name label n and edit field n show and hold measureNames[n].
	 */
	private TextView tv_type_name_manual,tv_type_manual,tv_name_0_manual,tv_name_1_manual,tv_name_2_manual,tv_time;
	private EditText et_value_0_manual,et_value_1_manual,et_value_2_manual;
	
	private Button bt_save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bluetooth_manual_data);
		initialData();
		initialView();
		
	}
	
	/**
	 * getExtras() returns null when the intent carries no extras, so the launcher must always send
	 * the arrays and kind strings read here.
	 */
	private void initialData(){
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");    
		date=sDateFormat.format(new java.util.Date());
		SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");    
		time=sTimeFormat.format(new java.util.Date());
		
		measureNames = getIntent().getExtras().getStringArray("MeasureNames");
		
		measureCodes = getIntent().getExtras().getStringArray("MeasureCodes");
		
		measureUnits = getIntent().getExtras().getStringArray("MeasureUnits");
		
		kindName = getIntent().getExtras().getString("KindName");
		kindCode = getIntent().getExtras().getString("KindCode");
	}
	
	private void initialView(){
		((TextView)findViewById(R.id.title_tv)).setText(getIntent().getExtras().getString("Title"));
		tv_time = (TextView)findViewById(R.id.tv_time);
		bt_save = (Button)findViewById(R.id.bt_save);
		tv_type_name_manual = (TextView)findViewById(R.id.tv_type_name_manual);
		tv_type_manual = (TextView)findViewById(R.id.tv_type_manual);
		
		tv_name_0_manual= (TextView)findViewById(R.id.tv_name_0_manual);
		tv_name_1_manual= (TextView)findViewById(R.id.tv_name_1_manual);
		tv_name_2_manual= (TextView)findViewById(R.id.tv_name_2_manual);
		
		et_value_0_manual= (EditText)findViewById(R.id.et_value_0_manual);
		et_value_1_manual= (EditText)findViewById(R.id.et_value_1_manual);
		et_value_2_manual= (EditText)findViewById(R.id.et_value_2_manual);
		
		tv_time.setText(date+" "+time);
		// The cases have no breaks and fall through. A length of 3 reveals rows 2 and 1 and labels
		// row 0. A length of 2 reveals row 1 and labels row 0. A length of 1 only labels row 0.
		// Any other length matches no case and leaves every label unset.
		switch(measureNames.length) {  
		case 3:
			et_value_2_manual.setVisibility(View.VISIBLE);
			tv_name_2_manual.setVisibility(View.VISIBLE);
			tv_name_2_manual.setText(measureNames[2]);
		case 2:
			et_value_1_manual.setVisibility(View.VISIBLE);
			tv_name_1_manual.setVisibility(View.VISIBLE);
			tv_name_1_manual.setText(measureNames[1]);
		case 1:
			tv_name_0_manual.setText(measureNames[0]);
		}
		
		((ImageView)findViewById(R.id.title_image_left)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		bt_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.hideInput(ManualDataNormalActivity.this,et_value_0_manual);
				saveData();
			}
		});
	}
	
	/**
	 * Runs only after checkEdit passes. Builds one parameter map per item and fires its request
	 * immediately, so the items are sent independently and nothing waits for the previous
	 * response.
	 */
	private void saveData(){
		String checkResult = checkEdit();
		// checkEdit returns "notNull" when every row passes. Any other return is treated as the
		// label of the empty row and placed in front of the empty-input message below.
		if(checkResult.equals("notNull")){
			try {
				
				// Kept as a one-element array because the anonymous callback can only capture
				// effectively final locals. observeOn delivers every callback on the main thread,
				// so the increments do not race. With two items, the first success makes it 1 and
				// the second makes it 2, which equals the length and closes the screen.
				final int[] saved = {0};
				for(int i=0;i<measureNames.length;i++){
					Map<String , String> params = new HashMap<String , String>();
					params.put("testId", "0");
					params.put("idCard",SystemConst.idCard);
					params.put("testItemCode",measureCodes[i]);
					params.put("testItemName", measureNames[i]);
					params.put("valueUnit", measureUnits[i]);
					params.put("testKindCode",kindCode);
					params.put("testKindName",kindName);
					params.put("testDate", date);
					params.put("testTime", time);
					
					// The loop index picks the edit field with the same index, so an item beyond
					// the third would be sent with no testValue.
					switch (i) {
					case 0:
						params.put("testValue", et_value_0_manual.getText().toString());
						break;
					case 1:
						params.put("testValue", et_value_1_manual.getText().toString());
						break;
					case 2:
						params.put("testValue", et_value_2_manual.getText().toString());
						break;
					}
					
					// Requests run in parallel on the io scheduler; the screen closes once every
					// reading is saved, and a failed one shows its message or the network error.
					RetrofitUtil.getService().testresult_set(params)
							.subscribeOn(Schedulers.io())//回调在子线程
							.observeOn(AndroidSchedulers.mainThread())//最终回调在主线程
							.subscribe(new Consumer<String>() {
								@Override
								public void accept(@NonNull String s) throws Exception {
									try {
										JSONObject jsonObject = Util.strToJson(s);
										if (jsonObject.getBoolean("success")){
											// A rejected or failed item is not counted, so the
											// screen stays open. Pressing save again rebuilds and
											// resends every item, including any already accepted.
											if (++saved[0] == measureNames.length) {
                                                MyToast.show(ManualDataNormalActivity.this,"保存成功",Toast.LENGTH_SHORT);
												finish();
											}
                                        }else {
                                            MyToast.show(ManualDataNormalActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                                        }

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Consumer<Throwable>() {
								@Override
								public void accept(@NonNull Throwable throwable) throws Exception {
									MyToast.show(ManualDataNormalActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT);
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		else{
            MyToast.show(ManualDataNormalActivity.this,checkResult+"输入为空",Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Repeats the save loop inside an AsyncTask and shows a progress dialog while it runs. Unlike
	 * saveData, each success callback closes the screen on its own instead of counting the
	 * successes.
	 */
	private class saveBT extends AsyncTask<Void, Void, String> {

		ProgressDialog progressDialog;
		/**
		 * Set to false only when the request loop throws. In that case onPostExecute skips every
		 * toast and just dismisses the dialog.
		 */
		boolean mConnectSuccessful = true;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ManualDataNormalActivity.this, "Hold on", "saveing");
		}

		@Override
		protected String doInBackground(Void... devices) {
				String data = "";
				
					try {
						
						for(int i=0;i<measureNames.length;i++){
							Map<String , String> params = new HashMap<String , String>();
							params.put("testId", "0");
							params.put("idCard",SystemConst.idCard);
							params.put("testItemCode",measureCodes[i]);
							params.put("testItemName", measureNames[i]);
							params.put("valueUnit", measureUnits[i]);
							params.put("testKindCode",kindCode);
							params.put("testKindName",kindName);
							params.put("testDate", date);
							params.put("testTime", time);
							
							switch (i) {
							case 0:
								params.put("testValue", et_value_0_manual.getText().toString());
								break;
							case 1:
								params.put("testValue", et_value_1_manual.getText().toString());
								break;
							case 2:
								params.put("testValue", et_value_2_manual.getText().toString());
								break;
							}
							
						RetrofitUtil.getService().testresult_set(params)
								.subscribeOn(Schedulers.io())//回调在子线程
								.observeOn(AndroidSchedulers.mainThread())//最终回调在主线程
								.subscribe(new Consumer<String>() {
									@Override
									public void accept(@NonNull String s) throws Exception {
										try {
											JSONObject jsonObject = Util.strToJson(s);
											if (jsonObject.getBoolean("success")){
                                                MyToast.show(ManualDataNormalActivity.this,"保存成功",Toast.LENGTH_SHORT);
												finish();
                                            }else {
                                                MyToast.show(ManualDataNormalActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                                            }

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(@NonNull Throwable throwable) throws Exception {

									}
								});
					}
					} catch (Exception e) {
						e.printStackTrace();
						mConnectSuccessful = false;
					} 
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			if(mConnectSuccessful){
				// A null or empty result is treated as a failed connection. Any other result is
				// parsed as the same success/msg JSON that the Rx callbacks read.
				if(result==null||result.length()==0){
					Toast.makeText(ManualDataNormalActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
				}else {
					JSONObject jsonObject = Util.strToJson(result);
					try {
						if (jsonObject.getBoolean("success")){
                            MyToast.show(ManualDataNormalActivity.this,"保存成功",Toast.LENGTH_SHORT);
							finish();
                        }else {
                            MyToast.show(ManualDataNormalActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				
			// Reached on every branch above, so the dialog opened in onPreExecute is always
			// dismissed.
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	private String checkEdit(){
		ArrayList<HashMap<String,String>> list= new ArrayList<HashMap<String,String>>();// 用来装名称和值
		HashMap <String,String> item;
		// Uses the same fall-through as initialView, so entries are added starting from the last
		// row. With three items the list holds rows 2, 1 and 0 in that order.
		switch(measureNames.length) {  
		case 3:
			item= new HashMap<String , String>();  
			item.put("label",measureNames[2]);
			// An empty field is recorded as "0.0", which the blank check in Util.isNull counts as
			// empty, so saving asks for that row.
			if(et_value_2_manual.getText().toString().length() == 0)
				item.put("value", "0.0");
			else
				item.put("value", et_value_2_manual.getText().toString());
			list.add(item);
		case 2:
			item= new HashMap<String , String>();  
			item.put("label",measureNames[1]);
			if(et_value_1_manual.getText().toString().length() == 0)
				item.put("value", "0.0");
			else
				item.put("value", et_value_1_manual.getText().toString());
			list.add(item);
		case 1:
			item= new HashMap<String , String>();  
			item.put("label",measureNames[0]);
			if(et_value_0_manual.getText().toString().length() == 0)
				item.put("value", "0.0");
			else
				item.put("value", et_value_0_manual.getText().toString());
			list.add(item);
		}
		
		// Util.isNull decides the outcome. saveData compares the returned string with "notNull"
		// and otherwise shows it as the name of the empty row.
		return Util.isNull(list);
	}
	
	/**
	 * Seeds the picker with the date at the start of tv_time. It then writes the chosen day back
	 * in yyyy-MM-dd form only, replacing the date-and-time text set in initialView.
	 */
	public void showMonPicker() {
		String initDate = tv_time.getText().toString();
		Calendar calendar = Calendar.getInstance();
		// SimpleDateFormat.parse(String) does not need to use the whole text, so only the leading
		// yyyy-MM-dd of "date time" is read here.
		calendar.setTime(strToDate("yyyy-MM-dd", initDate));

		new MonPickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view,
					int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is a zero-based month, matching Calendar.MONTH, so no adjustment is
				// needed.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				tv_time.setText(clanderTodatetime(calendar,
						"yyyy-MM-dd"));
			}
		}, calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	/**
	 * When parsing fails, the stack trace is printed and the current date and time are returned.
	 * Callers always get a Date back.
	 */
	public static Date strToDate(String style, String date) {
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		Date str_date = new Date();
		try {
			str_date = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str_date;
	}
	
	/**
	 * Creates a new formatter on each call and formats the calendar's current time with the given
	 * pattern.
	 */
	public static String clanderTodatetime(Calendar calendar, String style) {
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		return formatter.format(calendar.getTime());
	}
}
