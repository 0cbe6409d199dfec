/*
 * A settings screen where the user views and edits a low and high reference value for each of many
 * measured items, kept in the private SharedPreferences file "ReferenceValue". onCreateView opens
 * that file, binds every item's TextView and shows each range as "low--high". Tapping an item
 * opens a dialog that checks the two numbers, writes them under the item's key with "Low" and
 * "High" appended, and refreshes the tapped TextView. The page's save button copies each
 * TextView's combined text under the bare item key. The preferences field must be set before
 * anything reads or writes values.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.utils.MyToast;

/**
 * Serves as the click listener for the save button and for every range TextView, so one onClick
 * switch on view id routes all taps.
 */
public class SecondFragmentSetProjectChange extends Fragment implements OnClickListener {
	
	/**
	 * Opened in onCreateView and used by initData, saveReferenceValue and every dialog; all reads
	 * and writes go to the same "ReferenceValue" file.
	 */
	private SharedPreferences preferences;
	/**
	 * Triggers saveReferenceValue, which stores the displayed range texts, not the separate Low
	 * and High entries.
	 */
	private Button save_btn;
	
	/**
	 * Each TextView below shows one item's range as "low--high" and opens the edit dialog when
	 * tapped; the groups mirror the key prefixes used in initData.
	 */
	private TextView yaowei_et;
	private TextView tunwei_et;
	private TextView yaotunbi_et;
	private TextView xiongwei_et;
	private TextView tiwen_et;
	private TextView shengao_et;
	private TextView tizhong_et;
	
	/**
	 * Items stored under keys starting with 102.
	 */
	private TextView zhifanglv_et;
	private TextView guge_et;
	private TextView jirou_et;
	private TextView shuihanliang_et;
	private TextView kaluli_et;
	private TextView BMI_et;
	
	/**
	 * Items stored under keys starting with 104.
	 */
	private TextView shousuoya_et;
	private TextView shuzhangya_et;
	private TextView zhouqimaibo_et;
	
	/**
	 * Items stored under keys starting with 105.
	 */
	private TextView KFXT_et;
	private TextView CHXT_et;

	/**
	 * Two of these use the prefixes "GLU" and "ALB" instead of a numeric code.
	 */
	private TextView HbA1c_et;
	private TextView GA_et;
	private TextView GLU_et_tnb;
	private TextView ALB_et;
	
	/**
	 * Items stored under keys starting with 109.
	 */
	private TextView danguchun_et;
	private TextView gaomidu_et;
	private TextView dimidu_et;
	private TextView ganyou_et;
	private TextView niaosuan_et;
	
	/**
	 * Items stored under keys starting with 108.
	 */
	private TextView xueyang_et;
	private TextView mailv_et;
	
	/**
	 * Items stored under keys starting with 107.
	 */
	private TextView LEU_et;
	private TextView NIT_et;
	private TextView UBG_et;
	private TextView PRO_et;
	private TextView PH_et;
	private TextView BLD_et;
	private TextView SG_et;
	private TextView KET_et;
	private TextView BIL_et;
	private TextView GLU_et_niaoye;
	private TextView VC_et;
	
	/**
	 * Items stored under keys starting with 103, continued by the next pair.
	 */
	private TextView Rhythm_et;
	private TextView ST_et;
	
	private TextView VPC_et;
	private TextView HX_et;
	
