/*
 * Paints a black background with a dark-gray grid every 10 px and, over it, a gray grid every 50
 * px. Each loop draws one horizontal and one vertical line per step and runs to the longer side,
 * so both directions cover the whole view; lines beyond the shorter side fall outside it.
 */
package com.fentalia.meikangpatient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridlinesView extends View {

	Paint paint;
	Paint paint_small;

	public GridlinesView(Context context) {
		this(context, null);
	}

	@SuppressLint("DrawAllocation")
	public GridlinesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.GRAY); // 画笔为GRAY色
		paint.setStrokeJoin(Paint.Join.ROUND); // 设置线之间的连接风格
		paint.setStrokeCap(Paint.Cap.ROUND); // 设置线的末端风格
		paint.setStrokeWidth(1f); // 设置线宽
		paint_small = new Paint();
		paint_small.setColor(Color.DKGRAY); // 画笔为DKGRAY色
		paint_small.setStrokeJoin(Paint.Join.ROUND); // 设置线之间的连接风格
		paint_small.setStrokeCap(Paint.Cap.ROUND); // 设置线的末端风格
		paint_small.setStrokeWidth(1f); // 设置线宽

	}

	@Override
	protected void onDraw(Canvas canvas) {
		 canvas.drawColor(Color.BLACK);
		int width = getWidth();
		int height = getHeight();
		int vertz = 0;
		int hortz = 0;
		int maxWandH = Math.max(width, height);//返回两个数中的最大值
		// For a 1080×600 view, 1080 / 10 + 1 = 109 steps put lines at 0 through 1080.
		for (int i = 0; i < maxWandH / 10 + 1; i++) {
			canvas.drawLine(0f, vertz, width, vertz, paint_small); // 绘制横线
			canvas.drawLine(hortz, 0f, hortz, height, paint_small); // 绘制竖线
			vertz += 10;
			hortz += 10;
		}
		vertz = 0;
		hortz = 0;
		// Drawn after the fine grid so every fifth fine line is covered in lighter gray; 1080 / 50
		// + 1 = 22 steps reach 1050.
		for (int i = 0; i < maxWandH / 50 + 1; i++) {
			canvas.drawLine(0f, vertz, width, vertz, paint); // 绘制横线
			canvas.drawLine(hortz, 0f, hortz, height, paint); // 绘制竖线
			vertz += 50;
			hortz += 50;
		}
	}
}
