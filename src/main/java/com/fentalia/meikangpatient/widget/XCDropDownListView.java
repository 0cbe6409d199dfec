/*
 * A labelled field that works in one of two modes. After setItemsData it shows a tappable
 * selection whose choices appear in a list dialog. After setItems it shows an editable code box
 * plus a scan area, whose ImageView callers get through getImageView. Picking a choice found in
 * Util.type makes the linked dependent view reload with the matching Util.model row. getName reads
 * the selection and getETName the typed code.
 */
package com.fentalia.meikangpatient.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 带标题的下拉选择框：setItemsData 时点选一项（默认第一项）；setItems 时是可输入的编码框，右侧图标用于扫码。
 * 用 setDependent 关联的下拉框，在这里选定类型后换成该类型的型号（Util.model）。
 */
public class XCDropDownListView extends LinearLayout {
	/**
	 * When set, the list dialog is built on this Activity; otherwise the view's own context is
	 * used.
	 */
	private Activity activity;
	private TextView tv_label;
	private TextView tv_selected;
	private EditText et_code;
	private View fl_scan;
	private ImageView iv_scan;
	/**
	 * Starts empty, so tapping before setItemsData opens a dialog with no rows.
	 */
	private List<String> items = new ArrayList<String>();
	private XCDropDownListView dependent;

	public XCDropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_drop_down_list, this, true);
		tv_label = (TextView) findViewById(R.id.tv_drop_down_label);
		tv_selected = (TextView) findViewById(R.id.tv_drop_down_selected);
		et_code = (EditText) findViewById(R.id.et_drop_down_code);
		fl_scan = findViewById(R.id.fl_drop_down_scan);
		iv_scan = (ImageView) findViewById(R.id.iv_drop_down_scan);
		tv_selected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showItems();
			}
		});
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** 下拉选择：label 为标题，默认选中第一项 */
	public void setItemsData(List<String> items, String label) {
		this.items = items;
		tv_label.setText(label);
		// An empty list leaves the selection blank instead of failing on get(0).
		tv_selected.setText(items.isEmpty() ? "" : items.get(0));
		tv_selected.setVisibility(View.VISIBLE);
		et_code.setVisibility(View.GONE);
		fl_scan.setVisibility(View.GONE);
	}

	/** 选定类型后由 dependent 显示该类型的型号 */
	public void setDependent(XCDropDownListView dependent) {
		this.dependent = dependent;
	}

	/** 空的编码输入框 */
	public void setItems(String label) {
		setItems("", label);
	}

	/** 编码输入框，text 为已有编码 */
	public void setItems(String text, String label) {
		tv_label.setText(label);
		et_code.setText(text);
		tv_selected.setVisibility(View.GONE);
		et_code.setVisibility(View.VISIBLE);
		fl_scan.setVisibility(View.VISIBLE);
	}

	public ImageView getImageView() {
		return iv_scan;
	}

	/** 选中的项 */
	public String getName() {
		return tv_selected.getText().toString();
	}

	/** 输入的编码 */
	public String getETName() {
		return et_code.getText().toString();
	}

	private void showItems() {
		final String[] names = items.toArray(new String[items.size()]);
		new AlertDialog.Builder(activity != null ? activity : getContext())
				.setTitle(tv_label.getText())
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_selected.setText(names[which]);
						// Position of the picked name in Util.type, or -1 when it is not a type.
						// That same index selects the model row, so the two arrays must line up by
						// position.
						int type = Arrays.asList(Util.type).indexOf(names[which]);
						if (dependent != null && type >= 0) {
							// The dependent keeps its own label and, through setItemsData, resets
							// to the first model of the new type. The row is copied into a new
							// ArrayList, so Util.model is not the dependent's list.
							dependent.setItemsData(new ArrayList<String>(Arrays.asList(Util.model[type])), dependent.tv_label.getText().toString());
						}
					}
				}).show();
	}
}