	/**
	 * The steps run in a fixed order: preferences first, then initView to bind the fields, then
	 * initData, which reads preferences and writes into those fields; swapping initView and
	 * initData would dereference null fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// MODE_PRIVATE keeps the file readable only by this app; other screens that use the name
		// "ReferenceValue" share the same stored values.
		preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
		
		
		// Inflated with no parent, so the view is returned to the framework to attach rather than
		// added here.
		View view = inflater.inflate(R.layout.fragment_second_set_project_change, null);
		
		initView(view);
		
		setReferenceValue();
		
		initData();
		
		return view;
	}

	private void setReferenceValue() {
	}

	/**
	 * Fills every TextView from the stored Low and High strings, using "0.0" for any key never
	 * written, so an untouched item shows "0.0--0.0".
	 */
	private void initData() {
		// For example, if "101001Low" holds "60" and "101001High" holds "85", this TextView shows
		// "60--85".
		yaowei_et.setText(preferences.getString("101001Low", "0.0")+"--"+preferences.getString("101001High", "0.0"));
		tunwei_et.setText(preferences.getString("101002Low", "0.0")+"--"+preferences.getString("101002High", "0.0"));
		yaotunbi_et.setText(preferences.getString("101003Low", "0.0")+"--"+preferences.getString("101003High", "0.0"));
		xiongwei_et.setText(preferences.getString("101004Low", "0.0")+"--"+preferences.getString("101004High", "0.0"));
		tiwen_et.setText(preferences.getString("101005Low", "0.0")+"--"+preferences.getString("101005High", "0.0"));
		shengao_et.setText(preferences.getString("101006Low", "0.0")+"--"+preferences.getString("101006High", "0.0"));
		tizhong_et.setText(preferences.getString("101007Low", "0.0")+"--"+preferences.getString("101007High", "0.0"));
		
		zhifanglv_et.setText(preferences.getString("102001Low", "0.0")+"--"+preferences.getString("102001High", "0.0"));
		guge_et.setText(preferences.getString("102002Low", "0.0")+"--"+preferences.getString("102002High", "0.0"));
		jirou_et.setText(preferences.getString("102003Low", "0.0")+"--"+preferences.getString("102003High", "0.0"));
		shuihanliang_et.setText(preferences.getString("102004Low", "0.0")+"--"+preferences.getString("102004High", "0.0"));
		kaluli_et.setText(preferences.getString("102005Low", "0.0")+"--"+preferences.getString("102005High", "0.0"));
		BMI_et.setText(preferences.getString("102006Low", "0.0")+"--"+preferences.getString("102006High", "0.0"));
		
		shousuoya_et.setText(preferences.getString("104001Low", "0.0")+"--"+preferences.getString("104001High", "0.0"));
		shuzhangya_et.setText(preferences.getString("104002Low", "0.0")+"--"+preferences.getString("104002High", "0.0"));
		zhouqimaibo_et.setText(preferences.getString("104003Low", "0.0")+"--"+preferences.getString("104003High", "0.0"));
		
		KFXT_et.setText(preferences.getString("105001Low", "0.0")+"--"+preferences.getString("105001High", "0.0"));
		CHXT_et.setText(preferences.getString("105002Low", "0.0")+"--"+preferences.getString("105002High", "0.0"));
		
		HbA1c_et.setText(preferences.getString("202001Low", "0.0")+"--"+preferences.getString("202001High", "0.0"));
		GA_et.setText(preferences.getString("202002Low", "0.0")+"--"+preferences.getString("202002High", "0.0"));
		// Reads "GLULow" and "GLUHigh"; the other glucose field further down reads the 107010
		// keys, so the two are stored apart.
		GLU_et_tnb.setText(preferences.getString("GLULow", "0.0")+"--"+preferences.getString("GLUHigh", "0.0"));
		ALB_et.setText(preferences.getString("ALBLow", "0.0")+"--"+preferences.getString("ALBHigh", "0.0"));
		
		danguchun_et.setText(preferences.getString("109001Low", "0.0")+"--"+preferences.getString("109001High", "0.0"));
		gaomidu_et.setText(preferences.getString("109002Low", "0.0")+"--"+preferences.getString("109002High", "0.0"));
		dimidu_et.setText(preferences.getString("109003Low", "0.0")+"--"+preferences.getString("109003High", "0.0"));
		ganyou_et.setText(preferences.getString("109004Low", "0.0")+"--"+preferences.getString("109004High", "0.0"));
		niaosuan_et.setText(preferences.getString("109005Low", "0.0")+"--"+preferences.getString("109005High", "0.0"));
		
		xueyang_et.setText(preferences.getString("108001Low", "0.0")+"--"+preferences.getString("108001High", "0.0"));
		mailv_et.setText(preferences.getString("108002Low", "0.0")+"--"+preferences.getString("108002High", "0.0"));
		
		LEU_et.setText(preferences.getString("107001Low", "0.0")+"--"+preferences.getString("107001High", "0.0"));
		NIT_et.setText(preferences.getString("107002Low", "0.0")+"--"+preferences.getString("107002High", "0.0"));
		UBG_et.setText(preferences.getString("107003Low", "0.0")+"--"+preferences.getString("107003High", "0.0"));
		PRO_et.setText(preferences.getString("107004Low", "0.0")+"--"+preferences.getString("107004High", "0.0"));
		PH_et.setText(preferences.getString("107005Low", "0.0")+"--"+preferences.getString("107005High", "0.0"));
		BLD_et.setText(preferences.getString("107006Low", "0.0")+"--"+preferences.getString("107006High", "0.0"));
		SG_et.setText(preferences.getString("107007Low", "0.0")+"--"+preferences.getString("107007High", "0.0"));
		KET_et.setText(preferences.getString("107008Low", "0.0")+"--"+preferences.getString("107008High", "0.0"));
		BIL_et.setText(preferences.getString("107009Low", "0.0")+"--"+preferences.getString("107009High", "0.0"));
		GLU_et_niaoye.setText(preferences.getString("107010Low", "0.0")+"--"+preferences.getString("107010High", "0.0"));
		VC_et.setText(preferences.getString("107011Low", "0.0")+"--"+preferences.getString("107011High", "0.0"));
		
		Rhythm_et.setText(preferences.getString("103001Low", "0.0")+"--"+preferences.getString("103001High", "0.0"));
		ST_et.setText(preferences.getString("103002Low", "0.0")+"--"+preferences.getString("103002High", "0.0"));
		
		VPC_et.setText(preferences.getString("103003Low", "0.0")+"--"+preferences.getString("103003High", "0.0"));
		HX_et.setText(preferences.getString("103004Low", "0.0")+"--"+preferences.getString("103004High", "0.0"));
	}

