/*
 * Shows one measured test item in a single-page ViewPager and lets the user switch it through two
 * list dialogs, first a test kind and then an item of that kind. The constructor's item list seeds
 * the first page, while a background thread sends a signed request for all of those kinds. The
 * reply arrives on the main thread and is parsed into kind names and per-kind item lists, which
 * the dialogs read later. Picking an item rebuilds the page with a new FragmentTestDataSmart and a
 * fresh adapter. childList and kindcodelist are static, so every instance shares them, and each
 * reply replaces them.
 */
package com.fentalia.meikangpatient.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MeasureDataActivity20160330;
import com.fentalia.meikangpatient.bean.TestProjectItem;
import com.fentalia.meikangpatient.inter.DialogSelectCallBack;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.DialogUtil;
import com.fentalia.meikangpatient.utils.Md5Utils;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMeasureDataChartSmart extends FragmentMeasureDataChart implements View.OnClickListener {

	private ViewPager pager;
	private MyPagerAdapter adapter;
	private int testItemCode;
	private ArrayList<Fragment> fragmentsList;
	private String[] testProjectArray;

	private String[] kindname;
	private String[] itemname;
	private TextView tv_show_item_smart;
	/**
	 * Index preselected in both dialogs; nothing in this class assigns it, so it stays at 0.
	 */
	private int mPosition;
	private static ArrayList<String> groupList;
	/**
	 * Holds one item list per entry of kindcodelist, in the same order. explainData fills it.
	 */
	private static ArrayList<List<TestProjectItem>> childList;
	private static ArrayList<String> groupkindnameList;
	private static ArrayList<String> kindcodelist;
	private static ArrayList<String> itemcodelist;
	/**
	 * Items passed in by the caller. The list must be non-empty, because its first item supplies
	 * the initial page and label.
	 */
	private ArrayList<TestProjectItem> testProjectItems;
	public FragmentMeasureDataChartSmart(ArrayList<TestProjectItem> testProjectItems){
		this.testProjectItems=testProjectItems;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root view.
		View view=inflater.inflate(R.layout.fragment_measure_data_chart_smart, null);
		// explainData writes to tv_show_item_smart, which initView binds. This works because the
		// reply is posted to the main thread and cannot run until onCreateView has returned.
		initData();
		initView(view);
		return view;
	}
	private void initData() {
		testProjectArray=new String[testProjectItems.size()];
		for (int i=0;i<testProjectItems.size();i++){
			testProjectArray[i]=testProjectItems.get(i).getName();
		}
		// The thread only builds the parameters and subscribes; the request itself runs on the io
		// scheduler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getItemCode();
			}
		}).start();
	}

	private void initView(View view) {
		tv_show_item_smart= (TextView) view.findViewById(R.id.tv_show_item_smart);
		tv_show_item_smart.setOnClickListener(this);
		tv_show_item_smart.setText(testProjectItems.get(0).getName());
		tv_dateandtime= (TextView) view.findViewById(R.id.tv_dateandtime);
		tv_value= (TextView) view.findViewById(R.id.tv_value);
		tv_unit= (TextView) view.findViewById(R.id.tv_unit);
		//ViewPager初始化
		fragmentsList=new ArrayList<Fragment>();
		// The first page shows the caller's first item, before any server reply arrives.
		fragmentsList.add(new FragmentTestDataSmart(testProjectItems.get(0).getItemCode(),testProjectItems.get(0).getName(),String.valueOf(testProjectItems.get(0).getKindCode())));
		// These three static flags are set to 1 whenever a new FragmentTestDataSmart page is
		// built, here and in refreshUIAboutSmartItem.
		FragmentTestDataSmart.testitemchange1=1;
		FragmentTestDataSmart.testitemchange2=1;
		FragmentTestDataSmart.testitemchange3=1;
		pager = (ViewPager)view.findViewById(R.id.view_pager);
		// The adapter uses the hosting activity's fragment manager taken from a static context,
		// not this fragment's child manager; the cast fails if that context is not a
		// FragmentActivity.
		// The outer pager measures this page while the fragment manager is still adding it, so this
		// pager gets its adapter afterwards and adds its own page in a later pass.
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setAdapter(adapter = new MyPagerAdapter(((FragmentActivity)MeasureDataActivity20160330.context).getSupportFragmentManager(),fragmentsList,new String[]{""}));
			}
		});
	}


	/**
	 * 获取智能化首页检测项目信息
	 */
	private void getItemCode() {
		Map<String, String> params = new HashMap<>();
		// Kind codes are joined with commas in list order, so codes 3, 7 and 9 give "3,7,9", and a
		// single item gives "3" with no comma.
		String testKindCodes="";
		for(int i=0;i<testProjectItems.size();i++){
			if (i==0){
				testKindCodes=String.valueOf(testProjectItems.get(i).getKindCode());
			}else {
				testKindCodes=testKindCodes+","+String.valueOf(testProjectItems.get(i).getKindCode());
			}
		}
		params.put("testKindCode", testKindCodes);
		// 获取当前时间戳
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		// Adding 0 days leaves the date unchanged, so the timestamp is the current local time.
		ca.add(Calendar.DAY_OF_MONTH, 0);
		Date E_date = ca.getTime();
		// Gives fourteen digits with no separators: year, month, day, hour, minute and second.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
		String starttime = sf.format(E_date);
		params.put("timestamp", starttime);
		// 将时间戳和密钥拼接
		String signmd5 = Md5Utils.md5(starttime + "YOUR_SIGN_SECRET");
		params.put("sign", signmd5);
		// Both callbacks run on the main thread, which lets explainData and MyToast work with
		// views directly.
		RetrofitUtil.getService().getAllTestProjectKind(params)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
					@Override
					public void accept(@NonNull String s) throws Exception {
						// A null or empty body is reported with the same message as a network
						// error.
						if (s == null || s.length() == 0) {
							MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
							return;
						}
						JSONObject jsonObject = Util.strToJson(s);
						try {
							// Parsing happens only when the success flag is true; otherwise the
							// server's msg text is shown. A missing field throws JSONException,
							// which is caught, so nothing is shown in that case.
							if (jsonObject.getBoolean("success")) {
								JSONArray jsonArray = jsonObject.getJSONArray("data");

								explainData(jsonArray);
							} else {
								MyToast.show(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(@NonNull Throwable throwable) throws Exception {
						MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
					}
				});
	}

	private void explainData(JSONArray jsonArray) {
		// Each reply builds new lists instead of appending, so kinds from an earlier reply are
		// dropped.
		kindcodelist=new ArrayList<>();
		itemcodelist=new ArrayList<>();
	    childList=new ArrayList<>();
		kindname=new String[jsonArray.length()];
		itemname=new String[jsonArray.length()];
		for(int i=0;i<jsonArray.length();i++){
			// First pass: one kind name and one code per array entry. If an entry's fields fail to
			// parse, its kindname slot stays null or its code is left out of kindcodelist.
			JSONObject jsOb =(JSONObject)jsonArray.opt(i);
			try {
				kindname[i]=jsOb.getString("testKindName");
				kindcodelist.add(jsOb.getString("testKindCode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Second pass groups items by kind code. For each code it scans every entry's items array
		// and keeps the items whose testKindCode matches, so an item listed under another entry
		// still lands in its own kind. With 4 codes and 30 items in total, that makes 120
		// comparisons.
		for(int i=0;i<kindcodelist.size();i++){
			ArrayList<TestProjectItem> childTemp= new ArrayList<>() ;
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject object = (JSONObject) jsonArray.opt(j);
				try {
					JSONArray jsonitems = object.getJSONArray("items");
					if (jsonitems.length()>0) {
						for (int k = 0; k < jsonitems.length(); k++) {
							JSONObject jsObitem = (JSONObject) jsonitems.opt(k);
							TestProjectItem item=new TestProjectItem();
							item.setName(jsObitem.getString("testItemName"));
							item.setenname(jsObitem.getString("testItemNameEn"));
							// Codes arrive as strings and are parsed to int for TestProjectItem;
							// the string form is kept for the match below.
							item.setItemCode(Integer.parseInt(jsObitem.getString("testItemCode")));
							item.setKindCode(Integer.parseInt(jsObitem.getString("testKindCode")));
							String kindcodepd=jsObitem.getString("testKindCode");
							if(kindcodelist.get(i).toString().equals(kindcodepd)){
								childTemp.add(item);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// A kind with no matching items still gets an empty list, which keeps childList
			// index-aligned with kindcodelist.
			childList.add(childTemp);
		}

			// The label switches from the caller's first item to the first item of the first kind
			// in the reply.
			tv_show_item_smart.setText(childList.get(0).get(0).getName());


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_show_item_smart:
				// 大类还没取到（请求未返回或已失败）时不弹出选择框
				if (kindname == null) {
					break;
				}
				// The chosen kind's items become the second dialog's list. The page changes only
				// after the second choice.
				DialogUtil.dialogListSelect(getActivity(), kindname, mPosition, "选择显示大类", new DialogSelectCallBack() {
					@Override
					public void select(final int kindIndex) {
						// kindIndex indexes childList, which lines up with kindname only when every
						// group parsed.
						List<TestProjectItem> itemonekindlist=childList.get(kindIndex);
						// An empty kind gets an empty item list, so the second dialog offers nothing
						// to pick.
						if (itemonekindlist.size()>0){
							itemname=new String[itemonekindlist.size()];
							for(int i=0;i<itemonekindlist.size();i++){
								itemname[i]=itemonekindlist.get(i).getName();
							}
						} else {
							itemname=new String[0];
						}
						DialogUtil.dialogListSelect(getActivity(), itemname, mPosition, "选择显示项目", new DialogSelectCallBack() {
							@Override
							public void select(final int itemIndex) {
								// kindIndex and itemIndex together address one TestProjectItem in
								// childList.
								refreshUIAboutSmartItem(kindIndex,itemIndex);
							}
						});
					}
				});
				break;
			default:
				break;
		}
	}

	private void refreshUIAboutSmartItem(int kindIndex, int itemIndex) {
		// The label and the new page both read the same childList entry, so they always name the
		// same item.
		tv_show_item_smart.setText(childList.get(kindIndex).get(itemIndex).getName());
		// A new list and a new adapter replace the old ones instead of going through setData. The
		// adapter is given the activity's fragment manager, as in initView.
		fragmentsList=new ArrayList<Fragment>();
		fragmentsList.add(new FragmentTestDataSmart(childList.get(kindIndex).get(itemIndex).getItemCode(),childList.get(kindIndex).get(itemIndex).getName(),String.valueOf(childList.get(kindIndex).get(itemIndex).getKindCode())));
		FragmentTestDataSmart.testitemchange1=1;
		FragmentTestDataSmart.testitemchange2=1;
		FragmentTestDataSmart.testitemchange3=1;
		pager.setAdapter(adapter = new MyPagerAdapter(((FragmentActivity)MeasureDataActivity20160330.context).getSupportFragmentManager(),fragmentsList,new String[]{""}));
	}

	private static final int GetSmartItemName =1;
	private static final int GETITEM=2;
	// 在主线程里面处理消息
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
				case GetSmartItemName:
					String jgresult = (String) msg.obj;
					break;
				default:
					break;
			}
		};
	};
	/**
	 * A fixed-list pager adapter: page count and pages come from fragmentsList, and titles come
	 * from the names given to the constructor.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter
	{
		private final List<String> catalogs=new ArrayList<String>();
		private ArrayList<Fragment> fragmentsList;
		public MyPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] names)
		{
			super(fm);
			// Titles are copied by position. getPageTitle needs at least as many names as pages,
			// which holds here with one name and one page.
			for (int i=0; i<names.length; i++)
			{
				catalogs.add(names[i]);
			}
			this.fragmentsList = fragments;
		}
		//重新设置数据
		public void setData(ArrayList<Fragment> fragments)
		{
			// Swaps in a new page list, and notifyDataSetChanged makes the pager query getCount
			// and the pages again.
			this.fragmentsList = fragments;
			this.notifyDataSetChanged();
		}
		@Override
		public CharSequence getPageTitle(int position)
		{
			return catalogs.get(position);
		}
		@Override
		public int getCount()
		{
			return fragmentsList.size();
		}
		@Override
		public Fragment getItem(int position)
		{
			return fragmentsList.get(position);
		}
	}
}
