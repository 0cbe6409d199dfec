/*
 * Scans codes from the camera preview and returns the first decoded text as an activity result.
 * The camera is opened only once a surface exists, and both the surface callbacks and
 * onResume/onPause open and close it. Each preview frame goes through the shared ZXing reader. The
 * first successful decode closes the camera, sets RESULT_OK with the text under resultExtra, and
 * finishes.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.utils.MyToast;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码：相机预览的每一帧用 ZXing 解码，解出后把文字放在 extra "result" 中返回（RESULT_OK）并关闭。
 * 标题取 extra "scanning"。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Intent extra keys for the title and the result. The protected constructor lets a subclass
	 * use other keys.
	 */
	private final String titleExtra;
	private final String resultExtra;
	/**
	 * One reader is reused for every frame and reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private SurfaceHolder surfaceHolder;

	public MipcaActivityCapture() {
		this("scanning", "result");
	}

	protected MipcaActivityCapture(String titleExtra, String resultExtra) {
		this.titleExtra = titleExtra;
		this.resultExtra = resultExtra;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.title_tv)).setText(getIntent().getStringExtra(titleExtra));
		ImageView back = (ImageView) findViewById(R.id.title_image_left);
		back.setImageResource(R.drawable.icon_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first start the surface does not exist yet and surfaceCreated opens the camera.
		// After a pause with the surface kept, the camera is reopened here because onPause
		// released it.
		if (surfaceHolder != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		closeCamera();
	}

	private void openCamera() {
		// Guards against a double open, since both onResume and surfaceCreated may call this.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a partly opened camera so a later attempt can open it again.
			closeCamera();
			MyToast.show(this, "无法打开相机", Toast.LENGTH_SHORT);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first so that no frame reaches onPreviewFrame after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 预览帧（NV21，前面是亮度）：解出码后返回 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Uses the full frame with no crop. Only the leading width×height luminance bytes are
		// read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			handleDecode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (ReaderException e) {
			// 这一帧没有可读的码，等下一帧
		} finally {
			// Runs in finally, so reader state is cleared after both hits and misses.
			reader.reset();
		}
	}

	private void handleDecode(String text) {
		// The camera closes first so that no further frame calls handleDecode again.
		closeCamera();
		Bundle bundle = new Bundle();
		bundle.putString(resultExtra, text);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}
}
