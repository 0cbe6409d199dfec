/*
 * A ListView that overlays a refresh header and a load-more footer, drawn by the supplied Headable
 * and Footable in dispatchDraw rather than added as rows. refresh() puts the header in its loading
 * state and tells the refresh listener. The caller then reports setRefreshSuccess or
 * setRefreshFail, which shows that result briefly before returning to rest. After startLoadMore,
 * onScrollChanged fires the load-more listener when the last row comes fully into view.
 * loadingMore blocks repeats until setLoadMoreSuccess or stopLoadMore.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fentalia.meikangpatient.inter.Footable;
import com.fentalia.meikangpatient.inter.Headable;

/**
 * 刷新、加载更多的ListView：refresh()时顶部显示刷新状态（由Headable绘制）直到刷新结果；
 * 开启加载更多后，列表滚到最后一项、底部露出时触发加载（底部由Footable绘制）。
 */
public class ZrcListView extends ListView {

    public interface OnStartListener {
        void onStart();
    }

    public interface OnItemClickListener {
        void onItemClick(ZrcListView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(ZrcListView parent, View view, int position, long id);
    }

    private Headable headable;
    private Footable footable;
    private OnStartListener onRefreshStart, onLoadMoreStart;
    private int itemAnimTopIn, itemAnimBottomIn;
    /**
     * -1 means no earlier scroll position is known, which suppresses the entry animations on the
     * first callback.
     */
    private int firstVisible = -1, lastVisible = -1;
    private boolean loadMoreOn, loadingMore, footerShown;

    public ZrcListView(Context context) {
        super(context);
    }

    public ZrcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The header is drawn at the top padding, so this offset also moves where the refresh state
     * appears.
     */
    public void setFirstTopOffset(int offset) {
        setPadding(getPaddingLeft(), offset, getPaddingRight(), getPaddingBottom());
    }

    public void setHeadable(Headable headable) {
        this.headable = headable;
    }

    public void setFootable(Footable footable) {
        this.footable = footable;
    }

    public void setItemAnimForTopIn(int animId) {
        itemAnimTopIn = animId;
    }

    public void setItemAnimForBottomIn(int animId) {
        itemAnimBottomIn = animId;
    }

    public void setOnRefreshStartListener(OnStartListener listener) {
        onRefreshStart = listener;
    }

    public void setOnLoadMoreStartListener(OnStartListener listener) {
        onLoadMoreStart = listener;
    }

    /**
     * Overloads rather than overrides the ListView setter, wrapping the listener so it receives
     * this ZrcListView as the parent.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(ZrcListView.this, view, position, id);
            }
        });
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return listener.onItemLongClick(ZrcListView.this, view, position, id);
            }
        });
    }

    /** 显示刷新中并通知刷新监听 */
    public void refresh() {
        if (headable != null) {
            headable.stateChange(Headable.STATE_LOADING, null);
            invalidate();
        }
        // The listener is told even with no Headable, so a refresh still starts without a header.
        if (onRefreshStart != null) {
            onRefreshStart.onStart();
        }
    }

    public void setRefreshSuccess(String msg) {
        endRefresh(Headable.STATE_SUCCESS, msg);
    }

    public void setRefreshFail(String msg) {
        endRefresh(Headable.STATE_FAIL, msg);
    }

    private void endRefresh(int state, String msg) {
        if (headable == null) {
            return;
        }
        headable.stateChange(state, msg);
        invalidate();
        // Keeps the success or failure state on screen for 800 ms, then returns the header to
        // rest, which stops dispatchDraw from drawing it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                headable.stateChange(Headable.STATE_REST, null);
                invalidate();
            }
        }, 800);
    }

    /** 开启加载更多：底部露出时通知加载更多监听 */
    public void startLoadMore() {
        loadMoreOn = true;
        // Clearing footerShown lets the next scroll event fire a load even when the bottom is
        // already in view.
        footerShown = false;
    }

    /** 本次加载结束 */
    public void setLoadMoreSuccess() {
        loadingMore = false;
        invalidate();
    }

    /** 关闭加载更多 */
    public void stopLoadMore() {
        loadMoreOn = false;
        loadingMore = false;
        invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int first = getFirstVisiblePosition(), last = getLastVisiblePosition();
        if (getChildCount() > 0 && firstVisible >= 0) {
            // A smaller first position means a row appeared at the top while scrolling up. An
            // animation id of 0 turns the effect off.
            if (first < firstVisible && itemAnimTopIn != 0) {
                getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getContext(), itemAnimTopIn));
            }
            if (last > lastVisible && itemAnimBottomIn != 0) {
                getChildAt(getChildCount() - 1).startAnimation(AnimationUtils.loadAnimation(getContext(), itemAnimBottomIn));
            }
        }
        firstVisible = getChildCount() > 0 ? first : -1;
        lastVisible = last;
        // 底部从看不见变为露出时触发一次加载
        boolean shown = getChildCount() > 0 && last == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight();
        // Fires only on the change from hidden to shown: once footerShown is true, further
        // scrolling at the bottom does not call the listener again.
        if (shown && !footerShown && loadMoreOn && !loadingMore && onLoadMoreStart != null) {
            loadingMore = true;
            onLoadMoreStart.onStart();
        }
        footerShown = shown;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        boolean more = false;
        if (headable != null && headable.getState() != Headable.STATE_REST) {
            // draw returns true while the header still wants frames. The result feeds the
            // invalidate below, which keeps it animating.
            more = headable.draw(canvas, 0, getPaddingTop(), getWidth(), headable.getHeight());
        }
        if (footable != null && loadingMore && footerShown && getChildCount() > 0) {
            // The footer sits right under the last row but never past the bottom edge. Example:
            // last row bottom 900 in an 800 high view with a 60 high footer puts it at min(900,
            // 740) = 740.
            int top = Math.min(getChildAt(getChildCount() - 1).getBottom(), getHeight() - footable.getHeight());
            more |= footable.draw(canvas, 0, top, getWidth(), footable.getHeight());
        }
        if (more) {
            invalidate();
        }
    }
}
