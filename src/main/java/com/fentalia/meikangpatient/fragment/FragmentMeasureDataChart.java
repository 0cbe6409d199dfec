package com.fentalia.meikangpatient.fragment;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 描述：显示历史测量数据
 */

public class FragmentMeasureDataChart extends Fragment {

    //日期、时间
    public static TextView tv_dateandtime;
    //数据类型(血压等)
    public static TextView tv_name;
    //数据值
    public static TextView tv_value;
    //数据单位
    public static TextView tv_unit;
    //类型图标
    public static ImageView iv_type;

    /**
     * The static views are let go with the view, so they keep no closed screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tv_dateandtime = null;
        tv_name = null;
        tv_value = null;
        tv_unit = null;
        iv_type = null;
    }

}
