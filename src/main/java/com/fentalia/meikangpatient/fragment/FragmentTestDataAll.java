/*
 * Shows one kind of test result as a table of up to twelve rows (name, value, unit, reference
 * range) and lets the user page through the records found between a start date and an end date.
 * Creating the view starts a HandlerThread whose handler receives the reload message and calls
 * getAllData; the network call then runs on the io scheduler and its result is delivered on the
 * main thread. The JSON records become TestDataAllModel objects in testDataAllModelList, and
 * showtestDataAllModelList writes the record at testDataAllModelListNumber into the rows. The left
 * and right arrows move that index with wrap-around, and changing either date in the picker
 * triggers a fresh load. The reference ranges and units come from the "ReferenceValue"
 * SharedPreferences, under keys built from the kind code and a three-digit item number.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.TestDataAllModel;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.model.TestInfoModel;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.GMPUIhelper;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentTestDataAll extends Fragment implements View.OnClickListener{

    /**
     * Date labels and their clickable containers; each label text is read back when the picker
     * opens, so it must stay in yyyy-MM-dd form.
     */
    private TextView tv_yearandmonth_start,tv_yearandmonth_end;
    private LinearLayout ll_yearandmonth_start,ll_yearandmonth_end;
    /**
     * Row containers for items 1 to 12; initViewData makes visible only the rows for item numbers
     * up to testProjectArray.length.
     */
    private LinearLayout ll_testdata_all_item1,ll_testdata_all_item2,
            ll_testdata_all_item3,ll_testdata_all_item4,
            ll_testdata_all_item5,ll_testdata_all_item6,
            ll_testdata_all_item7,ll_testdata_all_item8,
            ll_testdata_all_item9,ll_testdata_all_item10,
            ll_testdata_all_item11,ll_testdata_all_item12;

    /**
     * Kind code sent as testKindCode in the request and used as the prefix of every preference key
     * and JSON item key, e.g. prefix + "003Low" or prefix + "003".
     */
    private String mTestKindCode;
    private TextView tv_testdata_all_name_item1,tv_testdata_all_name_item2,
            tv_testdata_all_name_item3,tv_testdata_all_name_item4,
            tv_testdata_all_name_item5,tv_testdata_all_name_item6,
            tv_testdata_all_name_item7,tv_testdata_all_name_item8,
            tv_testdata_all_name_item9,tv_testdata_all_name_item10,
            tv_testdata_all_name_item11,tv_testdata_all_name_item12;
    private TextView tv_testdata_all_unit_item1,tv_testdata_all_unit_item2,
            tv_testdata_all_unit_item3,tv_testdata_all_unit_item4,
            tv_testdata_all_unit_item5,tv_testdata_all_unit_item6,
            tv_testdata_all_unit_item7,tv_testdata_all_unit_item8,
            tv_testdata_all_unit_item9,tv_testdata_all_unit_item10,
            tv_testdata_all_unit_item11,tv_testdata_all_unit_item12;
    private TextView tv_testdata_all_value_item1,tv_testdata_all_value_item2,
            tv_testdata_all_value_item3,tv_testdata_all_value_item4,
            tv_testdata_all_value_item5,tv_testdata_all_value_item6,
            tv_testdata_all_value_item7,tv_testdata_all_value_item8,
            tv_testdata_all_value_item9,tv_testdata_all_value_item10,
            tv_testdata_all_value_item11,tv_testdata_all_value_item12;
    private TextView tv_testdata_all_reference_item1,tv_testdata_all_reference_item2,
            tv_testdata_all_reference_item3,tv_testdata_all_reference_item4,
            tv_testdata_all_reference_item5,tv_testdata_all_reference_item6,
            tv_testdata_all_reference_item7,tv_testdata_all_reference_item8,
            tv_testdata_all_reference_item9,tv_testdata_all_reference_item10,
            tv_testdata_all_reference_item11,tv_testdata_all_reference_item12;

    /**
     * Item names in display order: index i fills row i+1, and the array length (1 to 12) decides
     * how many rows initViewData and showtestDataAllModelList fill.
     */
    private String []  testProjectArray;
    /**
     * Low and high reference bounds per item, read from preferences in initViewData with "0.0" as
     * the default for each.
     */
    private String item1_low,item1_high;
    private String item2_low,item2_high;
    private String item3_low,item3_high;
    private String item4_low,item4_high;
    private String item5_low,item5_high;
    private String item6_low,item6_high;
    private String item7_low,item7_high;
    private String item8_low,item8_high;
    private String item9_low,item9_high;
    private String item10_low,item10_high;
    private String item11_low,item11_high;
    private String item12_low,item12_high;
    /**
     * Tap targets for stepping to the previous and next record; the ImageViews below only get
     * their green icons once a load returns more than one record.
     */
    private LinearLayout image_left_fragment_testdata, image_right_fragment_testdata;
    private ImageView image_left_info, image_right_info;
    /**
     * Shows the testTime of the record on display; clearViewValue blanks it when a load returns no
     * records.
     */
    private TextView tv_time_testdata_all;
    /**
     * Bounds of the query window in yyyy-MM-dd form; set in initHandlerThread and replaced by the
     * picker callback before each reload.
     */
    private String startDate;
    private String endDate;
    private ArrayList<TestInfoModel> testInfoModelList ;
    /**
     * Message code handled by mSubCallback on the worker thread; any other code is ignored there.
     */
    public static final int GETAllData =0;
    private static final int GETALL = 1;
    /**
     * Static, so it is shared by every instance of this fragment, and each first view creation
     * replaces it with a handler on a new worker thread.
     */
    public static Handler mSubHandler;
    private  int pageId = -1;
    private ProgressDialog progressDialog;
    private JSONObject jsonObject;
    /**
     * Starts empty, so the arrow handlers toast instead of indexing until the first successful
     * load replaces the list.
     */
    private ArrayList<TestDataAllModel>  testDataAllModelList= new ArrayList<TestDataAllModel>();
    /**
     * Index of the record on display; it stays within 0..size-1 because of the wrap checks in the
     * arrow handlers and the reset after each load.
     */
    private  int testDataAllModelListNumber = 0;
    private ArrayList<String> msgs ;

    /**
     * The array length and kind code fixed here drive every switch below, so they must agree with
     * the layout rows and the stored preference keys.
     */
    public FragmentTestDataAll(String[] testProjectArray,String testKindCode) {
        this.testProjectArray= testProjectArray;
        this.mTestKindCode = testKindCode;
    }

    private View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so later calls, for example when the fragment returns from
        // the back stack, reuse it without starting another worker thread or reload.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_testdata_all,null);
            // Must run before initView, which writes startDate and endDate into the labels, and
            // before the message below, which needs mSubHandler to exist.
            initHandlerThread();
            initView(view);
            // The first load is queued on the worker thread rather than run here, so getAllData is
            // called from that thread's looper.
            mSubHandler.sendEmptyMessage(GETAllData);
        }
        return view;
    }

    private void initHandlerThread() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        endDate = sDateFormat.format(new java.util.Date());
        // substring(0,8) keeps year, dash, month and dash of today's date, so adding "01" gives
        // the first day of the current month; the default window runs from there to today.
        startDate = endDate.substring(0,8)+"01";
        // The thread is started before getLooper is called, so the new handler is bound to a
        // running looper.
        HandlerThread getDataThread = new HandlerThread("getDataThread");
        getDataThread.start();
        mSubHandler = new Handler(getDataThread.getLooper(),mSubCallback);
    }
    /**
     * Runs on the worker thread; each GETAllData message starts a complete reload with the current
     * dates and kind code.
     */
    private Handler.Callback  mSubCallback = new  Handler.Callback (){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GETAllData:
                    // SystemConst.idCard is read when the message is handled, so the request
                    // carries whatever value it holds at that moment.
                    getAllData(SystemConst.idCard, mTestKindCode);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // for a plain Handler built with a callback.
            return false;
        }
    };
    /**
     * Binds the date controls and arrows, then delegates the twelve-row table to initViewData; it
     * relies on startDate and endDate being set beforehand.
     */
    private void initView(View view) {

        tv_yearandmonth_start = (TextView)view.findViewById(R.id.tv_yearandmonth_start);
        tv_yearandmonth_end = (TextView)view.findViewById(R.id.tv_yearandmonth_end);
        ll_yearandmonth_start = (LinearLayout)view.findViewById(R.id.ll_yearandmonth_start);
        ll_yearandmonth_end = (LinearLayout)view.findViewById(R.id.ll_yearandmonth_end);
        tv_yearandmonth_start.setText(startDate);
        tv_yearandmonth_end.setText(endDate);

        // 1 selects the start date and 2 the end date in showMonPicker; the same codes decide
        // which label and field the callback updates.
        ll_yearandmonth_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonPicker(1);
            }
        });
        ll_yearandmonth_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonPicker(2);
            }
        });

        image_left_fragment_testdata = (LinearLayout) view.findViewById(R.id.iamge_left_fragment_testdata);
        image_left_fragment_testdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testDataAllModelList.size()==0){
                    MyToast.show(getActivity(), "无数据", Toast.LENGTH_SHORT);
                }else {
                    // Pre-decrement with wrap: with 3 records at index 0 the value becomes -1 and
                    // is reset to 2, the last record.
                    if (--testDataAllModelListNumber < 0) {
                        testDataAllModelListNumber = testDataAllModelList.size()-1;
                    }
                    showtestDataAllModelList(testDataAllModelListNumber);
                }
            }

        });
        image_right_fragment_testdata = (LinearLayout) view.findViewById(R.id.iamge_right_fragment_testdata);
        image_right_fragment_testdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testDataAllModelList.size()==0){
                    MyToast.show(getActivity(), "无数据", Toast.LENGTH_SHORT);
                }else {
                    // Pre-increment with wrap: with 3 records at index 2 the value becomes 3,
                    // which is above size-1 = 2, so it resets to 0.
                    if (++testDataAllModelListNumber > testDataAllModelList.size()-1){
                        testDataAllModelListNumber=0;
                    }
                    showtestDataAllModelList(testDataAllModelListNumber);
                }
            }
        });
        image_left_info = (ImageView) view.findViewById(R.id.iamge_left_fragment);
        image_right_info = (ImageView) view.findViewById(R.id.iamge_right_fragment);

        initViewData(view);
    }

    /**
     * Looks up all row views, fills name, reference range and unit for the configured items, and
     * blanks every value cell until data arrives.
     */
    private void initViewData(View view) {

        ll_testdata_all_item1 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item1);
        ll_testdata_all_item2 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item2);
        ll_testdata_all_item3 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item3);
        ll_testdata_all_item4 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item4);
        ll_testdata_all_item5 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item5);
        ll_testdata_all_item6 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item6);
        ll_testdata_all_item7 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item7);
        ll_testdata_all_item8 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item8);
        ll_testdata_all_item9 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item9);
        ll_testdata_all_item10 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item10);
        ll_testdata_all_item11 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item11);
        ll_testdata_all_item12 = (LinearLayout) view.findViewById(R.id.ll_testdata_all_item12);

        tv_testdata_all_name_item1 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item1);
        tv_testdata_all_name_item2 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item2);
        tv_testdata_all_name_item3 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item3);
        tv_testdata_all_name_item4 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item4);
        tv_testdata_all_name_item5 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item5);
        tv_testdata_all_name_item6 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item6);
        tv_testdata_all_name_item7 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item7);
        tv_testdata_all_name_item8 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item8);
        tv_testdata_all_name_item9 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item9);
        tv_testdata_all_name_item10 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item10);
        tv_testdata_all_name_item11 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item11);
        tv_testdata_all_name_item12 = (TextView) view.findViewById(R.id.tv_testdata_all_name_item12);

        tv_testdata_all_unit_item1 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item1);
        tv_testdata_all_unit_item2 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item2);
        tv_testdata_all_unit_item3 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item3);
        tv_testdata_all_unit_item4 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item4);
        tv_testdata_all_unit_item5 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item5);
        tv_testdata_all_unit_item6 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item6);
        tv_testdata_all_unit_item7 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item7);
        tv_testdata_all_unit_item8 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item8);
        tv_testdata_all_unit_item9 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item9);
        tv_testdata_all_unit_item10 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item10);
        tv_testdata_all_unit_item11 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item11);
        tv_testdata_all_unit_item12 = (TextView) view.findViewById(R.id.tv_testdata_all_unit_item12);

        tv_testdata_all_value_item1 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item1);
        tv_testdata_all_value_item2 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item2);
        tv_testdata_all_value_item3 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item3);
        tv_testdata_all_value_item4 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item4);
        tv_testdata_all_value_item5 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item5);
        tv_testdata_all_value_item6 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item6);
        tv_testdata_all_value_item7 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item7);
        tv_testdata_all_value_item8 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item8);
        tv_testdata_all_value_item9 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item9);
        tv_testdata_all_value_item10 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item10);
        tv_testdata_all_value_item11 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item11);
        tv_testdata_all_value_item12 = (TextView) view.findViewById(R.id.tv_testdata_all_value_item12);

        tv_testdata_all_reference_item1 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item1);
        tv_testdata_all_reference_item2 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item2);
        tv_testdata_all_reference_item3 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item3);
        tv_testdata_all_reference_item4 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item4);
        tv_testdata_all_reference_item5 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item5);
        tv_testdata_all_reference_item6 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item6);
        tv_testdata_all_reference_item7 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item7);
        tv_testdata_all_reference_item8 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item8);
        tv_testdata_all_reference_item9 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item9);
        tv_testdata_all_reference_item10 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item10);
        tv_testdata_all_reference_item11 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item11);
        tv_testdata_all_reference_item12 = (TextView) view.findViewById(R.id.tv_testdata_all_reference_item12);

        tv_time_testdata_all = (TextView) view.findViewById(R.id.tv_time_testdata_all);


        // Units and ranges are stored per kind code and item number, so one preferences file
        // serves every kind of test.
        SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        // Cases have no break until case 1, so a length of n starts at case n and falls through
        // every lower case, filling rows n down to 1; a length of 0 or above 12 matches no case
        // and fills nothing.
        switch (testProjectArray.length){
            case 12:
                ll_testdata_all_item12.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item12.setText(testProjectArray[11]);

                // Keys are the kind code plus a zero-padded item number plus Low, High or Unit;
                // for a kind code K and item 12 they are K012Low, K012High and K012Unit.
                item12_low = preferences.getString(mTestKindCode + "012Low","0.0");
                item12_high = preferences.getString(mTestKindCode + "012High","0.0");
                // Range text is low, two dashes, high, so with no stored bounds it reads 0.0--0.0.
                tv_testdata_all_reference_item12.setText(item12_low + "--" + item12_high);
                tv_testdata_all_unit_item12.setText(preferences.getString(mTestKindCode + "012Unit", ""));
            case 11:
                ll_testdata_all_item11.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item11.setText(testProjectArray[10]);
                item11_low = preferences.getString(mTestKindCode + "011Low","0.0");
                item11_high = preferences.getString(mTestKindCode + "011High","0.0");
                tv_testdata_all_reference_item11.setText(item11_low+"--"+item11_high);
                tv_testdata_all_unit_item11.setText(preferences.getString(mTestKindCode + "011Unit",""));

            case 10:
                ll_testdata_all_item10.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item10.setText(testProjectArray[9]);
                item10_low = preferences.getString(mTestKindCode + "010Low","0.0");
                item10_high = preferences.getString(mTestKindCode + "010High","0.0");
                tv_testdata_all_reference_item10.setText(item10_low+"--"+item10_high);
                tv_testdata_all_unit_item10.setText(preferences.getString(mTestKindCode + "010Unit",""));

            case 9 :
                ll_testdata_all_item9.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item9.setText(testProjectArray[8]);
                item9_low = preferences.getString(mTestKindCode + "009Low","0.0");
                item9_high = preferences.getString(mTestKindCode + "009High","0.0");
                tv_testdata_all_reference_item9.setText(item9_low+"--"+item9_high);
                tv_testdata_all_unit_item9.setText(preferences.getString(mTestKindCode + "009Unit",""));

            case 8 :
                ll_testdata_all_item8.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item8.setText(testProjectArray[7]);
                item8_low = preferences.getString(mTestKindCode + "008Low","0.0");
                item8_high = preferences.getString(mTestKindCode + "008High","0.0");
                tv_testdata_all_reference_item8.setText(item8_low+"--"+item8_high);
                tv_testdata_all_unit_item8.setText(preferences.getString(mTestKindCode + "008Unit",""));

            case 7 :
                ll_testdata_all_item7.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item7.setText(testProjectArray[6]);
                item7_low = preferences.getString(mTestKindCode + "007Low","0.0");
                item7_high = preferences.getString(mTestKindCode + "007High","0.0");
                tv_testdata_all_reference_item7.setText(item7_low+"--"+item7_high);
                tv_testdata_all_unit_item7.setText(preferences.getString(mTestKindCode + "007Unit",""));

            case 6:
                ll_testdata_all_item6.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item6.setText(testProjectArray[5]);
                item6_low = preferences.getString(mTestKindCode + "006Low","0.0");
                item6_high = preferences.getString(mTestKindCode + "006High","0.0");
                tv_testdata_all_reference_item6.setText(item6_low+"--"+item6_high);
                tv_testdata_all_unit_item6.setText(preferences.getString(mTestKindCode + "006Unit",""));

            case 5:
                ll_testdata_all_item5.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item5.setText(testProjectArray[4]);
                item5_low = preferences.getString(mTestKindCode + "005Low","0.0");
                item5_high = preferences.getString(mTestKindCode + "005High","0.0");
                tv_testdata_all_reference_item5.setText(item5_low+"--"+item5_high);
                tv_testdata_all_unit_item5.setText(preferences.getString(mTestKindCode + "005Unit",""));

            case 4:
                ll_testdata_all_item4.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item4.setText(testProjectArray[3]);
                item4_low = preferences.getString(mTestKindCode + "004Low","0.0");
                item4_high = preferences.getString(mTestKindCode + "004High","0.0");
                tv_testdata_all_reference_item4.setText(item4_low+"--"+item4_high);
                tv_testdata_all_unit_item4.setText(preferences.getString(mTestKindCode + "004Unit",""));

            case 3:
                ll_testdata_all_item3.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item3.setText(testProjectArray[2]);
                item3_low = preferences.getString(mTestKindCode + "003Low","0.0");
                item3_high = preferences.getString(mTestKindCode + "003High","0.0");
                tv_testdata_all_reference_item3.setText(item3_low +"--"+item3_high);
                tv_testdata_all_unit_item3.setText(preferences.getString(mTestKindCode + "003Unit",""));

            case 2:
                ll_testdata_all_item2.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item2.setText(testProjectArray[1]);

                item2_low = preferences.getString(mTestKindCode + "002Low", "0.0");
                item2_high = preferences.getString(mTestKindCode + "002High", "0.0");
                tv_testdata_all_reference_item2.setText(item2_low + "--" + item2_high);
                tv_testdata_all_unit_item2.setText(preferences.getString(mTestKindCode + "002Unit", ""));

            case 1:
                ll_testdata_all_item1.setVisibility(View.VISIBLE);
                tv_testdata_all_name_item1.setText(testProjectArray[0]);

                item1_low = preferences.getString(mTestKindCode + "001Low","0.0");
                item1_high = preferences.getString(mTestKindCode + "001High","0.0");
                tv_testdata_all_reference_item1.setText(item1_low + "--" + item1_high);
                tv_testdata_all_unit_item1.setText(preferences.getString(mTestKindCode + "001Unit", ""));
                // This is the only break in the switch, reached after every case above it has
                // fallen through.
                break;
        }

        // All twelve value cells are cleared whatever the item count, so rows never show text
        // before the first record is displayed.
        tv_testdata_all_value_item1.setText("");
        tv_testdata_all_value_item2.setText("");
        tv_testdata_all_value_item3.setText("");
        tv_testdata_all_value_item4.setText("");
        tv_testdata_all_value_item5.setText("");
        tv_testdata_all_value_item6.setText("");
        tv_testdata_all_value_item7.setText("");
        tv_testdata_all_value_item8.setText("");
        tv_testdata_all_value_item9.setText("");
        tv_testdata_all_value_item10.setText("");
        tv_testdata_all_value_item11.setText("");
        tv_testdata_all_value_item12.setText("");

    }

    /**
     * Opens a picker seeded from the chosen label's current date and, once a date is set, stores
     * it and queues a reload; a code other than 1 or 2 leaves the picker at the current time and
     * updates no label.
     */
    public void showMonPicker(final int StartOrEnd) {
        final Calendar localCalendar = Calendar.getInstance();
        switch (StartOrEnd) {
            case 1:
                // strToDate falls back to the current date when the label text does not parse, so
                // the picker still opens.
                localCalendar.setTime(strToDate("yyyy-MM-dd",tv_yearandmonth_start.getText().toString()));
                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd",tv_yearandmonth_end.getText().toString()));
                break;
        }
        MonPickerDialog localMonPickerDialog = new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The month passed in is zero-based, just as the picker supplies it.
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The label and the matching field are both set from the same calendar, so the
                // text shown and the query bound stay equal.
                switch (StartOrEnd) {
                    case 1:
                        tv_yearandmonth_start.setText(clanderTodatetime(localCalendar,"yyyy-MM-dd"));
                        startDate = clanderTodatetime(localCalendar,"yyyy-MM-dd");
                        break;
                    case 2:
                        tv_yearandmonth_end.setText(clanderTodatetime(localCalendar,"yyyy-MM-dd"));
                        endDate =   clanderTodatetime(localCalendar,"yyyy-MM-dd");
                        break;
                }
                // Any date change reloads through the worker thread, even if the start date is now
                // after the end date.
                mSubHandler.sendEmptyMessage(GETAllData);
            }
        }, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));
        localMonPickerDialog.show();
    }

    /**
     * Parses date with the pattern style; on ParseException it prints the trace and returns the
     * current date instead of null.
     */
    public static Date strToDate(String style,String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        Date result = null;
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            result= new Date();
        }
        return result;
    }
    /**
     * Formats date with the pattern style in the default locale and time zone.
     */
    public static String dateToStr(String style,Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(date);
    }

    /**
     * Formats the calendar's current time with the pattern style; showMonPicker uses it to turn
     * picked dates into yyyy-MM-dd.
     */
    public static String clanderTodatetime(Calendar calendar,String style) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(calendar.getTime());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case GETALL:
                    progressDialog.dismiss();
                    String result = (String) msg.obj;

                    break;
            }
        }
    };

    /**
     * Loads the test results of the selected date range and shows them.
     * @param idCard
     * @param testKindCode
     */
    private void getAllData(final String idCard, final String testKindCode){
        // A dialog is created on the first load and reused on later ones, shown again only when it
        // is not already showing.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "Hold on", "waiting   ");
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }


        // Request parameters: the id, the yyyy-MM-dd window bounds and the kind code.
        Map<String, String> params = new HashMap<>();
        params.put("idCard",idCard);
        params.put("testTimeFrom",startDate);
        params.put("testTimeTo",endDate);
        params.put("testKindCode",testKindCode);

        // The call runs on the io scheduler and both callbacks run on the Android main thread, so
        // they may touch the views directly.
        RetrofitUtil.getService().testresult_get2(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        // Dismissed first so the dialog closes on every result path, including an
                        // empty body or a failed parse.
                        progressDialog.dismiss();
                        // An empty or null body is treated like a network problem and leaves the
                        // current list and display unchanged.
                        if (jsonStr==null || jsonStr.length()==0){
                            MyToast.show(getActivity(),"请检查网络设置！",Toast.LENGTH_SHORT);
                        }else {
                            jsonObject = Util.strToJson(jsonStr);
                            try {
                                // Only when success is true is the data array read; otherwise the
                                // server's msg text is shown and nothing else changes.
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    // With no records the value cells and time are blanked; with
                                    // more than one the arrow icons switch to green; with exactly
                                    // one the icons are left as they were.
                                    if (jsonArray.length() == 0) {
                                        clearViewValue();
                                    } else if (jsonArray.length() > 1) {
                                        image_left_info.setImageResource(R.mipmap.icon_left_green);
                                        image_right_info.setImageResource(R.mipmap.icon_right_green);
                                    }
                                    // The whole list is replaced, so records from an earlier date
                                    // window are dropped.
                                    testDataAllModelList = getTestDataAllModelList(jsonArray);
                                    // The previous index is kept when the new list is still long
                                    // enough; e.g. index 4 with 3 new records resets to 0.
                                    if (testDataAllModelListNumber >= testDataAllModelList.size()) {
                                        testDataAllModelListNumber = 0;
                                    }

                                    // Guards the list lookup inside showtestDataAllModelList,
                                    // which would fail on an empty list.
                                    if (testDataAllModelList.size() > 0) {
                                        showtestDataAllModelList(testDataAllModelListNumber);
                                    }

                                } else {
                                    MyToast.show(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, new Consumer<Throwable>() {
                    // Any error in the request or in the success callback ends up here and shows
                    // the network toast.
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        progressDialog.dismiss();
                        MyToast.show(getActivity(),"请检查网络设置！",Toast.LENGTH_SHORT);
                    }
                });

    }

    /**
     * Blanks the value cells and the time only; names, units and reference ranges stay as
     * initViewData set them.
     */
    private void clearViewValue(){
        tv_testdata_all_value_item12.setText("");
        tv_testdata_all_value_item11.setText("");
        tv_testdata_all_value_item10.setText("");
        tv_testdata_all_value_item9.setText("");
        tv_testdata_all_value_item8.setText("");
        tv_testdata_all_value_item7.setText("");
        tv_testdata_all_value_item6.setText("");
        tv_testdata_all_value_item5.setText("");
        tv_testdata_all_value_item4.setText("");
        tv_testdata_all_value_item3.setText("");
        tv_testdata_all_value_item2.setText("");
        tv_testdata_all_value_item1.setText("");
        tv_time_testdata_all.setText("");
    }

    /**
     * Builds one TestDataAllModel per record; missing item keys become empty strings.
     * @param jsonArray
     * @return
     */
    public ArrayList<TestDataAllModel> getTestDataAllModelList(JSONArray jsonArray ){
        // Returns a new list with one model per record that parses, in array order; a record
        // missing testTime, testKindCode or testKindName throws JSONException inside the try and
        // is left out.
        ArrayList<TestDataAllModel> testDataAllModels = new ArrayList<TestDataAllModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsOb = (JSONObject) jsonArray.opt(i);
            TestDataAllModel testDataAllModel = new TestDataAllModel();
            // Builds a string such as ;a;b; from the record's keys, so a lookup of ;key; matches
            // only a whole key and not a key that merely starts with it.
            StringBuffer keysStringBuffer = new StringBuffer(";");
            Iterator<String> iterator = jsOb.keys();
            while (iterator.hasNext()){
                String key = iterator.next().toString();
                keysStringBuffer.append(key+";");
            }
            String keys = keysStringBuffer.toString();
            try {
                testDataAllModel.setTestTime(jsOb.getString("testTime"));
                testDataAllModel.setKindCode(jsOb.getString("testKindCode"));
                testDataAllModel.setKindName(jsOb.getString("testKindName"));
                // Falls through like initViewData, so items n down to 1 are read for an array of
                // length n and higher items are never set.
                switch (testProjectArray.length) {
                    case 12:
                        // A missing key yields an empty string instead of a JSONException, so one
                        // absent item does not drop the whole record.
                        testDataAllModel.setItem12((!keys.contains(";" + mTestKindCode + "012;")) ? "" : jsOb.getString(mTestKindCode + "012"));
                    case 11:
                        testDataAllModel.setItem11((!keys.contains(";" + mTestKindCode + "011;")) ? "" : jsOb.getString(mTestKindCode + "011"));
                    case 10:
                        testDataAllModel.setItem10((!keys.contains(";" + mTestKindCode + "010;")) ? "" : jsOb.getString(mTestKindCode + "010"));
                    case 9:
                        testDataAllModel.setItem9((!keys.contains(";" + mTestKindCode + "009;")) ? "" : jsOb.getString(mTestKindCode + "009"));
                    case 8:
                        testDataAllModel.setItem8((!keys.contains(";" + mTestKindCode + "008;")) ? "" : jsOb.getString(mTestKindCode + "008"));
                    case 7:
                        testDataAllModel.setItem7((!keys.contains(";" + mTestKindCode + "007;")) ? "" : jsOb.getString(mTestKindCode + "007"));
                    case 6:
                        testDataAllModel.setItem6((!keys.contains(";" + mTestKindCode + "006;")) ? "" : jsOb.getString(mTestKindCode + "006"));
                    case 5:
                        testDataAllModel.setItem5((!keys.contains(";" + mTestKindCode + "005;")) ? "" : jsOb.getString(mTestKindCode + "005"));
                    case 4:
                        testDataAllModel.setItem4((!keys.contains(";" + mTestKindCode + "004;")) ? "" : jsOb.getString(mTestKindCode + "004"));
                    case 3:
                        testDataAllModel.setItem3((!keys.contains(";" + mTestKindCode + "003;")) ? "" : jsOb.getString(mTestKindCode + "003"));
                    case 2:
                        testDataAllModel.setItem2((!keys.contains(";" + mTestKindCode + "002;")) ? "" : jsOb.getString(mTestKindCode + "002"));
                    case 1:
                        testDataAllModel.setItem1((!keys.contains(";" + mTestKindCode + "001;")) ? "" : jsOb.getString(mTestKindCode + "001"));
                        break;
                }
                // Reached only when every getString above succeeded, which is why a failed record
                // is never added.
                testDataAllModels.add(testDataAllModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return testDataAllModels;
    }

    /**
     * Shows the record at the given position of testDataAllModelList.
     */
    public void showtestDataAllModelList(int showNumber){

        // kind "107" delivers coded integers that are converted to display values once (a shown
        // "+1" is not a code); an item that is not a code is shown as it is
        if (mTestKindCode.equals("107")&& testDataAllModelList.get(showNumber).getItem1().matches("\\d+")){
            // Each converted value is written back into the stored model, so leaving a record and
            // coming back shows the stored text without converting it again.
            String LEUvalue = GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem1()),"LEU");
            String BLDvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem6()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem6()),"BLD") : testDataAllModelList.get(showNumber).getItem6();
            String PROvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem4()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem4()),"PRO") : testDataAllModelList.get(showNumber).getItem4();
            String UBGvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem3()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem3()),"UBG") : testDataAllModelList.get(showNumber).getItem3();
            String NITvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem2()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem2()),"NIT") : testDataAllModelList.get(showNumber).getItem2();
            String VCvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem11()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem11()),"VC") : testDataAllModelList.get(showNumber).getItem11();
            String GLUvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem10()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem10()),"GLU") : testDataAllModelList.get(showNumber).getItem10();
            String BILvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem9()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem9()),"BIL") : testDataAllModelList.get(showNumber).getItem9();
            String KETvalue = Util.isInteger(testDataAllModelList.get(showNumber).getItem8()) ? GMPUIhelper.getvalueForDec(Integer.parseInt(testDataAllModelList.get(showNumber).getItem8()),"KET") : testDataAllModelList.get(showNumber).getItem8();

            // Items 5, 7 and 12 are not touched by the conversion and are shown exactly as
            // received.
            testDataAllModelList.get(showNumber).setItem1(LEUvalue);
            testDataAllModelList.get(showNumber).setItem2(NITvalue);
            testDataAllModelList.get(showNumber).setItem3(UBGvalue);
            testDataAllModelList.get(showNumber).setItem4(PROvalue);
            testDataAllModelList.get(showNumber).setItem6(BLDvalue);
            testDataAllModelList.get(showNumber).setItem8(KETvalue);
            testDataAllModelList.get(showNumber).setItem9(BILvalue);
            testDataAllModelList.get(showNumber).setItem10(GLUvalue);
            testDataAllModelList.get(showNumber).setItem11(VCvalue);
        }

        // showNumber must be in 0..size-1, since the list lookup has no bounds check of its own.
        tv_time_testdata_all.setText(testDataAllModelList.get(showNumber).getTestTime());

        // Reference ranges are read from preferences again on every display, so ranges saved after
        // initViewData are picked up on the next record shown.
        SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        // Same fall-through as in initViewData: the item count n fills value and range for rows n
        // down to 1, and higher rows keep whatever they showed before.
        switch (testProjectArray.length) {
            case 12:
                // The value comes from the model while the range is rebuilt from the preference
                // keys, e.g. K012Low--K012High, with 0.0 for a missing bound.
                tv_testdata_all_value_item12.setText(testDataAllModelList.get(showNumber).getItem12());
                tv_testdata_all_reference_item12.setText(preferences.getString(mTestKindCode + "012Low", "0.0") + "--" + preferences.getString(mTestKindCode + "012High", "0.0"));
            case 11:
                tv_testdata_all_value_item11.setText(testDataAllModelList.get(showNumber).getItem11());
                tv_testdata_all_reference_item11.setText(preferences.getString(mTestKindCode + "011Low", "0.0") + "--" + preferences.getString(mTestKindCode + "011High", "0.0"));

            case 10:
                tv_testdata_all_value_item10.setText(testDataAllModelList.get(showNumber).getItem10());
                tv_testdata_all_reference_item10.setText(preferences.getString(mTestKindCode + "010Low", "0.0") + "--" + preferences.getString(mTestKindCode + "010High", "0.0"));

            case 9:
                tv_testdata_all_value_item9.setText(testDataAllModelList.get(showNumber).getItem9());
                tv_testdata_all_reference_item9.setText(preferences.getString(mTestKindCode + "009Low", "0.0") + "--" + preferences.getString(mTestKindCode + "009High", "0.0"));

            case 8:
                tv_testdata_all_value_item8.setText(testDataAllModelList.get(showNumber).getItem8());
                tv_testdata_all_reference_item8.setText(preferences.getString(mTestKindCode + "008Low", "0.0") + "--" + preferences.getString(mTestKindCode + "008High", "0.0"));
            case 7:
                tv_testdata_all_value_item7.setText(testDataAllModelList.get(showNumber).getItem7());
                tv_testdata_all_reference_item7.setText(preferences.getString(mTestKindCode + "007Low", "0.0") + "--" + preferences.getString(mTestKindCode + "007High", "0.0"));
            case 6:
                tv_testdata_all_value_item6.setText(testDataAllModelList.get(showNumber).getItem6());
                tv_testdata_all_reference_item6.setText(preferences.getString(mTestKindCode + "006Low", "0.0") + "--" + preferences.getString(mTestKindCode + "006High", "0.0"));
            case 5:
                tv_testdata_all_value_item5.setText(testDataAllModelList.get(showNumber).getItem5());
                tv_testdata_all_reference_item5.setText(preferences.getString(mTestKindCode + "005Low", "0.0") + "--" + preferences.getString(mTestKindCode + "005High", "0.0"));
            case 4:
                tv_testdata_all_value_item4.setText(testDataAllModelList.get(showNumber).getItem4());
                tv_testdata_all_reference_item4.setText(preferences.getString(mTestKindCode + "004Low", "0.0") + "--" + preferences.getString(mTestKindCode + "004High", "0.0"));

            case 3:
                tv_testdata_all_value_item3.setText(testDataAllModelList.get(showNumber).getItem3());
                tv_testdata_all_reference_item3.setText(preferences.getString(mTestKindCode + "003Low", "0.0") + "--" + preferences.getString(mTestKindCode + "003High", "0.0"));

            case 2:
                tv_testdata_all_value_item2.setText(testDataAllModelList.get(showNumber).getItem2());
                tv_testdata_all_reference_item2.setText(preferences.getString(mTestKindCode + "002Low", "0.0") + "--" + preferences.getString(mTestKindCode + "002High", "0.0"));

            case 1:
                tv_testdata_all_value_item1.setText(testDataAllModelList.get(showNumber).getItem1());
                tv_testdata_all_reference_item1.setText(preferences.getString(mTestKindCode + "001Low", "0.0") + "--" + preferences.getString(mTestKindCode + "001High", "0.0"));
                // Only after row 1 is filled does the switch end, so every configured row is
                // refreshed for the record on display.
                break;
        }

    }

}
