/*
 * Single-choice list dialog that shows the title and the non-null items, with the given position
 * pre-checked. A tap passes the row's index to DialogSelectCallBack.select and then dismisses. The
 * constructor only stores its arguments; the views are built when the dialog is first created.
 */
package com.fentalia.meikangpatient.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.inter.DialogSelectCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选列表对话框：标题下列出各项，当前项已选中；点一项即回调select(该项序号)并关闭。
 */
public class DialogListSelect extends Dialog {
    private String[] items;
    private int selectedPosition;
    private String title;
    private DialogSelectCallBack dialogSelectCallBack;

    public DialogListSelect(Context context, String[] items, int selectedPosition, String title, DialogSelectCallBack dialogSelectCallBack) {
        super(context);
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.title = title;
        this.dialogSelectCallBack = dialogSelectCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list_select);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        // 有的调用方数组末尾留有空位（null），不列出
        List<String> list = new ArrayList<String>();
        // Indexes reported back are positions in this filtered list, which match the original
        // array only while every null comes after all real items.
        for (String item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        ListView listView = (ListView) findViewById(R.id.lv_dialog_list);
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, list));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selectedPosition, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback gets the row index, not the item text.
                dialogSelectCallBack.select(position);
                dismiss();
            }
        });
    }
}