	/**
	 * Looks up each view by id and registers this fragment as its click listener; any id missing
	 * from the layout would make the following setOnClickListener call throw.
	 */
	private void initView(View view) {
		// The save button is wired the same way as the ranges, and onClick tells it apart by its
		// id.
		save_btn = (Button) view.findViewById(R.id.btn_Save_ReferenceValue);
		save_btn.setOnClickListener(this);
		
		yaowei_et = (TextView) view.findViewById(R.id.yaowei_et);
		yaowei_et.setOnClickListener(this);
		
		tunwei_et = (TextView) view.findViewById(R.id.tunwei_et);
		tunwei_et.setOnClickListener(this);
		
		yaotunbi_et = (TextView) view.findViewById(R.id.yaotunbi_et);
		yaotunbi_et.setOnClickListener(this);
		
		xiongwei_et = (TextView) view.findViewById(R.id.xiongwei_et);
		xiongwei_et.setOnClickListener(this);
		
		tiwen_et = (TextView) view.findViewById(R.id.tiwen_et);
		tiwen_et.setOnClickListener(this);
		
		shengao_et = (TextView) view.findViewById(R.id.shengao_et);
		shengao_et.setOnClickListener(this);
		
		tizhong_et = (TextView) view.findViewById(R.id.tizhong_et);
		tizhong_et.setOnClickListener(this);
		
		zhifanglv_et = (TextView) view.findViewById(R.id.zhifanglv_et);
		zhifanglv_et.setOnClickListener(this);
		
		guge_et = (TextView) view.findViewById(R.id.guge_et);
		guge_et.setOnClickListener(this);
		
		jirou_et = (TextView) view.findViewById(R.id.jirou_et);
		jirou_et.setOnClickListener(this);
		
		shuihanliang_et = (TextView) view.findViewById(R.id.shuihanliang_et);
		shuihanliang_et.setOnClickListener(this);
		
		kaluli_et = (TextView) view.findViewById(R.id.kaluli_et);
		kaluli_et.setOnClickListener(this);
		
		BMI_et = (TextView) view.findViewById(R.id.BMI_et);
		BMI_et.setOnClickListener(this);
		
		shousuoya_et = (TextView) view.findViewById(R.id.shousuoya_et);
		shousuoya_et.setOnClickListener(this);
		
		shuzhangya_et = (TextView) view.findViewById(R.id.shuzhangya_et);
		shuzhangya_et.setOnClickListener(this);
		
		zhouqimaibo_et = (TextView) view.findViewById(R.id.zhouqimaibo_et);
		zhouqimaibo_et.setOnClickListener(this);
		
		KFXT_et = (TextView) view.findViewById(R.id.KFXT_et);
		KFXT_et.setOnClickListener(this);
		
		CHXT_et = (TextView) view.findViewById(R.id.CHXT_et);
		CHXT_et.setOnClickListener(this);
		
		HbA1c_et = (TextView) view.findViewById(R.id.HbA1c_et);
		HbA1c_et.setOnClickListener(this);
		
		GA_et = (TextView) view.findViewById(R.id.GA_et);
		GA_et.setOnClickListener(this);
		
		GLU_et_tnb = (TextView) view.findViewById(R.id.GLU_et_tnb);
		GLU_et_tnb.setOnClickListener(this);
		
		ALB_et = (TextView) view.findViewById(R.id.ALB_et);
		ALB_et.setOnClickListener(this);
		
		danguchun_et = (TextView) view.findViewById(R.id.danguchun_et);
		danguchun_et.setOnClickListener(this);
		
		gaomidu_et = (TextView) view.findViewById(R.id.gaomidu_et);
		gaomidu_et.setOnClickListener(this);
		
		dimidu_et = (TextView) view.findViewById(R.id.dimidu_et);
		dimidu_et.setOnClickListener(this);
		
		ganyou_et = (TextView) view.findViewById(R.id.ganyou_et);
		ganyou_et.setOnClickListener(this);
		
		niaosuan_et = (TextView) view.findViewById(R.id.niaosuan_et);
		niaosuan_et.setOnClickListener(this);
		
		xueyang_et = (TextView) view.findViewById(R.id.xueyang_et);
		xueyang_et.setOnClickListener(this);
		
		mailv_et = (TextView) view.findViewById(R.id.mailv_et);
		mailv_et.setOnClickListener(this);
		
		LEU_et = (TextView) view.findViewById(R.id.LEU_et);
		LEU_et.setOnClickListener(this);
		
		NIT_et = (TextView) view.findViewById(R.id.NIT_et);
		NIT_et.setOnClickListener(this);
		
		UBG_et = (TextView) view.findViewById(R.id.UBG_et);
		UBG_et.setOnClickListener(this);
		
		PRO_et = (TextView) view.findViewById(R.id.PRO_et);
		PRO_et.setOnClickListener(this);
		
		PH_et = (TextView) view.findViewById(R.id.PH_et);
		PH_et.setOnClickListener(this);
		
		BLD_et = (TextView) view.findViewById(R.id.BLD_et);
		BLD_et.setOnClickListener(this);
		
		SG_et = (TextView) view.findViewById(R.id.SG_et);
		SG_et.setOnClickListener(this);
		
		KET_et = (TextView) view.findViewById(R.id.KET_et);
		KET_et.setOnClickListener(this);
		
		BIL_et = (TextView) view.findViewById(R.id.BIL_et);
		BIL_et.setOnClickListener(this);
		
		GLU_et_niaoye = (TextView) view.findViewById(R.id.GLU_et_niaoye);
		GLU_et_niaoye.setOnClickListener(this);
		
		VC_et = (TextView) view.findViewById(R.id.VC_et);
		VC_et.setOnClickListener(this);
		
		Rhythm_et = (TextView) view.findViewById(R.id.Rhythm_et);
		Rhythm_et.setOnClickListener(this);
		
		ST_et = (TextView) view.findViewById(R.id.ST_et);
		ST_et.setOnClickListener(this);
		
		VPC_et = (TextView) view.findViewById(R.id.VPC_et);
		VPC_et.setOnClickListener(this);
		
		HX_et = (TextView) view.findViewById(R.id.HX_et);
		HX_et.setOnClickListener(this);
		
	}

