/*
 * Measures a vertical drag from where it starts and compares it with a density-scaled threshold.
 * It shows or hides the header's content and sets its hint text. mRefreshing and mLoading keep
 * each callback from firing again until the owner calls stopRefresh or stopLoadMore.
 */
package com.velleno.szw.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velleno.szw.R;

/**
 * A ListView whose first row is a pull-to-refresh header: dragging down at the top shows it, and
 * releasing after PULL_DISTANCE_DP calls onRefresh until stopRefresh. Dragging up at the bottom
 * calls onLoadMore when pull-load (that far) or auto-load (any drag) is enabled. Because of the
 * header, adapter rows start at list position 1.
 */
public class XListView extends ListView {

	private static final int PULL_DISTANCE_DP = 50;

	private IXListViewListener mListener;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private float mPullDistance;
	/**
	 * -1 means no drag is in progress, so the next event becomes the start.
	 */
	private float mDownY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mEnableAutoLoad;
	private boolean mRefreshing;
	private boolean mLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		addHeaderView(header, null, false);
		// Threshold in pixels: for example, 50 dp at density 2 gives 100 px.
		mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	public void setAutoLoadEnable(boolean enable) {
		mEnableAutoLoad = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderContent.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		mLoading = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no start is recorded, the current event becomes the start, so pulled is 0 for that
		// event.
		if (mDownY == -1) {
			mDownY = ev.getRawY();
		}
		float pulled = ev.getRawY() - mDownY;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The header appears only at the top of the list, with pull-refresh enabled and no
				// refresh running. The hint switches to ready once the pull passes the threshold.
				if (mEnablePullRefresh && !mRefreshing && pulled > 0 && getFirstVisiblePosition() == 0) {
					showHeader(pulled > mPullDistance ? R.string.xlistview_header_hint_ready
							: R.string.xlistview_header_hint_normal);
				}
				break;
			// Up, cancel and every other action end the drag and clear the start.
			default:
				mDownY = -1;
				// Releasing with the header visible starts a refresh only past the threshold: a
				// 120 px pull against 100 px refreshes, while shorter pulls hide the header.
				if (!mRefreshing && mHeaderContent.getVisibility() == View.VISIBLE) {
					if (pulled > mPullDistance) {
						mRefreshing = true;
						showHeader(R.string.xlistview_header_hint_loading);
						if (mListener != null) {
							mListener.onRefresh();
						}
					} else {
						mHeaderContent.setVisibility(View.GONE);
					}
				}
				// Load-more needs an upward drag with the last row visible. Auto-load accepts a
				// drag of any length, while pull-load needs one longer than the threshold.
				if (!mLoading && pulled < 0 && getLastVisiblePosition() == getCount() - 1
						&& (mEnableAutoLoad || mEnablePullLoad && -pulled > mPullDistance)
						&& mListener != null) {
					mLoading = true;
					mListener.onLoadMore();
				}
				break;
		}
		// The list still gets every event, so scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}

	private void showHeader(int hint) {
		mHeaderHint.setText(hint);
		mHeaderContent.setVisibility(View.VISIBLE);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
