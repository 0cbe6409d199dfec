/*
 * Shows a list of exam records for the current ID card between a start and an end date, and lets
 * the user change either date with a month picker. The range starts as the first day of the
 * current month through today. Picking a date or pulling to refresh posts a message to a
 * background looper, which calls getData. getData sends the request on an IO scheduler and handles
 * the reply on the main thread, where refreshGetData rebuilds the two parallel lists that
 * MyAdapter reads. onResume refills those lists with six generated entries.
 */
package com.fentalia.meikangpatient.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.MonPickerDialog;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.SimpleFooter;
import com.fentalia.meikangpatient.widget.SimpleHeader;
import com.fentalia.meikangpatient.widget.ZrcListView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMeasureDataTextSuger extends Fragment implements View.OnClickListener {
	private TextView tv_yearandmonth_start;
	private TextView tv_yearandmonth_end;
	private LinearLayout ll_yearandmonth_start;
	private LinearLayout ll_yearandmonth_end;
	private ZrcListView listView;
	private MyAdapter adapter;
	private Handler handler;
	/**
	 * Page index used by loadMore. It starts at -1 and loadMore increments it before reading, so
	 * the first call reads names[0].
	 */
	private int pageId = -1;
	/**
	 * Four rows of fifteen date strings; each loadMore call appends one row.
	 */
	private static final String[][] names = { { "2001-05-15", "2002-05-16", "2003-05-17", "2004-05-18", "2005-05-19",
			"2006-05-20", "2007-05-21", "2008-05-22", "2009-05-23", "2010-05-24", "2011-05-25", "2012-05-26",
			"2013-05-27", "2014-05-28", "2015-05-29" },
			{ "2001-05-15", "2002-05-16", "2003-05-17", "2004-05-18", "2005-05-19", "2006-05-20", "2007-05-21",
					"2008-05-22", "2009-05-23", "2010-05-24", "2011-05-25", "2012-05-26", "2013-05-27", "2014-05-28",
					"2015-05-29" },
			{ "2001-05-15", "2002-05-16", "2003-05-17", "2004-05-18", "2005-05-19", "2006-05-20", "2007-05-21",
					"2008-05-22", "2009-05-23", "2010-05-24", "2011-05-25", "2012-05-26", "2013-05-27", "2014-05-28",
					"2015-05-29" },
			{ "2001-05-15", "2002-05-16", "2003-05-17", "2004-05-18", "2005-05-19", "2006-05-20", "2007-05-21",
					"2008-05-22", "2009-05-23", "2010-05-24", "2011-05-25", "2012-05-26", "2013-05-27", "2014-05-28",
					"2015-05-29" } };

	private ArrayList<String> testDates = new ArrayList<String>();
	/**
	 * These two lists run in parallel and back MyAdapter. The item count comes from lastExamDates,
	 * while getView reads both lists at the same position, so every writer must keep them the same
	 * length. The list is null until first filled, and getCount treats null as empty.
	 */
	private ArrayList<String> lastExamDates;
	private ArrayList<String> mkExamCodes;
	/**
	 * The message code that asks mSubHandler to reload from the server.
	 */
	private static final int GETAllTime = 1;

	/**
	 * These yyyy-MM-dd bounds are sent as examDateFrom and examDateTo. They are set by
	 * initHandlerThread and changed by the month picker.
	 */
	private String startDate;
	private String endDate;

	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_measure_data_text_suger, null);
		// initHandlerThread must run first. It sets the startDate and endDate that initView writes
		// into the two labels, and it creates the mSubHandler that the refresh listener posts to.
		initHandlerThread();
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume, replaces both lists with six generated entries and reports the refresh
		// as successful.
		addSimulationData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quits the looper of the thread created in onCreateView, so the thread ends with its
		// view.
		mSubHandler.getLooper().quit();
	}

	private Handler mSubHandler;

	private void initHandlerThread() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		endDate = sDateFormat.format(new java.util.Date());
		// The first eight characters keep the year, month and trailing dash, and appending 01
		// gives the first day of the current month. The default range is therefore the current
		// month up to today.
		startDate = endDate.substring(0, 8) + "01";

		// Network requests are started from this thread's looper; onCreateView starts a new thread
		// on every call and onDestroyView quits it.
		HandlerThread getDataThread = new HandlerThread("getDataThread");
		getDataThread.start();
		mSubHandler = new Handler(getDataThread.getLooper(), mSubCallback);
	}

	/**
	 * Runs on getDataThread; GETAllTime starts a request with the current ID card and date range.
	 * Returning false lets the Handler's own handleMessage run as well, which does nothing here.
	 */
	private Handler.Callback mSubCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GETAllTime:
				getData(1, SystemConst.idCard);
				break;

			default:
				break;
			}
			return false;
		}
	};

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String obj = (String) msg.obj;
				break;

			default:
				break;
			}
		}
	};

	private void initView(View view) {
		listView = (ZrcListView) view.findViewById(R.id.zListView);

		tv_yearandmonth_start = (TextView) view.findViewById(R.id.tv_yearandmonth_start);
		tv_yearandmonth_end = (TextView) view.findViewById(R.id.tv_yearandmonth_end);
		ll_yearandmonth_start = (LinearLayout) view.findViewById(R.id.ll_yearandmonth_start);
		ll_yearandmonth_end = (LinearLayout) view.findViewById(R.id.ll_yearandmonth_end);

		// The labels hold dates in the same yyyy-MM-dd form that showMonPicker later parses back.
		tv_yearandmonth_start.setText(startDate);
		tv_yearandmonth_end.setText(endDate);

		ll_yearandmonth_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values 1 and 2 tell showMonPicker which label to read and which field to
				// update.
				final int start = 1;
				showMonPicker(start);
			}
		});

		ll_yearandmonth_end.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int end = 2;
				showMonPicker(end);
			}
		});

		handler = new Handler();

		final float density = getResources().getDisplayMetrics().density;

		listView.setFirstTopOffset((int) (0 * density));

		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);

		// 设置列表项出现动画（可选）
		listView.setItemAnimForTopIn(R.anim.topitem_in);
		listView.setItemAnimForBottomIn(R.anim.bottomitem_in);

		// 下拉刷新事件回调（必须处理）
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				// Pull-to-refresh posts to the background looper rather than calling getData
				// directly.
				mSubHandler.sendEmptyMessage(GETAllTime);
			}
		});

		// 加载更多事件回调（可选）
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});

		adapter = new MyAdapter(getActivity());
		listView.setAdapter(adapter);
		// Starts a refresh, which fires the refresh listener above and so loads data from the
		// server.
		listView.refresh(); // 主动下拉刷新

		listView.setOnItemLongClickListener(new ZrcListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(ZrcListView parent, View view, int position, long id) {
				return true;
			}
		});

		listView.setOnItemClickListener(new ZrcListView.OnItemClickListener() {

			@Override
			public void onItemClick(ZrcListView parent, View view, int position, long id) {
			}
		});
	}

	@SuppressLint("NewApi")
	private void showSelectDialog() {
		new AlertDialog.Builder(getActivity()).setTitle("删除")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	private void refresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 首次刷新总是成功，之后随机失败
				boolean ok = ((int) (Math.random() * 2)) == 0 || pageId == -1;
				if (!ok) {
					listView.setRefreshFail("加载失败");
				} else {
					pageId = 0;
					lastExamDates = new ArrayList<String>();
					for (String name : names[0]) {
						lastExamDates.add(name);
					}
					adapter.notifyDataSetChanged();
					listView.setRefreshSuccess("加载成功"); // 通知加载成功
					listView.startLoadMore(); // 开启LoadingMore功能
				}
			}
		}, 500);
	}

	private void loadMore() {
		// After 500 ms on the main-thread handler, moves pageId on and appends that row of names
		// to lastExamDates. With four rows, pageIds 0 to 3 append, and the next call stops
		// load-more.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageId++;
				if (pageId < names.length) {
					for (String name : names[pageId]) {
						lastExamDates.add(name);
					}
					adapter.notifyDataSetChanged();
					listView.setLoadMoreSuccess(); // 通知加载成功
				} else {
					listView.stopLoadMore();
				}
			}
		}, 500);
	}

	public void showMonPicker(final int StartOrEnd) {
		Calendar localCalendar = Calendar.getInstance();
		switch (StartOrEnd) {
		case 1:
			// Seeds the picker from the label text; if that text doesn't parse, strToDate falls
			// back to the current time.
			localCalendar.setTime(strToDate("yyyy-MM-dd", tv_yearandmonth_start.getText().toString()));
			break;
		case 2:
			localCalendar.setTime(strToDate("yyyy-MM-dd", tv_yearandmonth_end.getText().toString()));
			break;
		default:
			break;
		}
		MonPickerDialog localMonPickerDialog = new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based like Calendar.MONTH, so it is set without any offset.
				localCalendar.set(Calendar.YEAR, year);
				localCalendar.set(Calendar.MONTH, monthOfYear);
				localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				switch (StartOrEnd) {
				case 1:
					tv_yearandmonth_start.setText(clanderTodatetime(localCalendar, "yyyy-MM-dd"));
					startDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
					break;
				case 2:
					tv_yearandmonth_end.setText(clanderTodatetime(localCalendar, "yyyy-MM-dd"));
					endDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
					break;
				default:
					break;
				}

				// Once either bound changes, the new range is reloaded through the background
				// looper.
				mSubHandler.sendEmptyMessage(GETAllTime);
			}
		}, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));

		localMonPickerDialog.show();
	}

	/**
	 * Never returns null: on a ParseException it returns the current date. A new SimpleDateFormat
	 * is built on each call because the class holds mutable state.
	 */
	public static Date strToDate(String style, String date) {
		Date parsedDate = null;
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		try {
			parsedDate = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			parsedDate = new Date();
		}
		return parsedDate;
	}

	public static String dateToStr(String style, Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		return formatter.format(date);
	}

	public static String clanderTodatetime(Calendar calendar, String style) {
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		return formatter.format(calendar.getTime());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * 模拟数据
	 */
	private void addSimulationData() {
		lastExamDates = new ArrayList<String>();
		mkExamCodes = new ArrayList<String>();
		for (int j = 0; j < 6; j++) {
			lastExamDates.add("ExamDates" + j);
			mkExamCodes.add("ExamCodes" + j);
		}

		adapter.notifyDataSetChanged();
		listView.setRefreshSuccess("加载成功"); // 通知加载成功
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The list is null until onResume or a server reply first fills it.
			return lastExamDates == null ? 0 : lastExamDates.size();
		}

		@Override
		public Object getItem(int position) {
			return lastExamDates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are recycled, and the ViewHolder stored as the tag avoids repeating
			// findViewById for each reused row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_measure_data_suger, null);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.tv_value_0 = (TextView) convertView.findViewById(R.id.tv_value_0);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_date.setText(lastExamDates.get(position));
			// Relies on mkExamCodes being at least as long as lastExamDates at every position the
			// adapter reports.
			holder.tv_value_0.setText(mkExamCodes.get(position));
			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView tv_date;
		public TextView tv_value_0;
	}

	private void refreshGetData(JSONArray jsonArray) {
		// New lists replace the old ones rather than clearing them, and the adapter reads them
		// through the fields. For example, if three entries arrive and the second lacks
		// mkExamCode, the JSONException skips that entry and both lists hold two items.
		lastExamDates = new ArrayList<String>();
		mkExamCodes = new ArrayList<String>();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject jsOb = (JSONObject) jsonArray.opt(i);
			try {
				// 两个字段都读取成功后再添加，保持两个列表长度一致
				String lastExamDate = jsOb.getString("lastExamDate");
				String mkExamCode = jsOb.getString("mkExamCode");
				lastExamDates.add(lastExamDate);
				mkExamCodes.add(mkExamCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		adapter.notifyDataSetChanged();
		listView.setRefreshSuccess("加载成功"); // 通知加载成功
	}

	/**
	 * 按身份证号和日期范围获取体检记录列表
	 */
	private void getData(final int testItemCode, final String idCard) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("idCard", idCard);
		params.put("examDateFrom", startDate);
		params.put("examDateTo", endDate);

		// The request runs on the IO scheduler, and both callbacks run on the main thread because
		// they touch the adapter, the list view and toasts.
		RetrofitUtil.getService().Physicalexam_getList(params).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
					@Override
					public void accept(@NonNull String jsonStr) throws Exception {
						// An empty or null body is treated as a network failure. The refresh is
						// ended with the failure text and a toast asks the user to check the
						// network.
						if (jsonStr == null || jsonStr.length() == 0) {
							adapter.notifyDataSetChanged();
							listView.setRefreshSuccess("加载失败");
							MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
							return;
						}

						JSONObject jsonObject = Util.strToJson(jsonStr);
						try {
							// The server's success flag decides the outcome. When it is false, the
							// server's msg is shown and the refresh fails. A JSON error here is
							// only printed.
							if (jsonObject.getBoolean("success")) {
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								refreshGetData(jsonArray);
							} else {
								listView.setRefreshFail("加载失败");
								MyToast.show(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(@NonNull Throwable throwable) throws Exception {
						// Any error from the request ends the refresh as a failure and shows the
						// network toast.
						listView.setRefreshFail("加载失败");
						MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
					}
				});

	}

}
