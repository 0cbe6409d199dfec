package com.fentalia.meikangpatient.activity;

/**
 * 扫描手表二维码：同 MipcaActivityCapture，标题取 extra "titleName"，结果放在 extra "resultString"。
 */
public class CaptureActivity extends MipcaActivityCapture {
	/**
	 * Passes the base scanner the extra names for the title and for the scan result.
	 */
	public CaptureActivity() {
		super("titleName", "resultString");
	}
}
