/*
 * Runs a Bluetooth LE screen that finds a measuring device, sends it command frames and shows a
 * two-state result read from its reply. On resume it registers a GATT broadcast receiver,
 * reconnects through the bound service, and, if not yet connected, fetches a device-name list from
 * the server, caches it in the "bluetoothlist" preferences and starts an automatic scan. When
 * services are discovered, displayGattServices keeps the fff1 characteristic for notifications and
 * the fff2 one for writes, and SendData writes each frame one second after it is posted on
 * mHandler_msphere. Replies pile up in receiveString and receiveCount until the running count
 * lands on a fixed total. onClick resets that state before each request.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.BluetoothlistItem;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.service.BluetoothLeService2;
import com.fentalia.meikangpatient.utils.HexUtility;
import com.fentalia.meikangpatient.utils.Md5Utils;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SampleGattAttributes;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.DialogInstructionsBluetooth;
import com.fentalia.meikangpatient.widget.DialogMeasuringBluetooth;
import com.fentalia.meikangpatient.widget.RoundImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsphereActivity extends BaseBluetooth4Activity implements View.OnClickListener
{
	private TextView title,tv_msphere_value,tv_saveOrget_bluetooth,tv_fob ;
	private ImageView title_img_left;
	/**
	 * Holds the fff1 characteristic, on which displayGattServices turns on notifications.
	 */
	private BluetoothGattCharacteristic myCharacteristic_2AF0;
	/**
	 * Holds the fff2 characteristic used for every write. It stays null until services are
	 * discovered, and SendData refuses to send while it is null.
	 */
	private BluetoothGattCharacteristic myCharacteristic_2AF1;
	private Button bt_time;
	/**
	 * Collects the ASCII_DATA text of every data broadcast. It is cleared together with
	 * receiveCount before each request, so one reply is never mixed with the last.
	 */
	private StringBuilder receiveString = new StringBuilder();
	/**
	 * Set once, when the activity is constructed, from SystemConst.patientId.
	 */
	long selectedFMID = SystemConst.patientId;
	private final int GetblueList = 1;
	private Handler myHandlerbluelist = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what){
			case GetblueList:
				String obj = (String) msg.obj;
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		automaticScanDevice();
		initSelectedFamilyMember();
	}

	private void automaticScanDevice(){
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null)
		{
			// If the service is already bound, this reconnects to the last device address before
			// any scan is started.
			mBluetoothLeService.connect(mDeviceAddress);
		}
		openBluetooth();
		// The server lookup and the scan happen only while no device is connected. A connected
		// device skips the loading dialog entirely.
		if(mConnected == false)
		{
			showLoadingDialog("正在搜索仪器...");
			Map<String, String> params = new HashMap<String, String>();
			Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
			ca.setTime(new Date());
			ca.add(Calendar.DATE, 0);
			Date startdate = ca.getTime();
			Calendar ca1 = Calendar.getInstance();
			ca1.setTime(new Date());
			ca1.add(Calendar.DATE, 1);
			Date currentDate = ca1.getTime();
			// Gives a 14-digit local time string. The same string goes into both "timestamp" and
			// the MD5 "sign", so the two always agree.
			final SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			String starttime = sf.format(startdate);
			params.put("packageId", "1");
			params.put("timestamp", starttime);
			// The sign is the MD5 of the timestamp followed by a fixed suffix.
			String signmd5 = Md5Utils.md5(starttime + "SIGN_SALT_PLACEHOLDER");
			params.put("sign", signmd5);
			RetrofitUtil.getService().getBluetoothPackage(params)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						@Override
						public void accept(@NonNull String jsonStr) throws Exception {
							// An empty or null body shows the network toast and stops before any
							// JSON parsing.
							if (jsonStr==null||jsonStr.length()==0){
								MyToast.show(MsphereActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT);
								return;
							}
							JSONObject jsonObject = Util.strToJson(jsonStr);
							try {
								// On success a non-empty "data" array goes to explainData.
								// Otherwise the server's "msg" is shown. A JSONException is
								// printed and swallowed.
								if (jsonObject.getBoolean("success")){
									JSONArray jsonArray = jsonObject.getJSONArray("data");
									SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
									if (jsonArray.length()>0){
										explainData(jsonArray);
									}

								}else {
									MyToast.show(MsphereActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(@NonNull Throwable throwable) throws Exception {
							closeLoadingDialog();
							MyToast.show(MsphereActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT);
						}
					});
		}
	}
	/**
	 * Turns each array entry into a BluetoothlistItem. An entry missing one of the three fields
	 * throws inside the try and is left out. Only the first item's version is compared with the
	 * stored one (default "0"). When they differ, the new version is saved and all names are
	 * rewritten. In every case the scan then starts.
	 */
	private void explainData(JSONArray jsonArray){
		ArrayList<BluetoothlistItem> childTemp = new ArrayList<BluetoothlistItem>();
		for (int j = 0; j < jsonArray.length(); j++) {
			JSONObject jsOb = (JSONObject)jsonArray.opt(j);
			try {
				BluetoothlistItem item=new BluetoothlistItem();
				item.setdeviceId(jsOb.getString("deviceId"));
				item.setbluetoothname(jsOb.getString("bluetoothName"));
				item.setversioncode(jsOb.getString("versionCode"));
				childTemp.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
		if(!sharedPreferences.getString("versioncode","0").equals(childTemp.get(0).getversioncode())){//表示蓝牙有更新，重新插入表
			SharedPreferences.Editor editor =  sharedPreferences.edit();
			editor.putString("versioncode",childTemp.get(0).getversioncode());
			editor.commit();
			insertbluetooth(childTemp);
		}
		isAutomatic = true ;
		// The name stored under key "1007" becomes the scan target. It is empty if that key was
		// never written.
		bluetoothname = sharedPreferences.getString("1007","");
		scanLeDevice(true);
	}

	/**
	 * Stores each item's Bluetooth name under its own deviceId key, for ids 1001 to 1007 only.
	 * Other ids are ignored. A later duplicate id overwrites the earlier one, because each write
	 * is committed at once.
	 */
	private void insertbluetooth(ArrayList<BluetoothlistItem> childTemp)
	{
		for(int i=0;i<childTemp.size();i++) {
			if (childTemp.get(i).getdeviceId().equals("1001")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1001", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1002")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1002", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1003")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1003", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1004")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1004", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1005")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1005", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1006")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1006", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1007")) {
				SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1007", childTemp.get(i).getbluetoothname());
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onPause(){
        super.onPause();
        scanLeDevice(false);
        unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        // A command still waiting its second would write through the service released below.
        mHandler_msphere.removeCallbacksAndMessages(null);
        // Unbinds only while the bound flag is set. The disconnect branch of the receiver clears
        // the flag after it unbinds itself, so the service is never unbound twice.
        if(isConnection_Service)
        {
        	unbindService(mServiceConnection);
        }
        mBluetoothLeService = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_bluetooth_msphere);
		initData();
		initview();
	}
	
	private void initData(){
		// The saved address is compared with each newly connected address, and it is rewritten
		// only when the two differ.
		sucessAddess = Util.getBluetoothDevices(this, "mspherAddress");
		searchDeviceNameList.clear();
		// The scan name filter holds this single name.
		searchDeviceNameList.add("816S_Slave");
		
		
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            this.finish();
        }
		if (mBluetoothAdapter == null)
		{
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            this.finish();
        }else{
        	// Sets the measurement names and codes, the kind name and code, and an empty dialog
        	// callback on fields this class does not declare.
        	measureNames = Util.testProjectArray_NiaoYe;
        	measureCodes = new String[]{"107001"};
        	kindName = "尿液";
        	kindCode = "107";
        	controlCallBack = new DialogMeasuringBluetooth.DialogControlCallBack(){
        		@Override
        		public void control(int type){
        		}
        	};
        }
	}
	
	private void initview(){
		title = (TextView)findViewById(R.id.title_tv);
		// The title comes from the launching intent's "titleName" extra.
		title.setText(getIntent().getStringExtra("titleName"));
		title_img_left = (ImageView)findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		tv_fob = (TextView)findViewById(R.id.tv_fob);
		title_image_bluetooth_right = (ImageView)findViewById(R.id.title_image_right);
		title_image_bluetooth_right.setVisibility(View.VISIBLE);
		title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
		title_image_bluetooth_right.setOnClickListener(this);
		
		ll_previous_bottom = (LinearLayout)findViewById(R.id.ll_previous_bottom);
		ll_next_bottom = (LinearLayout)findViewById(R.id.ll_next_bottom);
		iv_head_bottom = (RoundImageView)findViewById(R.id.iv_head_bottom);
		tv_name_bottom = (TextView)findViewById(R.id.tv_name_bottom);
		ll_previous_bottom.setOnClickListener(this);
		ll_next_bottom.setOnClickListener(this);
		
		tv_msphere_value = (TextView)findViewById(R.id.tv_msphere_value);
		tv_msphere_value.setOnClickListener(this);

		tv_saveOrget_bluetooth = (TextView)findViewById(R.id.tv_saveOrget_bluetooth);
		tv_saveOrget_bluetooth.setOnClickListener(this);
		bt_time  = (Button)findViewById(R.id.bt_time);
		bt_time.setOnClickListener(this);
		int[] imgIdArray = new int[]{R.mipmap.operation_pressure_0,
				R.mipmap.operation_pressure_1,R.mipmap.operation_pressure_2,
				R.mipmap.operation_pressure_3,R.mipmap.operation_pressure_4,
				R.mipmap.operation_pressure_5,R.mipmap.operation_pressure_6};
		// The instruction dialog cycles through these seven images. The receiver changes its image
		// when a device connects while it is showing.
		dialogInstructions = new DialogInstructionsBluetooth(this, imgIdArray,connectStatusCallBack);
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // On connect, it records the state, updates the dialog image, saves a changed address,
            // sets mConnected and posts message 3 to myHandler.
            if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action))
            {
            	SystemConst.btConnectState = BluetoothProfile.STATE_CONNECTED;
            	if(dialogInstructions.isShowing()){
            		dialogInstructions.refreshIV(R.mipmap.instructions_connect_3);
				}
            	if(!sucessAddess.equals(mDeviceAddress)){
    				Util.writeBluetoothDeviceAddress(MsphereActivity.this,"mspherAddress", mDeviceAddress);
            	}
                mConnected = true;
				Message msg = Message.obtain();
				msg.what = 3;
				myHandler.sendMessage(msg);
            } 
            else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED.equals(action))
            {
            	// On disconnect, it unbinds the service if it is bound, marks the device as
            	// disconnected, restarts the scan and posts message 4.
            	if(isConnection_Service)
            	{
            		isConnection_Service = false;
    				unbindService(mServiceConnection);
            	}
                mConnected = false;
                scanLeDevice(true);
                
				Message msg = Message.obtain();
				msg.what = 4;
				myHandler.sendMessage(msg);
                
            }  
            else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED.equals(action))
            {
            	// The characteristics must be captured before SendData runs, since SendData checks
            	// myCharacteristic_2AF1 at once and only shows a toast if it is null.
            	displayGattServices(mBluetoothLeService.getSupportedGattServices());
            	SendData("7E 02 80 04 00 02 00 06 03 18 10 89 7E");
            	
            }  
            else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action))
            {
            	// RECEIVE_COUNT arrives as a string and is parsed here. A missing or non-numeric
            	// value throws NumberFormatException.
            	int count = Integer.parseInt(intent.getStringExtra(BluetoothLeService2.RECEIVE_COUNT));
            	if(count > 0)
            	{
            		receiveString.append(intent.getStringExtra(BluetoothLeService2.ASCII_DATA));
            	}
            	receiveCount += count;
				// The checks test equality, so the result is parsed only when the running total
				// lands exactly on 45. A total of exactly 14 only closes the loading dialog. A
				// total that steps past either value triggers neither.
				if(receiveCount == 45){
					dataTmpTextViewUpdate(receiveString.toString());
				}else if (receiveCount == 14){
					closeLoadingDialog();
				}
            }
        }
    };
	Handler mHandler_msphere = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};
	private void dataTmpTextViewUpdate(String data)
	{
		// Spaces are removed first, so the fixed offsets below count characters of the continuous
		// string. A string shorter than 86 characters makes substring throw.
		String newdate=data.replace(" ","");

		// Takes the eight characters at offsets 78 to 85. A match with the fixed value shows "阳性";
		// any other value shows "阴性".
		String	notificationData=newdate.substring(78,86);
		if (notificationData.equals("D1F4D0D4")) {
			tv_fob.setText("阳性");
		} else{
		tv_fob.setText("阴性");
		}

		closeLoadingDialog();
	}
	

	
	private void SendData(final String value)
	{
		// With no write characteristic, only a toast is shown and the frame is dropped.
		if(myCharacteristic_2AF1 == null){
			MyToast.show(this,"蓝牙服务未取到",Toast.LENGTH_LONG);
		}
		else{
			//如果要连续发送，发送必须要有间隔
			mHandler_msphere.postDelayed(new Runnable()
			{
				@Override
				public void run(){
					// Frames shorter than 59 characters are decoded to bytes and written directly.
					// For example, "7E 33 80 00 00 0d 00 be 7E" is 26 characters long. The time
					// frame is 84 characters plus the checksum, so it takes the string path in
					// writeCharacteristicmsphere.
					if(value.length()<59){
						byte [] dataTmp = HexUtility.hex2StrDecode(value);
						// A null decode result means the hex text could not be converted, and
						// nothing is written.
						if(dataTmp != null)
						{
							myCharacteristic_2AF1.setValue(dataTmp);
							mBluetoothLeService.writeCharacteristic(myCharacteristic_2AF1);
						}
						else
						{
							Toast toast = Toast.makeText(MsphereActivity.this, "Error input, please input again!!\n", Toast.LENGTH_SHORT);
							toast.show();
						}

					}else {
						mBluetoothLeService.writeCharacteristicmsphere(myCharacteristic_2AF1, value);
					}
				}
			}, 1000);
		}
	}
	
	private void displayGattServices(List<BluetoothGattService> gattServices)
	{
        if (gattServices == null)
			return;
        // Reused for each UUID. Characters 4 to 7 of the UUID string are the short form, for
        // example "0000fff1-…" gives "FFF1".
        char [] chr = new char[4];
        
        String uuid;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String> > gattServiceData = new ArrayList<HashMap<String, String> >();
        ArrayList<ArrayList<HashMap<String, String> > > gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String> > >();
        // Rebuilt on every discovery. myCharas, however, is only appended to, so it grows with
        // each rediscovery.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic> >();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices)
        {
        	HashMap<String, String>  currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME", SampleGattAttributes.lookup(uuid, unknownServiceString));
            
            uuid.getChars(4, 8, chr, 0);
            currentServiceData.put("UUID", "UUID: 0x" + String.valueOf(chr).toUpperCase());
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String> > gattCharacteristicGroupData = new ArrayList<HashMap<String, String> >();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
            {
            	// Both notification calls are made for fff1, and the characteristic is then kept.
            	// The fff2 match only stores the characteristic for writing.
            	if(gattCharacteristic.getUuid().equals(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")))
      		    {
      		    	mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
      		    	mBluetoothLeService.setCharacteristicServerNotification(gattCharacteristic, true);
      		    	myCharacteristic_2AF0 = gattCharacteristic;
      		    }
            	else if(gattCharacteristic.getUuid().equals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")))
      		    {
            		myCharacteristic_2AF1 = gattCharacteristic;
      		    }
                charas.add(gattCharacteristic);
                myCharas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put("NAME", SampleGattAttributes.lookup(uuid, unknownCharaString));
                
                uuid.getChars(4, 8, chr, 0);
                String tmp = String.valueOf(chr).toUpperCase();
                currentCharaData.put("UUID", "UUID: 0x" + tmp);
  
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;
		case R.id.tv_msphere_value:
			showLoadingDialog("正在同步数据。。。");
			receiveString.delete(0,receiveString.length());
			receiveCount = 0;
			SendData("7E 33 80 00 00 0d 00 be 7E");
			break;
		case R.id.tv_saveOrget_bluetooth:
			showLoadingDialog("正在同步数据。。。");
			receiveString.delete(0,receiveString.length());
			receiveCount = 0;
			SendData("7E 33 80 00 00 0d 00 be 7E");
			break;
			case R.id.bt_time:
				showLoadingDialog("正在同步时间。。。");
				receiveString.delete(0,receiveString.length());
				receiveCount = 0;
				// gettime gives 54 characters, one " xx" group for each of the 18 characters of
				// "yyyy-MM-ddHH:mm:ss". The first 30 characters cover the 10-character date, and "
				// 08" goes in before the 8-character time.
				String timestring=gettime();
				String str1="038000000300";
				String sa=checkcode(str1);
			String timeFrame="23 80 14 00 02 00 0a"+timestring.substring(0,30)+ " 08"+timestring.substring(30,timestring.length()) ;
			// The checksum is computed over this space-free header and payload, without the 7E
			// markers.
			String timeFrameHex=timeFrame.replace(" ","");
				String checksum=checkcode(timeFrameHex);
			// The frame sent repeats the text of timeFrame and adds the checksum and the closing 7E.
			// Changing one without the other makes the checksum disagree with the payload.
			SendData("7E "+"23 80 14 00 02 00 0a"+timestring.substring(0,30)+ " 08"+timestring.substring(30,timestring.length())+" "+checksum+" 7E");

				break;
			
		default:
			break;
		}
	}
	/**
	 * Splits the hex text into two-character pairs, dropping an odd last character. It folds the
	 * pairs left to right with Util.xor16, for example "038000" gives
	 * xor16(xor16("03","80"),"00"). Input of fewer than two pairs returns "".
	 */
	public String checkcode(String para) {
		String[] dateArr=new String[para.length()/2];
		try
		{
			// The loop stays inside the string for any length, so the catch below never runs for
			// normal input.
			for(int i=0;i<para.length()/2;i++)
			{
				dateArr[i]=para.substring(i*2,i*2+2);
			}
		}
		catch(Exception ex)
		{

		}
	String code="";
		for (int i=0;i<dateArr.length-1;i++) {
		if(i==0)
		{
		 code=Util.xor16(dateArr[i],dateArr[i+1]);
		}
		else
		{
		code=Util.xor16(code,dateArr[i+1]);
		}
	}
		return code;
	}
	/**
	 * Formats the current time, removes the space and converts the 18 remaining characters to hex
	 * text through convertStringToHex.
	 */
	private String gettime(){
		StringBuffer tiem=new StringBuffer();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new java.util.Date());
		date=date.replace(" ","");
		char[] chars = date.toCharArray();
	 return 	convertStringToHex(date);
	}
	/**
	 * Writes each character as a space and its lowercase hex code, with no zero padding. Digits,
	 * '-' and ':' all give two digits, for example "2-" gives " 32 2d". The result therefore
	 * starts with a space.
	 */
	public String convertStringToHex(String str) {
		char[] chars = str.toCharArray();

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(" " + Integer.toHexString(chars[i]));
		}

		return hex.toString();
	}

}
