/*
 * Shows a tabbed pager with one chart page per test project item, titled by the item's name.
 * addAllFragments creates pages for up to twelve items from the last item back to the first,
 * initView reverses that into item order, and MyPagerAdapter serves pages and titles by the same
 * index. The header views it finds are the static fields of FragmentMeasureDataChart, shared by
 * every instance. The adapter is bound in a posted task, after the current pass.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.MeasureDataActivity20160330;
import com.fentalia.meikangpatient.bean.TestProjectItem;
import com.fentalia.meikangpatient.widget.CategoryTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 描述：指数曲线界面
 */

public class FragmentMeasureDataChartNormal extends FragmentMeasureDataChart implements View.OnClickListener {

    private int deviceId;
    private JSONObject jsonObject;
    private static final int GETALL = 1;
    private static final int GETITEM = 2;
    private ProgressDialog progressDialog;
    private ViewPager pager;
    private CategoryTabStrip tabs;

    private ArrayList<Fragment> fragmentsList;
    private MyPagerAdapter adapter;
    /**
     * Set to the item count once pages are built.
     */
    private int mFragmentTestDataCount = 1;
    private ArrayList<TestProjectItem> testProjectItems;
    private FragmentTestDataAll mFragmentTestDataAll;

    /**
     * Stores the caller's list itself; pages and titles are built from it in initView, so changes
     * made before then are seen.
     */
    public FragmentMeasureDataChartNormal(int deviceId, ArrayList<TestProjectItem> testProjectItems) {
        this.deviceId = deviceId;
        this.testProjectItems = testProjectItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure_data_chart, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // These views are static fields shared with the parent class. The most recently created
        // instance of this screen overwrites them, and the parent's onDestroyView clears them.
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_dateandtime = (TextView) view.findViewById(R.id.tv_dateandtime);
        tv_value = (TextView) view.findViewById(R.id.tv_value);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);
        iv_type = (ImageView) view.findViewById(R.id.iv_type);

        // addAllFragments返回倒序列表，这里恢复为与项目顺序一致
        ArrayList<Fragment> allFragmentsList = addAllFragments();
        fragmentsList = new ArrayList<>();
        // Needs allFragmentsList to hold one page per item, so only sizes 1 to 12 work. With 3
        // items the list is [page 3, page 2, page 1] and i = 3, 2, 1 takes index 2, 1, 0, giving
        // [page 1, page 2, page 3].
        for (int i = testProjectItems.size(); i > 0; i--) {
            fragmentsList.add(allFragmentsList.get(i-1));
        }
        // Only the temporary list is cleared; the page objects live on in fragmentsList.
        allFragmentsList.clear();

        tabs = (CategoryTabStrip) view.findViewById(R.id.category_strip);
        pager = (ViewPager) view.findViewById(R.id.view_pager);
        // Uses the fragment manager of the activity held in MeasureDataActivity20160330's static
        // context, not this fragment's child manager, so the pages are added to that activity.
        adapter = new MyPagerAdapter(((FragmentActivity) MeasureDataActivity20160330.context).getSupportFragmentManager(), fragmentsList, testProjectItems);
        // The outer pager measures this page while the fragment manager is still adding it, so this
        // pager gets its adapter afterwards and adds its own pages in a later pass.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(adapter);
                tabs.setViewPager(pager);
            }
        });
        mFragmentTestDataCount = testProjectItems.size();
    }

    /**
     * Each case adds its page and falls into the next, so n items give n pages, item n-1 first and
     * item 0 last; 4 items give pages for indexes 3, 2, 1, 0. Each page receives its item's code.
     */
    private ArrayList<Fragment> addAllFragments() {
        ArrayList<Fragment> allFragmentsList = new ArrayList<>();
        // 有意贯穿：从最后一项依次添加到第一项
        switch (testProjectItems.size()) {
            case 12:
                Fragment mFragmentTestData12 = new FragmentTestData12(testProjectItems.get(11).getItemCode());
                allFragmentsList.add(mFragmentTestData12);
            case 11:
                Fragment mFragmentTestData11 = new FragmentTestData11(testProjectItems.get(10).getItemCode());
                allFragmentsList.add(mFragmentTestData11);
            case 10:
                Fragment mFragmentTestData10 = new FragmentTestData10(testProjectItems.get(9).getItemCode());
                allFragmentsList.add(mFragmentTestData10);
            case 9:
                Fragment mFragmentTestData9 = new FragmentTestData9(testProjectItems.get(8).getItemCode());
                allFragmentsList.add(mFragmentTestData9);
            case 8:
                Fragment mFragmentTestData8 = new FragmentTestData8(testProjectItems.get(7).getItemCode());
                allFragmentsList.add(mFragmentTestData8);
            case 7:
                Fragment mFragmentTestData7 = new FragmentTestData7(testProjectItems.get(6).getItemCode());
                allFragmentsList.add(mFragmentTestData7);
            case 6:
                Fragment mFragmentTestData6 = new FragmentTestData6(testProjectItems.get(5).getItemCode());
                allFragmentsList.add(mFragmentTestData6);
            case 5:
                Fragment mFragmentTestData5 = new FragmentTestData5(testProjectItems.get(4).getItemCode());
                allFragmentsList.add(mFragmentTestData5);
            case 4:
                Fragment mFragmentTestData4 = new FragmentTestData4(testProjectItems.get(3).getItemCode());
                allFragmentsList.add(mFragmentTestData4);
            case 3:
                Fragment mFragmentTestData3 = new FragmentTestData3(testProjectItems.get(2).getItemCode());
                allFragmentsList.add(mFragmentTestData3);
            case 2:
                Fragment mFragmentTestData2 = new FragmentTestData2(testProjectItems.get(1).getItemCode());
                allFragmentsList.add(mFragmentTestData2);
            case 1:
                Fragment mFragmentTestData = new FragmentTestData(testProjectItems.get(0).getItemCode());
                allFragmentsList.add(mFragmentTestData);
                break;
            // Zero items or more than twelve give an empty list.
            default:
                break;
        }
        return allFragmentsList;
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * Titles come from the item names at build time and pages from the given list; both are read
     * by position, so they must keep the same length and order.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final List<String> catalogs = new ArrayList<>();
        private ArrayList<Fragment> fragmentsList;

        public MyPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<TestProjectItem> testProjectItems) {
            super(fm);
            for (int i = 0; i < testProjectItems.size(); i++) {
                catalogs.add(testProjectItems.get(i).getName());
            }
            fragmentsList = fragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return catalogs.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows the page list, not the titles.
            return fragmentsList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentsList.get(position);
        }

        /**
         * Leaving out the super call means pages scrolled away are neither detached nor destroyed,
         * so each keeps its view and state while the pager lives.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 不销毁页面
        }
    }
}
