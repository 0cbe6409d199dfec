/*
 * Callback that is passed a single int flag for a dialog selection.
 */
package com.fentalia.meikangpatient.inter;

public interface DialogSelectCallBack {
    void select(int whichFlag);
}
