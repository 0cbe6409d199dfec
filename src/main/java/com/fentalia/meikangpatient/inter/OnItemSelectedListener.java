/*
 * Callback that is notified with an int for the currently selected item.
 */
package com.fentalia.meikangpatient.inter;

/**
 * 条目选择监听器
 */
public interface OnItemSelectedListener {
    void onItemSelected(int cur);
}
