/*
 * Fetches a patient's measurement results and shows them in an expandable list, one group per
 * distinct test time with that time's records as children. onCreateView sets a date window from
 * the first day of the month six months back up to today, builds the item-code filter and patient
 * id from SharedPreferences, then posts GetList to a background HandlerThread. getList sends a
 * Retrofit request on the io scheduler; the reply is handled on the main thread, where explainData
 * rebuilds groupList and childList and refreshes the adapter. patientId, testItemCodes, the dates
 * and mSubHandler are static, so they are shared across instances. The adapter picks one of two
 * row layouts by dataType and flags values outside a reference range.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.TestProjectItem;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.GMPUIhelper;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.PopMeasureDataSelect;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group and child clicks return false, so ExpandableListView keeps its own expand and collapse
 * handling; onClick does nothing.
 */
public class FragmentMeasureDataText extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Sent in the request map, and -1 switches the adapter to the smart layout through dataType.
     */
    private int deviceId;
    /**
     * Stays 0 unless deviceId is -1; getChildView uses the smart row layout only when this is 1.
     */
    private int dataType;
    private ExpandableListView expandableListView;
    private MyexpandableListAdapter adapter;
    /**
     * Distinct testTime strings in first-seen order; index i here pairs with index i in childList.
     */
    private ArrayList<String> groupList;
    /**
     * One list per group, same length and order as groupList; explainData replaces both lists on
     * each reply.
     */
    private ArrayList<List<TestProjectItem>> childList;
    /**
     * Candidate items; their names are the SharedPreferences keys and their item codes make up
     * testItemCodes.
     */
    ArrayList<TestProjectItem> testProjectItems;

    public static long patientId;
    public static String testItemCodes;
    public static String startDate;
    public static String endDate;
    private TextView tv_noData;
    /**
     * Looper thread on which mSubHandler runs mSubCallback, so getList is started off the main
     * thread.
     */
    private HandlerThread getDataThread;

    /**
     * Resets the shared code filter before any view exists; only deviceId == -1 changes dataType
     * from its default of 0.
     */
    public FragmentMeasureDataText(int deviceId, ArrayList<TestProjectItem> testProjectItems) {
        super();
        this.deviceId = deviceId;
        this.testProjectItems = testProjectItems;

        testItemCodes = "";

        if (deviceId == -1)
            dataType = 1;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: initHandlerThread creates mSubHandler, which is used at the end, and
        // initData must create the empty lists before initialView builds the adapter, whose
        // getGroupCount reads groupList.
        View view = inflater.inflate(R.layout.fragment_measure_data_text, null);
        initHandlerThread();
        initData();
        initialView(view);
        // Runs getList on getDataThread via mSubCallback; the list fills in later, when the reply
        // arrives.
        mSubHandler.sendEmptyMessage(GetList);
        return view;

    }

    private void initHandlerThread() {
        // With the pattern yyyy-MM-dd every formatted date is 10 characters long, which the
        // substring below relies on.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        endDate = sDateFormat.format(new Date());

        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        // Calendar.add rolls the year back when needed, so six months before an early month lands
        // in the previous year.
        ca.add(Calendar.MONTH, -6);
        Date lastMonth = ca.getTime();
        startDate = sDateFormat.format(lastMonth);

        // The first 8 characters are the "yyyy-MM-" prefix, so replacing the day with "01" starts
        // the window on the first day of that month.
        startDate = startDate.substring(0, 8) + "01";


        // A new HandlerThread is started each time the view is created, and onDestroyView quits
        // it.
        getDataThread = new HandlerThread("getDataThread");
        getDataThread.start();
        // mSubHandler is static, so each new view replaces the handler seen by setTestProjectItems
        // and any other caller.
        mSubHandler = new Handler(getDataThread.getLooper(), mSubCallback);
        PopMeasureDataSelect.initDate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // HandlerThread.quit drops messages still queued, so a pending GetList posted before this
        // is not run.
        getDataThread.quit();
    }

    private void initialView(View view) {

        tv_noData = (TextView) view.findViewById(R.id.tv_noData);

        expandableListView = (ExpandableListView) view.findViewById(R.id.els_measure_data);
        // The adapter reads the outer groupList and childList fields directly, so it reflects
        // whatever explainData last assigned once notifyDataSetChanged is called.
        adapter = new MyexpandableListAdapter(getActivity());
        expandableListView.setAdapter(adapter);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnItemLongClickListener(onItemLongClickListener);

        //默认展开所有列表
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // groupList is still empty here, so this loop runs zero times; explainData expands the
            // groups again once data arrives.
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Converts the flat list position to a packed position; getPackedPositionChild gives -1 for
     * group rows, so only a group header opens the dialog. It returns true for every row,
     * consuming the long click.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            //判断点击的是组元素
            long packedPosition = expandableListView.getExpandableListPosition(position);
            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

            if (childPosition == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示");
                builder.setMessage("您试图要删除该条数据，确定删除吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // A null listener just dismisses the dialog.
                builder.setNegativeButton("取消", null);
                builder.show();

            }
            return true;
        }
    };

    @Override
    public void onClick(View v) {
    }

    /**
     * Recomputes testItemCodes and patientId from preferences, then starts with empty lists so the
     * adapter reports zero groups until data is loaded.
     */
    void initData() {
        getMeasureProjectChecked();
        groupList = new ArrayList<String>();
        childList = new ArrayList<List<TestProjectItem>>();

    }

    //获取选中状态的测量项目的itemcode，未选中任何项目时取全部
    public void getMeasureProjectChecked() {
        // Joins the codes of items whose name maps to true in the preference file, then strips the
        // trailing comma; with codes 104001, 104002 and 105001 and only the first and third
        // checked, the result is "104001,105001". With none checked, every code is used. An empty
        // testProjectItems leaves the string empty and the substring at index -1 throws.
        testItemCodes = "";
        SharedPreferences preferences = getActivity().getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE);
        for (int i = 0; i < testProjectItems.size(); i++) {
            // Preferences are keyed by the item's display name, not by its item code.
            if (preferences.getBoolean(testProjectItems.get(i).getName(), false)) {
                testItemCodes += testProjectItems.get(i).getItemCode() + ",";
            }
        }

        if (!testItemCodes.equals("")) {
            testItemCodes = testItemCodes.substring(0, testItemCodes.length() - 1);
        } else {
            for (int i = 0; i < testProjectItems.size(); i++) {
                testItemCodes += testProjectItems.get(i).getItemCode() + ",";
            }

            testItemCodes = testItemCodes.substring(0, testItemCodes.length() - 1);
        }

        //家人选中ID
        patientId = preferences.getLong("被选中的家庭成员ID", SystemConst.patientId);

    }

    /**
     * Replaces the candidate items, rebuilds the filter and posts a reload; mSubHandler must
     * already exist, so this needs onCreateView to have run.
     */
    public void setTestProjectItems(ArrayList<TestProjectItem> testProjectItems) {
        this.testProjectItems = testProjectItems;
        getMeasureProjectChecked();
        mSubHandler.sendEmptyMessage(GetList);
    }

    /**
     * Builds group and child rows from groupList and childList, and chooses the child layout from
     * dataType.
     */
    class MyexpandableListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private Context context;

        public MyexpandableListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Relies on childList having an entry for every group index, which explainData keeps
            // by adding one list per group.
            return childList.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public TestProjectItem getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, so they change whenever explainData reorders the groups.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            // Holder pattern: a recycled convertView carries its looked-up views in its tag, so
            // findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group_measure_data, null);
                groupHolder = new GroupHolder();
                groupHolder.tv_group_date = (TextView) convertView.findViewById(R.id.tv_group_date);
                groupHolder.iv_group_image = (ImageView) convertView.findViewById(R.id.iv_group_image);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            groupHolder.tv_group_date.setText(getGroup(groupPosition).toString());
            // The arrow icon follows the expanded state passed in by the list.
            if (isExpanded) {
                groupHolder.iv_group_image.setImageResource(R.mipmap.icon_group_hide);
            } else {
                groupHolder.iv_group_image.setImageResource(R.mipmap.icon_group_show);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        @Override
        public View getChildView(final int groupPosition,
                                 final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // Smart layout: shows kind and item icons, the English name and a reference range
            // taken from the record itself.
            if (dataType == 1) {
                ChildHolder childHolder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_child_measure_data_smart, null);
                    childHolder = new ChildHolder();
                    childHolder.tv_child_time = (TextView) convertView.findViewById(R.id.tv_child_time);
                    childHolder.iv_type_icon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
                    childHolder.tv_child_name = (TextView) convertView.findViewById(R.id.tv_child_name);
                    childHolder.tv_child_enname = (TextView) convertView.findViewById(R.id.tv_child_enname);
                    childHolder.image_testkind = (ImageView) convertView.findViewById(R.id.image_testkind);
                    childHolder.tv_child_value = (TextView) convertView.findViewById(R.id.tv_child_value);
                    childHolder.tv_child_unit = (TextView) convertView.findViewById(R.id.tv_child_unit);
                    childHolder.tv_child_reference = (TextView) convertView.findViewById(R.id.tv_child_reference);
                    childHolder.iv_child_type = (ImageView) convertView.findViewById(R.id.iv_child_type);
                    childHolder.iv_child_warn = (ImageView) convertView.findViewById(R.id.iv_child_warn);
                    childHolder.iv_belong = (ImageView) convertView.findViewById(R.id.iv_belong);
                    convertView.setTag(childHolder);
                } else {
                    childHolder = (ChildHolder) convertView.getTag();
                }
                // Parses the record's value string and throws NumberFormatException if it is not
                // numeric. BigDecimal(double) uses the exact binary value, so 3.14159 shows 3.14
                // but 2.675 shows 2.67.
                Double value = Double.valueOf(getChild(groupPosition, childPosition).getValue());
                double roundedValue = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);

                // 0.0 stands for no bound on either side. org.json getString returns "null" for a
                // JSON null, which is why the literal string is compared.
                Double low = 0.0;
                Double high = 0.0;

                if (!getChild(groupPosition, childPosition).getconsultLow().equals("null")) {
                    // A low of 9999 is taken as no lower bound, so low stays 0.
                    if (Double.valueOf(getChild(groupPosition, childPosition).getconsultLow()) == 9999) {
                        low = 0.0;
                    } else {
                        low = Double.valueOf(getChild(groupPosition, childPosition).getconsultLow());
                    }
                }
                // Unlike low, a high of 9999 is kept as is, so only values above 9999 are flagged
                // high in that case.
                if (!getChild(groupPosition, childPosition).getconsultHigh().equals("null")) {
                    high = Double.valueOf(getChild(groupPosition, childPosition).getconsultHigh());
                }

                // Shows the time from the 12th character on, dropping the date prefix that the
                // group header already shows; strings shorter than 11 characters throw.
                childHolder.tv_child_time.setText(getChild(groupPosition, childPosition).getTime().substring(11));
                childHolder.tv_child_name.setText(getChild(groupPosition, childPosition).getName());
                childHolder.tv_child_value.setText(String.valueOf(roundedValue));
                childHolder.tv_child_unit.setText(getChild(groupPosition, childPosition).getUnit());
                childHolder.iv_child_type.setImageResource(R.mipmap.icon_devices_smart);
                // Clears any bitmap left on a recycled row.
                childHolder.iv_belong.setImageBitmap(null);
                TestProjectItem bean = getChild(groupPosition, childPosition);

                // Kind codes 201 to 209 each get their own icon; any other code uses testkind_10.
                if (bean.getKindCode() == 201) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_01);
                } else if (bean.getKindCode() == 202) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_02);
                } else if (bean.getKindCode() == 203) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_03);
                } else if (bean.getKindCode() == 204) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_04);
                } else if (bean.getKindCode() == 205) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_05);
                } else if (bean.getKindCode() == 206) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_06);
                } else if (bean.getKindCode() == 207) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_07);
                } else if (bean.getKindCode() == 208) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_08);
                } else if (bean.getKindCode() == 209) {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_09);
                } else {
                    childHolder.image_testkind.setImageResource(R.mipmap.testkind_10);
                }

                // Icons are chosen by exact match on the record's display name.
                if (bean.getName().equals("同型半胱氨酸")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.hcy);
                } else if (bean.getName().equals("糖化血红蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.hba1c);
                } else if (bean.getName().equals("白蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.alb);
                } else if (bean.getName().equals("糖化白蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.ga);
                } else if (bean.getName().equals("葡萄糖")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.glu);
                } else if (bean.getName().equals("胱抑素C")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.cys_c);
                } else if (bean.getName().equals("肌酐")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.cr);
                } else if (bean.getName().equals("尿素氮")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.bun);
                } else if (bean.getName().equals("β2-微球蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.b2_mg);
                } else if (bean.getName().equals("尿微量白蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.malb);
                } else if (bean.getName().equals("尿酸")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.ua);
                } else if (bean.getName().equals("甘油三酯")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.tg);
                } else if (bean.getName().equals("总胆固醇")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.t_ch);
                } else if (bean.getName().equals("低密度脂蛋白胆固醇")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.ldl_c);
                } else if (bean.getName().equals("高密度脂蛋白胆固醇")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.hdl_c);
                } else if (bean.getName().equals("谷氨酸氨基转移酶")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.ast);
                } else if (bean.getName().equals("丙氨酸氨基转移酶")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.alt);
                } else if (bean.getName().equals("降钙素原")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.pct);
                } else if (bean.getName().equals("超敏C反应蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.hs_crp);
                } else if (bean.getName().equals("胃蛋白酶原I")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.pgl);
                } else if (bean.getName().equals("胃蛋白酶原II")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.pgll);
                } else if (bean.getName().equals("抗环瓜氨酸肽抗体")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.ccp);
                } else if (bean.getName().equals("类风湿因子")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.rf);
                } else if (bean.getName().equals("甲胎蛋白")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.afp);
                } else if (bean.getName().equals("癌胚抗原")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.cea);
                } else if (bean.getName().equals("唾液酸")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.sa);
                } else if (bean.getName().equals("α-淀粉酶")) {
                    childHolder.iv_type_icon.setImageResource(R.mipmap.a_amy);
                }


                // Wraps the English name in parentheses next to the display name.
                childHolder.tv_child_enname.setText("(" + getChild(groupPosition, childPosition).getenname() + ")");
                // A 9999 sentinel on one side makes the range one-sided: high 9999 shows ">low"
                // and low 9999 or "null" shows "<high".
                if (!getChild(groupPosition, childPosition).getconsultHigh().equals("null")) {
                    if (Double.valueOf(getChild(groupPosition, childPosition).getconsultHigh()) == 9999 && !getChild(groupPosition, childPosition).getconsultLow().equals("null") && Double.valueOf(getChild(groupPosition, childPosition).getconsultLow()) != 9999) {
                        childHolder.tv_child_reference.setText(">" + getChild(groupPosition, childPosition).getconsultLow());
                    } else if (Double.valueOf(getChild(groupPosition, childPosition).getconsultHigh()) != 9999 && (getChild(groupPosition, childPosition).getconsultLow().equals("null") || Double.valueOf(getChild(groupPosition, childPosition).getconsultLow()) == 9999)) {
                        childHolder.tv_child_reference.setText("<" + getChild(groupPosition, childPosition).getconsultHigh());
                    } else {
                        // Both bounds are real numbers here, so the text reads low--high, such as
                        // "3.9--6.1".
                        childHolder.tv_child_reference.setText((getChild(groupPosition, childPosition).getconsultLow()) + "--" + (getChild(groupPosition, childPosition).getconsultHigh()));
                    }
                } else {
                    // With no high bound, the reference column shows the fixed placeholder.
                    childHolder.tv_child_reference.setText("无");
                }


                // Compares the unrounded value. With low 3.9 and high 6.1, a value of 7.2 gets the
                // high icon, 3.0 gets the low icon and 5.0 gets none.
                if (value > high) {
                    childHolder.iv_child_warn.setImageResource(R.mipmap.icon_warn_high);
                } else if (value < low) {
                    childHolder.iv_child_warn.setImageResource(R.mipmap.icon_warn_low);
                } else {
                    childHolder.iv_child_warn.setImageBitmap(null);
                }

                // A high of 0 means no usable upper bound, so any warning is cleared. With low 2
                // and high "null", a value of 5 is above 0 and first gets the high icon, then
                // loses it here.
                if (high == 0) {
                    childHolder.iv_child_warn.setImageBitmap(null);
                }

            } else {
                // Device layout: reference ranges come from the ReferenceValue preferences instead
                // of the record, and the item icon comes from getDraw.
                ChildHolder childHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_child_measure_data, null);
                    childHolder = new ChildHolder();
                    childHolder.tv_child_time = (TextView) convertView.findViewById(R.id.tv_child_time);
                    childHolder.tv_child_name = (TextView) convertView.findViewById(R.id.tv_child_name);
                    childHolder.tv_child_value = (TextView) convertView.findViewById(R.id.tv_child_value);
                    childHolder.tv_child_unit = (TextView) convertView.findViewById(R.id.tv_child_unit);
                    childHolder.iv_child_type = (ImageView) convertView.findViewById(R.id.iv_child_type);
                    childHolder.iv_child_warn = (ImageView) convertView.findViewById(R.id.iv_child_warn);
                    convertView.setTag(childHolder);
                } else {
                    childHolder = (ChildHolder) convertView.getTag();
                }

                Double value = Double.valueOf(getChild(groupPosition, childPosition).getValue());
                SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
                // Keys are the item code plus "Low" or "High", so item 104001 reads "104001Low"
                // and "104001High". The default "0.0" means no stored range, which ends with no
                // warning icon below.
                Double low = Double.valueOf(preferences.getString(getChild(groupPosition, childPosition).getItemCode() + "Low", "0.0"));
                Double high = Double.valueOf(preferences.getString(getChild(groupPosition, childPosition).getItemCode() + "High", "0.0"));
                // The raw string is kept because urine grades are looked up from the unparsed
                // value.
                String displayValue = getChild(groupPosition, childPosition).getValue();
                double roundedValue = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                DecimalFormat df = new DecimalFormat("###.00");
                df.format(value);

                // Urine rows show their grade from displayValue; the others show roundedValue.
                if (getChild(groupPosition, childPosition).getKindCode() == 107) {
                    // getUrineValue parses this raw string as an integer, so a fractional urine
                    // value would throw.
                    displayValue = getUrineValue(getChild(groupPosition, childPosition).getItemCode(), displayValue);
                } else {
                    displayValue = String.valueOf(roundedValue);
                }


                childHolder.tv_child_time.setText(getChild(groupPosition, childPosition).getTime().substring(11));
                childHolder.tv_child_name.setText(getChild(groupPosition, childPosition).getName());
                childHolder.tv_child_value.setText(displayValue);
                childHolder.tv_child_unit.setText(getChild(groupPosition, childPosition).getUnit());
                // getDraw returns 0 for codes it does not list, which leaves the ImageView with no
                // drawable.
                childHolder.iv_child_type.setImageResource(getDraw(getChild(groupPosition, childPosition).getItemCode()));
                // Same rule as the smart layout: the high icon if above high, the low icon if
                // below low, and nothing when high is 0.
                if (value > high) {
                    childHolder.iv_child_warn.setImageResource(R.mipmap.icon_warn_high);
                } else if (value < low) {
                    childHolder.iv_child_warn.setImageResource(R.mipmap.icon_warn_low);
                } else {
                    childHolder.iv_child_warn.setImageBitmap(null);
                }

                if (high == 0) {
                    childHolder.iv_child_warn.setImageBitmap(null);
                }
            }
            return convertView;
        }
    }

    /**
     * Returning false lets the list expand or collapse the group itself.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    /**
     * No action on child taps; false leaves the default handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    /**
     * Views of one group row, cached in the row's tag.
     */
    class GroupHolder {
        TextView tv_group_date;
        ImageView iv_group_image;
    }

    /**
     * Shared by both child layouts. The device layout fills only time, name, value, unit, type and
     * warn, so the other fields are null on those rows and only the smart branch touches them.
     */
    class ChildHolder {
        TextView tv_child_time;
        TextView tv_child_name;
        TextView tv_child_value;
        TextView tv_child_unit;
        TextView tv_child_reference;
        ImageView iv_child_type;
        ImageView iv_type_icon;
        ImageView image_testkind;
        TextView tv_child_enname;
        ImageView iv_child_warn;
        ImageView iv_belong;
    }

    /**
     * Maps a urine item code to its abbreviation and passes the integer value with it to
     * GMPUIhelper.getvalueForDec. Codes 107005 and 107007, whose icons in getDraw are the pH and
     * SG ones, return the raw value untouched. Unknown codes keep the "LEU" default.
     */
    private String getUrineValue(int ItemCode, String value) {
        String ItemEName = "LEU";
        // The int is switched on as a string, so 107004 becomes "107004" and selects "PRO".
        switch (ItemCode + "") {
            case "107001": ItemEName = "LEU";break;
            case "107002": ItemEName = "NIT";break;
            case "107003": ItemEName = "UBG";break;
            case "107004": ItemEName = "PRO";break;
            case "107005": return value;
            case "107006": ItemEName = "BLD";break;
            case "107007": return value;
            case "107008": ItemEName = "KET";break;
            case "107009": ItemEName = "BIL";break;
            case "107010": ItemEName = "GLU";break;
            case "107011": ItemEName = "VC";break;
            default: break;
        }

        value = GMPUIhelper.getvalueForDec(Integer.parseInt(value), ItemEName);
        return value;
    }

    /**
     * Maps an item code to its row icon, returning 0 when the code is not listed.
     */
    private int getDraw(int ItemCode) {

        int ItemDraw = 0;
        switch (ItemCode + "") {
            case "101005": ItemDraw = R.mipmap.icon_ear50;break;
            case "101007": ItemDraw = R.mipmap.icon_weight40;break;
            case "102001": ItemDraw = R.mipmap.icon_fat40;break;
            case "102002": ItemDraw = R.mipmap.icon_bone40;break;
            case "102003": ItemDraw = R.mipmap.icon_muscle40;break;
            case "102004": ItemDraw = R.mipmap.icon_water40;break;
            case "102005": ItemDraw = R.mipmap.icon_calorie40;break;
            case "102006": ItemDraw = R.mipmap.icon_bmi40;break;
            case "104001": ItemDraw = R.mipmap.icon_systolic50;break;
            case "104002": ItemDraw = R.mipmap.icon_diastolic50;break;
            case "104003": ItemDraw = R.mipmap.icon_pulse50;break;
            case "105001": ItemDraw = R.mipmap.icon_before50;break;
            case "105002": ItemDraw = R.mipmap.icon_after50;break;
            case "107001": ItemDraw = R.mipmap.icon_leu40;break;
            case "107002": ItemDraw = R.mipmap.icon_nit40;break;
            case "107003": ItemDraw = R.mipmap.icon_ubg40;break;
            case "107004": ItemDraw = R.mipmap.icon_pro40;break;
            case "107005": ItemDraw = R.mipmap.icon_ph40;break;
            case "107006": ItemDraw = R.mipmap.icon_bld40;break;
            case "107007": ItemDraw = R.mipmap.icon_sg40;break;
            case "107008": ItemDraw = R.mipmap.icon_ket40;break;
            case "107009": ItemDraw = R.mipmap.icon_bil40;break;
            case "107010": ItemDraw = R.mipmap.icon_glu40;break;
            case "107011": ItemDraw = R.mipmap.icon_vc40;break;
            default: break;
        }

        return ItemDraw;
    }

    /**
     * Runs on getDataThread. Returning false lets Handler's own handleMessage run too, and the
     * base version does nothing.
     */
    private Handler.Callback mSubCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case GetList:
                    // getList only builds the request and subscribes; the network call runs on the
                    // io scheduler, so this thread is not blocked while it waits.
                    getList();
                    break;

                default:
                    break;
            }
            return false;
        }

    };

    /**
     * Message code handled by mSubCallback.
     */
    public static final int GetList = 2;


    /**
     * Static and reassigned on every onCreateView, so with several instances the handler from the
     * latest view is the one used.
     */
    public static Handler mSubHandler;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GetList:
                    String jsonStr = (String) msg.obj;
                    break;

                default:
                    break;
            }
        }
    };

    private void getList() {
        // Request fields: the patient, the ID card from SystemConst, the date window and the
        // comma-joined item codes.
        Map<String, String> params = new HashMap<String, String>();
        params.put("patientId", "" + patientId);
        params.put("IDCard", SystemConst.idCard);
        params.put("MKMedicalinstrumentId", "" + deviceId);
        params.put("DataType", "" + dataType);
        params.put("TimeFrom", startDate);
        params.put("TimeTo", endDate);
        params.put("TestItemCode", testItemCodes);
        // Paging fields: the request asks for at most 100 records starting at offset 0.
        params.put("iDisplayStart", "0");
        params.put("iDisplayLength", "100");


        // These two keys are written again with empty strings after being set above; since a map
        // keeps only the last put, the request sends empty values for MKMedicalinstrumentId and
        // DataType, not the computed ones. patientId keeps the chosen family member.
        params.put("MKMedicalinstrumentId", "");
        params.put("DataType", "");


        // subscribeOn moves the call to the io scheduler and observeOn brings both consumers back
        // to the main thread, where they can touch the views and adapter.
        RetrofitUtil.getService().testresult_getListByDay(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        // An empty or null body is reported as a network problem, as are errors
                        // from the stream.
                        if (jsonStr == null || jsonStr.length() == 0) {
                            MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
                        } else {
                            // A missing "success" or "data" key throws JSONException, which is
                            // only printed, leaving the list unchanged.
                            JSONObject jsonObject = Util.strToJson(jsonStr);
                            try {
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    // explainData runs before the visibility check, so an empty
                                    // array clears the list and then shows tv_noData.
                                    explainData(jsonArray);
                                    if (jsonArray.length() == 0) {
                                        tv_noData.setVisibility(View.VISIBLE);

                                    } else {
                                        tv_noData.setVisibility(View.GONE);
                                    }
                                } else {
                                    // On failure the server's msg is shown and the previous list
                                    // stays on screen.
                                    MyToast.show(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });


    }

    /**
     * Groups records by testTime: the first pass collects distinct times in first-seen order, the
     * second scans the whole array once per group, so work grows with groups times records. With
     * record times T1, T2, T1 the groups are [T1, T2] and the children are [[r0, r2], [r1]]. A
     * record missing any key is skipped by its JSONException; a non-numeric code throws
     * NumberFormatException, which is not caught here.
     */
    private void explainData(JSONArray jsonArray) {
        groupList = new ArrayList<>();
        childList = new ArrayList<List<TestProjectItem>>();

        // Scratch array indexed like jsonArray; only the group list built from it is used later.
        String[] testDatas = new String[jsonArray.length()];

        //获得所有时间
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = (JSONObject) jsonArray.opt(i);
            try {

                testDatas[i] = object.getString("testTime");
                String s = testDatas[i];
                // A linear contains check keeps the first occurrence of each time and its order.
                if (groupList.contains(s) == false) {
                    groupList.add(s);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < groupList.size(); i++) {
            ArrayList<TestProjectItem> childTemp = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsOb = (JSONObject) jsonArray.opt(j);
                try {
                    // An item is built for every record on each group pass and kept only when its
                    // testTime equals this group's time.
                    TestProjectItem item = new TestProjectItem();
                    item.setName(jsOb.getString("testItemName"));
                    item.setkindname(jsOb.getString("testKindName"));
                    item.setenname(jsOb.getString("testItemNameEn"));
                    item.setTime(jsOb.getString("testTime"));
                    item.setValue(jsOb.getString("testValue"));
                    item.setItemCode(Integer.parseInt(jsOb.getString("testItemCode")));
                    item.setKindCode(Integer.parseInt(jsOb.getString("testKindCode")));
                    item.setUnit(jsOb.getString("valueUnit"));
                    item.setconsultLow(jsOb.getString("consultLow"));
                    item.setconsultHigh(jsOb.getString("consultHigh"));

                    String testTime = jsOb.getString("testTime");

                    if (groupList.get(i).toString().equals(testTime)) {
                        childTemp.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            childList.add(childTemp);
        }
        // Safe to call here because the reply is observed on the main thread; the adapter reads
        // the fields just reassigned.
        adapter.notifyDataSetChanged();
        //默认展开所有列表
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Expands every group, so all children are visible after each load.
            expandableListView.expandGroup(i);
        }

    }
}