	/**
	 * Each case passes a title, the key prefix and the TextView to refresh; the prefix must match
	 * the one initData uses for that TextView, or the dialog would edit values the screen never
	 * shows.
	 */
	@Override
	public void onClick(View v) {
		// Ids not listed, such as a view this fragment never registered, fall through to the
		// default case and do nothing.
		switch (v.getId()) {
		// Stores the whole page's current range texts at once.
		case R.id.btn_Save_ReferenceValue:
			saveReferenceValue();
			break;
		case R.id.yaowei_et:
			shwoChangeDialog("腰围", "101001",yaowei_et);
			break;
		case R.id.tunwei_et:
			shwoChangeDialog("臀围", "101002",tunwei_et);
			break;
		case R.id.yaotunbi_et:
			shwoChangeDialog("腰臀比", "101003",yaotunbi_et);
			break;
		case R.id.xiongwei_et:
			shwoChangeDialog("胸围", "101004",xiongwei_et);
			break;
		case R.id.tiwen_et:
			shwoChangeDialog("体温", "101005",tiwen_et);
			break;
		case R.id.shengao_et:
			shwoChangeDialog("身高", "101006",shengao_et);
			break;
		case R.id.tizhong_et:
			shwoChangeDialog("体重", "101007",tizhong_et);
			break;
		case R.id.zhifanglv_et:
			shwoChangeDialog("脂肪率", "102001",zhifanglv_et);
			break;
		case R.id.guge_et:
			shwoChangeDialog("骨骼重量", "102002",guge_et);
			break;
		case R.id.jirou_et:
			shwoChangeDialog("肌肉比例", "102003",jirou_et);
			break;
		case R.id.shuihanliang_et:
			shwoChangeDialog("水含量", "102004",shuihanliang_et);
			break;
		case R.id.kaluli_et:
			shwoChangeDialog("卡路里", "102005",kaluli_et);
			break;
		case R.id.BMI_et:
			shwoChangeDialog("BMI", "102006",BMI_et);
			break;
		case R.id.HbA1c_et:
			shwoChangeDialog("糖化血红蛋白", "202001",HbA1c_et);
			break;
		case R.id.GA_et:
			shwoChangeDialog("糖化白蛋白", "202002",GA_et);
			break;
		case R.id.GLU_et_tnb:
			// The "GLU" prefix makes this dialog read and write "GLULow" and "GLUHigh".
			shwoChangeDialog("葡萄糖", "GLU",GLU_et_tnb);
			break;
		case R.id.ALB_et:
			shwoChangeDialog("白蛋白", "ALB",ALB_et);
			break;
		case R.id.HX_et:
			shwoChangeDialog("呼吸", "103004",HX_et);
			break;
		case R.id.KFXT_et:
			shwoChangeDialog("空腹血糖", "105001",KFXT_et);
			break;
		case R.id.CHXT_et:
			shwoChangeDialog("餐后血糖", "105002",CHXT_et);
			break;
		case R.id.shousuoya_et:
			shwoChangeDialog("收缩压", "104001",shousuoya_et);
			break;
		case R.id.shuzhangya_et:
			shwoChangeDialog("舒张压", "104002",shuzhangya_et);
			break;
		case R.id.zhouqimaibo_et:
			shwoChangeDialog("周期脉搏", "104003",zhouqimaibo_et);
			break;
		case R.id.xueyang_et:
			shwoChangeDialog("血氧饱和度", "108001",xueyang_et);
			break;
		case R.id.mailv_et:
			shwoChangeDialog("脉率", "108002",mailv_et);
			break;
		case R.id.danguchun_et:
			shwoChangeDialog("总胆固醇", "109001",danguchun_et);
			break;
		case R.id.gaomidu_et:
			shwoChangeDialog("高密度脂蛋白", "109002",gaomidu_et);
			break;
		case R.id.dimidu_et:
			shwoChangeDialog("低密度脂蛋白", "109003",dimidu_et);
			break;
		case R.id.ganyou_et:
			shwoChangeDialog("甘油三脂", "109004",ganyou_et);
			break;
		case R.id.niaosuan_et:
			shwoChangeDialog("尿酸", "109005",niaosuan_et);
			break;
		case R.id.LEU_et:
			shwoChangeDialog("白细胞", "107001",LEU_et);
			break;
		case R.id.NIT_et:
			shwoChangeDialog("亚硝酸盐", "107002",NIT_et);
			break;
		case R.id.UBG_et:
			shwoChangeDialog("尿胆原", "107003",UBG_et);
			break;
		case R.id.PRO_et:
			shwoChangeDialog("蛋白质", "107004",PRO_et);
			break;
		case R.id.PH_et:
			shwoChangeDialog("pH值", "107005",PH_et);
			break;
		case R.id.BLD_et:
			shwoChangeDialog("隐血", "107006",BLD_et);
			break;
		case R.id.SG_et:
			shwoChangeDialog("尿比重", "107007",SG_et);
			break;
		case R.id.KET_et:
			shwoChangeDialog("酮体", "107008",KET_et);
			break;
		case R.id.BIL_et:
			shwoChangeDialog("胆红素", "107009",BIL_et);
			break;
		case R.id.GLU_et_niaoye:
			// Same title as the "GLU" case but the 107010 prefix, so editing one glucose range
			// leaves the other untouched.
			shwoChangeDialog("葡萄糖", "107010",GLU_et_niaoye);
			break;
		case R.id.VC_et:
			shwoChangeDialog("维生素C", "107011",VC_et);
			break;
			
		case R.id.Rhythm_et:
			shwoChangeDialog("心率", "103001",Rhythm_et);
			break;
		case R.id.ST_et:
			shwoChangeDialog("ST", "103002",ST_et);
			break;
		case R.id.VPC_et:
			shwoChangeDialog("早搏", "103003",VPC_et);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Writes each TextView's text, already in "low--high" form, under the bare item key with no
	 * "Low" or "High" suffix; the individual values stay in their own keys as the dialog saved
	 * them.
	 */
	private void saveReferenceValue() {
		SharedPreferences.Editor editor = preferences.edit();
		
		// With the display "60--85", the key "101001" gets the string "60--85".
		editor.putString("101001", yaowei_et.getText().toString());
		editor.putString("101002", tunwei_et.getText().toString());
		editor.putString("101003", yaotunbi_et.getText().toString());
		editor.putString("101004", xiongwei_et.getText().toString());
		editor.putString("101005", tiwen_et.getText().toString());
		editor.putString("101006", shengao_et.getText().toString());
		editor.putString("101007", tizhong_et.getText().toString());
		editor.putString("102001", zhifanglv_et.getText().toString());
		editor.putString("102002", guge_et.getText().toString());
		editor.putString("102003", jirou_et.getText().toString());
		editor.putString("102004", shuihanliang_et.getText().toString());
		editor.putString("102005", kaluli_et.getText().toString());
		editor.putString("102006", BMI_et.getText().toString());
		editor.putString("104001", shousuoya_et.getText().toString());
		editor.putString("104002", shuzhangya_et.getText().toString());
		editor.putString("104003", zhouqimaibo_et.getText().toString());
		editor.putString("105001", KFXT_et.getText().toString());
		editor.putString("105002", CHXT_et.getText().toString());
		editor.putString("202001", HbA1c_et.getText().toString());
		editor.putString("202002", GA_et.getText().toString());
		// The two keys without a numeric code follow the same pattern as the others.
		editor.putString("GLU", GLU_et_tnb.getText().toString());
		editor.putString("ALB", ALB_et.getText().toString());
		editor.putString("109001", danguchun_et.getText().toString());
		editor.putString("109002", gaomidu_et.getText().toString());
		editor.putString("109003", dimidu_et.getText().toString());
		editor.putString("109004", ganyou_et.getText().toString());
		editor.putString("109005", niaosuan_et.getText().toString());
		editor.putString("108001", xueyang_et.getText().toString());
		editor.putString("108002", mailv_et.getText().toString());
		editor.putString("107001", LEU_et.getText().toString());
		editor.putString("107002", NIT_et.getText().toString());
		editor.putString("107003", UBG_et.getText().toString());
		editor.putString("107004", PRO_et.getText().toString());
		editor.putString("107005", PH_et.getText().toString());
		editor.putString("107006", BLD_et.getText().toString());
		editor.putString("107007", SG_et.getText().toString());
		editor.putString("107008", KET_et.getText().toString());
		editor.putString("107009", BIL_et.getText().toString());
		editor.putString("107010", GLU_et_niaoye.getText().toString());
		editor.putString("107011", VC_et.getText().toString());
		editor.putString("103001", Rhythm_et.getText().toString());
		editor.putString("103002", ST_et.getText().toString());
		editor.putString("103003", VPC_et.getText().toString());
		editor.putString("103004", HX_et.getText().toString());
		// commit writes to disk synchronously on this thread before the toast appears; its boolean
		// result is not checked.
		editor.commit();
		
		MyToast.show(getActivity(), "保存成功", Toast.LENGTH_SHORT);
	}
	
	/**
	 * Builds a fresh dialog on each tap, showing the item's stored Low and High values; title only
	 * labels the dialog, while type picks the keys and mTextView receives the new range after a
	 * valid save.
	 */
	private void shwoChangeDialog(String title,final String type,final TextView mTextView) {
		// The dialog is declared final so the save and cancel listeners below can dismiss it.
		final Dialog referenceValueDialog = new Dialog(getActivity());
		referenceValueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The fullscreen flag hides the status bar while the dialog is shown.
		referenceValueDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The inflated layout sits inside a RelativeLayout that fills the dialog, so the content
		// is laid out against a known full-size parent.
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reference_value, null);
		rl.addView(contentView);
		referenceValueDialog.setContentView(rl);
		TextView title_dialog_tv = (TextView)contentView.findViewById(R.id.title_dialog_tv);
		Button btn_save_dialog = (Button)contentView.findViewById(R.id.btn_save_dialog);
		Button btn_cancel_dialog = (Button)contentView.findViewById(R.id.btn_cancel_dialog);
		final EditText low_value_dialog_et = (EditText)contentView.findViewById(R.id.low_value_dialog_et);
		final EditText high_value_dialog_et = (EditText)contentView.findViewById(R.id.high_value_dialog_et);
		
		title_dialog_tv.setText(title);
		
		// Uses the same "0.0" default as initData, so the dialog and the list agree for an item
		// never saved.
		low_value_dialog_et.setText(preferences.getString(type+"Low", "0.0"));
		high_value_dialog_et.setText(preferences.getString(type+"High", "0.0"));
		
		// Giving the cancel button focus first keeps either edit field from starting focused,
		// which would trigger its clear-on-focus listener and wipe the value just filled in.
		btn_cancel_dialog.setFocusableInTouchMode(true);  
		btn_cancel_dialog.requestFocus();		
		
		// Clears the field whenever it gains focus, so the user types a fresh number instead of
		// editing the old one; tapping back into a field wipes whatever was typed there.
		low_value_dialog_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					low_value_dialog_et.setText("");
				}
			}
		});
		
		// Same clearing rule for the high field, which works apart from the low field.
		high_value_dialog_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					high_value_dialog_et.setText("");
				}
			}
		});
		
		// Centers the dialog on screen; the attributes are read and set back unchanged.
		Window dialogWindow = referenceValueDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); //获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		
		// Listeners are attached right after show; no click can be handled before this method
		// returns, since both run on the UI thread.
		referenceValueDialog.show();
		// Validates in three steps: both fields non-empty, both parse as floats, and high not
		// below low; only then are values saved and the dialog closed.
		btn_save_dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty text is checked first so an empty field gives its own message instead of
				// reaching Float.parseFloat.
				if (high_value_dialog_et.getText().toString().length()!=0&&
						low_value_dialog_et.getText().toString().length()!=0) {
					// Text that is not a number, such as "-" or ".", is refused and leaves the
					// dialog open.
					boolean highBelowLow;
					// The comparison is strict, so equal values such as low "5" and high "5" are
					// accepted as a range of one point.
					try {
						highBelowLow = Float.parseFloat(high_value_dialog_et.getText().toString())
								< Float.parseFloat(low_value_dialog_et.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "保存失败，数值格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}
					// With low "90" and high "60", 60 < 90 is true, so the save is refused and the
					// dialog stays open for correction.
					if (highBelowLow) {
						Toast.makeText(getActivity(), "保存失败，低值大于高值", Toast.LENGTH_SHORT).show();
					}else {
						// Dismissed before writing, but the EditText references captured by this
						// listener still return their text afterward.
						referenceValueDialog.dismiss();
						
						// The values are stored as typed, not as the parsed floats, so "60.0" and
						// "60" stay distinct strings.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(type+"High", high_value_dialog_et.getText().toString());
						editor.putString(type+"Low", low_value_dialog_et.getText().toString());
						// Only this item's two keys change; the bare "type" key that the page's
						// save button writes is not updated here.
						editor.commit();
						
						// Builds the same "low--high" form initData uses, so the TextView matches
						// what a reload would show.
						mTextView.setText(low_value_dialog_et.getText().toString()+"--"+high_value_dialog_et.getText().toString());
						
						Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
					}
				}else {
					// Shown when either field is empty, which includes the case where focusing a
					// field cleared it and nothing was typed.
					Toast.makeText(getActivity(), "数值输入不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Closing discards any typed values, since nothing is written to preferences on this path.
		btn_cancel_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				referenceValueDialog.dismiss();
			}
		});
	}
	
	
}
