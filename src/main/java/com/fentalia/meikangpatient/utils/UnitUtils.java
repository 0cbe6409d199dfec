/*
 * Converts dp to pixels using the screen density.
 */
package com.fentalia.meikangpatient.utils;

import android.content.Context;

/**
 * 尺寸单位换算
 */
public class UnitUtils {

	/**
	 * dp转为px（四舍五入）
	 */
	public static int dp2px(Context context, int dp) {
		// Adding 0.5 before truncating rounds to nearest: 15 dp at density 1.5 is 22.5, which
		// becomes 23 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
