/*
 * Draws a live sweep trace of two channels on a transparent surface stacked above the window,
 * reading samples from the public static lists viewData_1 and viewData_2. Once the surface exists,
 * a background thread calls myDraw about every millisecond. Each call advances the x position,
 * locks only a narrow strip at that x, and draws one connected segment per channel. Three calls
 * share one locked canvas before it is posted, and the x position wraps to the left edge at the
 * screen width. All positions, indices and sample lists are static, so every instance shares them
 * and they outlive surface recreation.
 */
package com.fentalia.meikangpatient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ECG2SurfaceView extends SurfaceView implements SurfaceHolder.Callback,Runnable{
	/**
	 * Samples are parsed through their string form, so any element whose toString is a number
	 * works; entries are read by index and never removed here.
	 */
	public static List viewData_1 = new ArrayList(0);
	public static List viewData_2 = new ArrayList(0);
	public static List viewData_3 = new ArrayList(0);
	public static List viewData_4 = new ArrayList(0);
	public static List viewData_5 = new ArrayList(0);
	public static List viewData_6 = new ArrayList(0);
	public static List viewData_7 = new ArrayList(0);
	public static List viewData_8 = new ArrayList(0);
	private static int surface_size = 0;// 每个缓存心电数据的余数
	private static float begin_x_1;
	private static float begin_y_1;
	static int dx = -2;
	static int px = -2; // 绘图x点的坐标
	static int k = 0;
	static int j = 0;
	private static float end_x_1 = 0;
	private static float end_y_1 = 150;
	private static float begin_x_2 = 0;
	private static float begin_y_2 = 0;
	private static float end_x_2 = 0;
	private static float end_y_2 = 150;
	private static float begin_x_3 = 0;
	private static float begin_y_3 = 0;
	private static float end_x_3 = 0;
	private static float end_y_3 = 150;
	private static float begin_x_4 = 0;
	private static float begin_y_4 = 0;
	private static float end_x_4 = 0;
	private static float end_y_4 = 150;
	private static float begin_x_5 = 0;
	private static float begin_y_5 = 0;
	private static float end_x_5 = 0;
	private static float end_y_5 = 150;
	private static float begin_x_6 = 0;
	private static float begin_y_6 = 0;
	private static float end_x_6 = 0;
	private static float end_y_6 = 150;
	private static float begin_x_7 = 0;
	private static float begin_y_7 = 0;
	private static float end_x_7 = 0;
	private static float end_y_7 = 150;
	private static float begin_x_8 = 0;
	private static float begin_y_8 = 0;
	private static float end_x_8 = 0;
	private static float end_y_8 = 150;
	/**
	 * Index of the next unread sample in the matching list; for lead one, size minus this index is
	 * the backlog that picks the step width.
	 */
	private static int viewIndex_1 = 0;
	private static int viewIndex_2 = 0;
	private static int viewIndex_3 = 0;
	private static int viewIndex_4 = 0;
	private static int viewIndex_5 = 0;
	private static int viewIndex_6 = 0;
	private static int viewIndex_7 = 0;
	private static int viewIndex_8 = 0;
	/**
	 * Pixels moved and samples skipped per call, set to 1, 2 or 3 from the lead-one backlog.
	 */
	private static int jumpFrame = 1; // 跳跃帧数
	private static int drawPaintCount_1 = 0;
	private static int drawPaintCount_2 = 0;
	private Paint paint;
	private Paint erasePaint;
	Button paint_button;
	private Path path;
	private boolean flag;
	private int screenW, screenH;// 屏幕宽高
	private int drawLineCount = 0;// 画线次数
	/**
	 * Number of myDraw calls drawn into one locked canvas before it is posted.
	 */
	private int drawLineCountLimit = 3;// 画线次数上限
	private int drawCacheCount = 0;// 缓存的点
	/**
	 * Volatile so the draw thread sees the false written by surfaceDestroyed on another thread.
	 */
	private volatile boolean isDraw = true;// 线程的控制开关
	private float cx = 50;// 画笔坐标
	private float cy = 50;
	private int radius = 20;// 画笔半径
	private int[] colorArray = new int[] { Color.BLACK, Color.BLACK,
			Color.GREEN, Color.YELLOW, Color.RED };
	private int paintColor = colorArray[0];
	private Thread drawThread = null;
	Timer timer = new Timer();
	private TimerTask task = null;
	private Handler handlerDraw = new Handler();
	SurfaceHolder holder;
	int mDelayTime=1;
	/**
	 * Calls myDraw and reposts itself on handlerDraw every mDelayTime ms, stopping once mDelayTime
	 * is zero or less.
	 */
	private Runnable runnableDraw = new Runnable() {

		@Override
		public void run() {
			myDraw();
			if(mDelayTime>0){
				handlerDraw.postDelayed(this, mDelayTime);
			}
		}
	};
	private Canvas canvas;
	public ECG2SurfaceView(Context context) {
		this(context, null);
	}
	public ECG2SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		holder = this.getHolder();
		holder.addCallback(this);
		// Places the surface above the window and makes it translucent, so pixels the trace has
		// not covered let the views beneath show through.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.screenW = this.getWidth();
		this.screenH = this.getHeight();
		// The drawing thread starts only once the surface exists, because lockCanvas needs a live
		// surface; surfaceDestroyed turned isDraw off, so a recreated surface turns it on again.
		this.isDraw = true;
		this.drawThread = new Thread(this);
		this.drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The interrupt only cuts the thread's sleep short; the exception is caught inside the
		// loop, which ends when it next checks isDraw.
		this.drawThread.interrupt();
		this.isDraw = false;
	}

	@SuppressLint("DrawAllocation")
	private void initPaint() {
		this.paint = new Paint();
		paint.setStrokeWidth(2.0f);
		this.paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);// 抗锯齿
		paint.setStyle(Paint.Style.STROKE);// 空心
		erasePaint = new Paint(); // 画笔
		erasePaint.setStrokeWidth(1.0f); // 设置线宽
		erasePaint.setColor(Color.TRANSPARENT);
	}

	@Override
	public void run() {
		while (this.isDraw) {
			try {
				myDraw();
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected void myDraw() {
		int span = 1;
		final int spanTop_1 = 50;
		final int spanTop_2 = 100;
		final float rateY = 1.5f;
		dx += (jumpFrame * span);
		px += (jumpFrame * span);
		surface_size +=(jumpFrame*span);
		// Wraps the sweep: with screenW 1080, once dx reaches 1080 every channel's x returns to 0
		// and the trace restarts at the left edge over the old one.
		if (dx >= screenW) {
			dx = -span * jumpFrame;
			end_x_1 = 0;
			end_x_2 = 0;
			end_x_3 = 0;
			end_x_4 = 0;
			end_x_5 = 0;
			end_x_6 = 0;
			end_x_7 = 0;
			end_x_8 = 0;
			k = 0;
			surface_size = 0;
		}
		// A canvas is locked only at the start of each three-call group; if holder or the canvas
		// is null, drawLineCount stays 0 so the next call tries to lock again.
		if (drawLineCount == 0) {
			postInvalidate();// 用来通知应该刷新界面了
			if (holder == null)
				return;
			// Locks a full-height strip that starts at the current x and is jumpFrame + 15 px
			// wide; even at step 3, three segments reach only 9 px. Only this strip is cleared, so
			// the rest of the previous sweep stays visible until the trace reaches it.
			canvas = holder.lockCanvas(new Rect((int) end_x_1, 0, (int) (end_x_1
					+ jumpFrame * span + 15), (int) (0 + screenH)));
			if (canvas == null)
				return;
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			canvas.save(); // 调用locakCanvas()方法后，必须调用unlockCanvasAndPost()方法，才会返回一个之前绘图的canvas进而进行绘图。
		}
		drawLineCount++;
		canvas.translate(0, 0);
		
		/** 第一导联 **/
		if ((viewData_1.size() - viewIndex_1) < 200) {
			jumpFrame = 1;
		}
		if ((viewData_1.size() - viewIndex_1) > 200) {
			jumpFrame = 2;
		}
		if ((viewData_1.size() - viewIndex_1) > 600) {
			jumpFrame = 3;
		}
		Log.e("TAG", "(viewData_1.size() - viewIndex_1):"
				+ (viewData_1.size() - viewIndex_1));
		// Each segment starts where the last one ended, so the trace stays connected across calls
		// and across locks.
		begin_x_1 = end_x_1;
		begin_y_1 = end_y_1;
		end_x_1 = begin_x_1 + jumpFrame * span;
		if (viewIndex_1 < viewData_1.size()) {
			// Lead one maps a sample s to y = 1.5·s − 50, so s = 100 lands at y = 100.
			end_y_1 = Float.valueOf(String.valueOf(viewData_1.get(viewIndex_1)))
					* rateY - spanTop_1; // 乘以一定的比例可以调节波形的高低。-spanTop_1可以控制波形的上下位置
			viewIndex_1 += jumpFrame; // 判断同上边的y值，跳跃帧数再计算出y值
		} else {
			end_y_1 = 50;
			if (viewData_1.size() > 0) {
				end_y_1 = Float.valueOf(String.valueOf(viewData_1
						.get(viewData_1.size() - 1)))
						* rateY - spanTop_1;
			}
		}
		canvas.drawLine(begin_x_1, begin_y_1, end_x_1, end_y_1,paint);
		
		
		/* 第二导联 */
		begin_x_2 = end_x_2;
		begin_y_2 = end_y_2;
		end_x_2 = begin_x_2 + jumpFrame * span;
		if (viewIndex_2 < viewData_2.size()) {
			// Lead two maps s to 1.5·s + 100, so s = 100 lands at y = 250; with no new samples it
			// holds at the last value, or at 150 while empty.
			end_y_2 = rateY
					* Float.valueOf(String.valueOf(viewData_2.get(viewIndex_2)))
					+ spanTop_2;
			viewIndex_2 += jumpFrame;
		} else {
			end_y_2 = 150;
			if (viewData_2.size() > 0) {
				end_y_2 = Float.valueOf(String.valueOf(viewData_2
						.get(viewData_2.size() - 1)))
						* rateY + spanTop_2;
			}
		}
		canvas.drawLine(begin_x_2, begin_y_2, end_x_2, end_y_2,
			paint);
		
		// On the third call the strip is finished: restore undoes the translate, and posting shows
		// the strip; drawLineCount returns to 0 so the next call locks a new one.
		if (drawLineCount == drawLineCountLimit) {
			canvas.translate(end_x_2, 0);
			canvas.drawRect(0, 0, 2, screenH, erasePaint);	// 擦出当前一竖条
			canvas.restore();
			holder.unlockCanvasAndPost(canvas);
			drawLineCount = 0;
		}
	}

	/**
	 * Picks one of five colours at random; black fills two slots, so it comes up two times in
	 * five.
	 */
	private void setPaintRandomColor() {
		Random rand = new Random();
		int randomIndex = rand.nextInt(colorArray.length);
		this.paint.setColor(colorArray[randomIndex]);
	}

	/**
	 * Clamps the touch point so a circle of the given radius stays on screen; with screenW 1080
	 * and radius 20, cx 1075 becomes 1060.
	 */
	private void revise() {
		// x修正
		if (cx <= this.radius) {
			cx = radius;
		} else if (cx >= screenW - radius) {
			cx = screenW - radius;
		}
		// y修正
		if (cy <= this.radius) {
			cy = radius;
		} else if (cy >= screenH - radius) {
			cy = screenH - radius;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cx = (int) event.getX();
			cy = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			cx = (int) event.getX();
			cy = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			cx = (int) event.getX();
			cy = (int) event.getY();
			break;
		}
		return true;
	}

}
