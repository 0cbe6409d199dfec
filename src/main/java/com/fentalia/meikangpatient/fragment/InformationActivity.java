/*
 * Shows a news tab with an auto-scrolling headline carousel above a paged article list, both
 * filled from the same listArticleData endpoint through ApiStoreSDK. onCreateView calls initView,
 * which wires the list and pager and then starts two requests. initheaddate fetches up to three
 * headlines (itemCode 10003), and when that call completes, initData builds the dots, the pager
 * adapter and the carousel timer. loadArticles fetches list articles (itemCode 10004). Headlines
 * live in ndcheadlist and list articles in ndclist; each success callback clears and rebuilds its
 * list, and the pager, caption, dots and item clicks all read from these lists.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.apistore.sdk.ApiCallBack;
import com.baidu.apistore.sdk.ApiStoreSDK;
import com.baidu.apistore.sdk.network.Parameters;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.IPConstants;
import com.fentalia.meikangpatient.activity.InfoNcdActivity;
import com.fentalia.meikangpatient.adapter.InfoNcdAdapter;
import com.fentalia.meikangpatient.bean.Ad;
import com.fentalia.meikangpatient.model.InfoNcdModel;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.SimpleFooter;
import com.fentalia.meikangpatient.widget.ZrcListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationActivity extends Fragment {

    private View view;
    private Handler handler;
    private ZrcListView mListViewinfo;
    private InfoNcdAdapter adapter;
    private boolean isBack;
    private JSONObject jsonObject;
    private List<Ad> adlist=new ArrayList<Ad>();
    private ViewPager viewPager;
    private TextView tvText;
    private LinearLayout linearDot;

    /**
     * Current page, starting at 1. loadArticles asks for pageId*10 rows from offset 0, and its
     * success path checks pageId == 1 to choose between making a new adapter and updating the
     * existing one.
     */
    private int pageId = 1;      //第几次下拉对应的必须是10的倍数
    /**
     * Shown at the start of each loadArticles call and dismissed in its onComplete, onError or
     * catch paths.
     */
    private ProgressDialog progressDialog;

    private final int infolisthand = 0x02;

    /**
     * Rows of the article list. They are rebuilt whole on every loadArticles success and indexed
     * by list position when a row is tapped.
     */
    private List<InfoNcdModel> ndclist =new ArrayList<InfoNcdModel>();
    /**
     * Headline articles for the carousel. Its size sets the pager count, the number of dots and
     * the modulus used to pick the caption.
     */
    private List<InfoNcdModel> ndcheadlist =new ArrayList<InfoNcdModel>();


    /**
     * A fresh Handler is created per view; the carousel timer uses the separate field carouselHandler
     * instead.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_info_tab2, null);
        handler = new Handler();
        initView(view);
        return view;
    }

    /**
     * Stops the carousel loop; the next onCreateView starts it again once the headlines arrive.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        carouselHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 初始化布局控件 下拉刷新，上拉加载，动画等
     *
     * @param view
     */
    private void initView(View view) {
        mListViewinfo = (ZrcListView) view.findViewById(R.id.info_list2);
        float density = getResources().getDisplayMetrics().density;
        mListViewinfo.setFirstTopOffset((int) (0 * density));
        SimpleFooter footer = new SimpleFooter(view.getContext());
        footer.setCircleColor(0xff33bbee);
        mListViewinfo.setFootable(footer);
        mListViewinfo.setItemAnimForTopIn(R.anim.topitem_in);
        mListViewinfo.setItemAnimForBottomIn(R.anim.bottomitem_in);

        mListViewinfo.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
            }
        });

        // Reaching the list bottom posts loadMore, which bumps pageId and reloads a larger window
        // of rows.
        mListViewinfo.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();     //上拉加载
            }
        });
        mListViewinfo.setOnItemClickListener(new ZrcListView.OnItemClickListener() {
                                                 @Override
                                                 public void onItemClick(ZrcListView parent, View view, int position, long id) {
                                                     Intent intent = new Intent();
                                                     intent.setClass(getActivity(), InfoNcdActivity.class);
                                                     Bundle mBundle = new Bundle();
                                                     // The tapped row position indexes ndclist directly,
                                                     // so the adapter's rows must line up one-to-one with
                                                     // ndclist.
                                                     mBundle.putSerializable("InfoNcdModel", ndclist.get(position));
                                                     intent.putExtras(mBundle);
                                                     startActivity(intent);
                                                 }

                                             }

        );
        mListViewinfo.startLoadMore();// 设置滚功到低部自动执行加载更多

        viewPager = (ViewPager) view.findViewById(R.id.viewpager1);
        tvText = (TextView) view.findViewById(R.id.tvTest1);
        linearDot = (LinearLayout) view.findViewById(R.id.dot1);

        // These lookups replace the viewpager1, tvTest1 and dot1 views found just above, so the
        // carousel, caption and dots all use the second set.
        viewPager = (ViewPager) view.findViewById(R.id.viewpager2);
        tvText = (TextView) view.findViewById(R.id.tvTest2);
        linearDot = (LinearLayout) view.findViewById(R.id.dot2);

        // The page listener goes on before any adapter exists; initData sets the adapter later,
        // from the headline callback.
        initListener();

        // The two requests run independently. The carousel is built only after the headline
        // request completes, while the list fills as soon as its own response arrives.
        initheaddate();

        loadArticles(pageId);
    }

    private void initheaddate() {
        try {
            Parameters para = new Parameters();
            // Asks for the first three headline rows (offset 0, limit 3) of item code 10003.
            para.put("offset", "0");
            para.put("itemCode", "10003");
            para.put("limit", "3");
            // 设置连接超时时长
            ApiStoreSDK.setConnectTimeout(20000);
            // 发起API调用
            ApiStoreSDK.execute(IPConstants.server("http://articles.example/release/app/listArticleData"),
                    "POST", para, new ApiCallBack() {
                        @Override
                        public void onSuccess(int status, String responseString) {
                            Log.i("sdkdemo", "onSuccess");
                            // Cleared before parsing so that a repeated call never appends to
                            // earlier headlines.
                            ndcheadlist.clear();
                            JSONObject object = Util.strToJson(responseString);
                            try {
                                JSONArray jsArray = object.getJSONArray("rows");
                                for (int i = 0; i < jsArray.length(); i++) {
                                    JSONObject jsOb = (JSONObject) jsArray.opt(i);
                                    InfoNcdModel article = new InfoNcdModel();
                                    article.setId(jsOb.getString("id"));
                                    // A path without "http" is treated as server-relative and gets
                                    // the server base prefixed; full URLs pass through unchanged.
                                    if (jsOb.getString("headImageUrl").contains("http")) {
                                        article.setheadImageUrl(jsOb.getString("headImageUrl"));
                                    } else {
                                        article.setheadImageUrl(IPConstants.server("http://articles.example") + jsOb.getString("headImageUrl"));
                                    }
                                    article.settitle(jsOb.getString("title"));
                                    article.setcontent(jsOb.getString("content"));
                                    article.setauthor(jsOb.getString("author"));
                                    article.setisDel(jsOb.getString("isDel"));

                                    ndcheadlist.add(article);
                                }

                            } catch (JSONException e) {
                                // A missing key or a missing rows array stops parsing at that
                                // point; rows added before it stay in ndcheadlist.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                            Log.i("sdkdemo", "onComplete");
                            // initData runs from onComplete rather than onSuccess. If parsing left
                            // ndcheadlist empty, the pager gets a count of zero and
                            // updateTextAndDot returns early.
                            initData();
                        }

                        @Override
                        public void onError(int status, String responseString, Exception e) {
                            // Errors are only logged, and ndcheadlist keeps whatever it held
                            // before.
                            Log.i("sdkdemo", "onError, status: " + status);
                            Log.i("sdkdemo",
                                    "errMsg: " + (e == null ? "" : e.getMessage()));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * 下拉刷新事件，从第一页重新加载
     */
    private void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Resets to the first page, so the success path builds a new adapter instead of
                // updating the old one.
                pageId = 1;
                loadArticles(pageId);
            }
        });
    }

    /**
     * 上拉加载更多事件，加载下一页
     */
    private void loadMore() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // pageId is incremented before loading, so the first load-more after the initial
                // page asks for page 2, which is a limit of 20 rows.
                pageId++;
                if (pageId > 1) {

                    loadArticles(pageId);
                } else {
                    mListViewinfo.stopLoadMore();
                }

            }
        });
    }

    /**
     * 为ViewPager设置监听器
     */
    private void initListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            public void onPageSelected(int position) {
                updateTextAndDot();
            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * 弄一些假数据填充集合
     */
    private void initData() {
        // Three fixed Ad entries are appended on each call; the pager adapter picks one by
        // position modulo their count.
        adlist.add(new Ad(R.mipmap.a,
                "第一券网官方招募合作商家，快来报名了"));
        adlist.add(new Ad(R.mipmap.b,
                "海量优惠券　免费领取中　ing..."));
        adlist.add(new Ad(R.mipmap.c,
                "去论坛发帖、回帖、赚积分　安卓源码伴你成长"));

        initDots();
        viewPager.setAdapter(new MyViewPager());
        // Starts from the middle of the int range, rounded down to a multiple of the headline
        // count so that index % size is 0 and the first headline is captioned. With three
        // headlines, 1073741823 % 3 is 0, so the index stays 1073741823. An empty list uses
        // divisor 1 to avoid dividing by zero.
        int index = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2
                % (ndcheadlist.size() == 0 ? 1 : ndcheadlist.size());
        viewPager.setCurrentItem(index);
        updateTextAndDot();
        // The first advance comes 3 s after the carousel is built; later ones follow the handler's
        // own delay.
        carouselHandler.sendEmptyMessageDelayed(0, 3000);// 发消息，让图片循环显示
    }

    /**
     * 从数据源初始化数据
     *
     * @param pagenum 下标从1开始 1~n
     */
    private void loadArticles(int pagenum) {
        try{
            // The dialog opens before the request so it covers the whole load; each exit path
            // below dismisses it.
            progressDialog=ProgressDialog.show(getActivity(),"加载中","请稍等...");
        Parameters para = new Parameters();
        para.put("offset", "0");
        para.put("itemCode", "10004");
        // The offset stays 0 and the limit grows with the page, so each page reloads all earlier
        // rows too: page 3 requests rows 0 to 29.
        para.put("limit",String.valueOf(pagenum*10));
        // 设置连接超时时长
        ApiStoreSDK.setConnectTimeout(20000);
        // 发起API调用
        ApiStoreSDK.execute(IPConstants.server("http://articles.example/release/app/listArticleData"),
                "POST", para, new ApiCallBack() {
                    @Override
                    public void onSuccess(int status, String responseString) {
                        // Cleared because the response already holds every row up to this page;
                        // appending would duplicate the earlier rows.
                        ndclist.clear();
                        JSONObject object = Util.strToJson(responseString);
                        try {
                            JSONArray jsArray = object.getJSONArray("rows");
                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONObject jsOb = (JSONObject) jsArray.opt(i);
                                InfoNcdModel article = new InfoNcdModel();
                                article.setId(jsOb.getString("id"));
                                if (jsOb.getString("headImageUrl").contains("http")) {
                                    article.setheadImageUrl(jsOb.getString("headImageUrl"));
                                } else {
                                    article.setheadImageUrl(IPConstants.server("http://articles.example") + jsOb.getString("headImageUrl"));
                                }
                                article.settitle(jsOb.getString("title"));
                                article.setcontent(jsOb.getString("content"));
                                article.setauthor(jsOb.getString("author"));
                                article.setisDel(jsOb.getString("isDel"));
                                // Unlike headlines, list rows also read issueTime, so a row
                                // without it raises JSONException here.
                                article.setIssueTime(jsOb.getString("issueTime"));

                                ndclist.add(article);
                            }
                            // Branches on the field pageId, not on the pagenum argument. Page 1
                            // (first load or refresh) installs a new adapter; later pages push the
                            // rebuilt list into the existing adapter.
                            if (pageId != 1) {
                                adapter.updateListView(ndclist);
                            } else {
                                adapter = new InfoNcdAdapter(getActivity(), ndclist);
                                mListViewinfo.setAdapter(adapter);
                            }
                            mListViewinfo.setLoadMoreSuccess();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse error the adapter is neither created nor updated, and the
                            // footer and dialog are closed here.
                            mListViewinfo.setLoadMoreSuccess();
                            progressDialog.dismiss();
                        }


                    }

                    @Override
                    public void onComplete() {
                        Log.i("sdkdemo", "onComplete");
                        mListViewinfo.setLoadMoreSuccess();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(int status, String responseString, Exception e) {
                        Log.i("sdkdemo", "onError, status: " + status);
                        Log.i("sdkdemo",
                                "errMsg: " + (e == null ? "" : e.getMessage()));
                        mListViewinfo.setLoadMoreSuccess();
                        progressDialog.dismiss();
                    }
                });
    } catch (Exception e) {
        // Covers exceptions thrown while showing the dialog or building and sending the request.
        mListViewinfo.setLoadMoreSuccess();
        progressDialog.dismiss();
        e.printStackTrace();
    }
    }

    /**
     * Pager adapter whose page count equals ndcheadlist.size(). Each page shows that headline's
     * image and opens the headline when tapped.
     */
    class MyViewPager extends PagerAdapter {

        @Override
        public int getCount() {
            return ndcheadlist.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Ad ad=adlist.get(position % (adlist.size()));
            View view = View.inflate(getActivity(), R.layout.adapter, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), InfoNcdActivity.class);
                    Bundle mBundle = new Bundle();
                    // Uses the captured adapter position, which indexes ndcheadlist directly.
                    mBundle.putSerializable("InfoNcdModel", ndcheadlist.get(position));
                    intent.putExtras(mBundle);
                    startActivity(intent);
                }
            });

            ImageView image = (ImageView) view.findViewById(R.id.image);
            // Pages index ndcheadlist by raw position, so positions must stay below getCount().
            final String imageUrl=ndcheadlist.get(position).getheadImageUrl();

            ImageSize mImageSize = new ImageSize(200, 100);

            // Decoded images are cached in memory and on disk by the image loader, so revisiting a
            // page reuses the stored image.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            ImageLoader.getInstance().displayImage(imageUrl, image, options);
            // The page view is added here and removed in destroyItem; isViewFromObject relies on
            // the returned object being this same view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Auto-scroll loop: wraps to page 0 after the last page and reschedules itself every 5 s
     * until onDestroyView removes its messages.
     */
    private Handler carouselHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            // At the last page (count - 1) the pager jumps back to 0 instead of stepping past the
            // end; with three headlines the pages go 0, 1, 2, 0.
            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {// 当滚到到了最后一页
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
            carouselHandler.sendEmptyMessageDelayed(0, 5000);

        }

        ;
    };

    /**
     * 根据当前位置更新文字和圆点
     */
    private void updateTextAndDot() {
        // 没有头条数据时不更新
        if (ndcheadlist.size() == 0) {
            return;
        }
        // 更新文字
        int currentPage = viewPager.getCurrentItem() % ndcheadlist.size();
        tvText.setText(ndcheadlist.get(currentPage).gettitle());
        for (int i = 0; i < linearDot.getChildCount(); i++) {
            // Only the dot matching currentPage is enabled; all the others are disabled.
            linearDot.getChildAt(i).setEnabled(i == currentPage);
        }
    }

    /**
     * 动态初始化红点们
     */
    private void initDots() {
        // Creates one dot per headline, so the number of dots matches ndcheadlist.
        for (int i = 0; i < ndcheadlist.size(); i++) {
            View view = new View(getActivity());
            // Each dot is 8x8 pixels, with a 5-pixel gap before every dot except the first.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(8, 8);
            if (i != 0) {
                params.leftMargin = 5;
            }
            view.setLayoutParams(params);
            view.setBackgroundResource(R.drawable.selecter_dot);

            linearDot.addView(view);
        }
    }
}
