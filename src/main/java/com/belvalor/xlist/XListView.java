/*
 * The list registers itself as its own scroll listener and keeps the caller's listener aside,
 * passing every event on after its own check. Loading uses two flags: mEnablePullLoad gates any
 * start, and mPullLoading blocks repeated starts until stopLoadMore or setPullLoadEnable clears
 * it. The footer's progress bar and hint swap with the second flag.
 */
package com.belvalor.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvalor.ecode.wechatpay.R;

/**
 * 带表头行和“加载更多”表尾的 ListView。
 * 表头行总是存在（空的、不可点击），所以调用方的 position 要减 1；
 * 启用加载更多时，滚动到底部停下或点击表尾都会调用 onLoadMore，直到 stopLoadMore 或重新 setPullLoadEnable。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * While this is null, no load ever starts.
	 */
	private IXListViewListener mListViewListener;
	private OnScrollListener mScrollListener;

	// 表尾
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHintView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// This calls super because the override below only stores the caller's listener; ListView
		// itself must report events to this class.
		super.setOnScrollListener(this);

		// 表头行：没有下拉手势，空的，高度为 0
		addHeaderView(new View(context), null, false);

		// 表尾：点击加载更多
		LinearLayout footerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// Only the inner content takes clicks; startLoadMore applies the same guards as scrolling.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer row is not selectable, but it still counts in getCount(), and
		// onScrollStateChanged relies on that.
		addFooterView(footerView, null, false);

		// The list starts with loading disabled and the footer content hidden until the caller
		// enables it.
		setPullLoadEnable(false);
	}

	/**
	 * 下拉刷新开关（本控件没有下拉手势，调用方都关闭它）
	 */
	public void setPullRefreshEnable(boolean enable) {
	}

	/**
	 * 启用/禁用加载更多：禁用时隐藏表尾内容；每次调用都结束正在进行的加载
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mPullLoading = false;
		showFooterNormal();
		// Only the inner content is hidden; the footer row stays in the list.
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 本次加载完成
	 */
	public void stopLoadMore() {
		// This is ignored when no load is running, so extra calls do not reset the footer.
		if (mPullLoading) {
			mPullLoading = false;
			showFooterNormal();
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The caller's listener is stored rather than installed, so this list stays the one
		// ListView notifies.
		mScrollListener = l;
	}

	private void startLoadMore() {
		// These guards make onLoadMore fire at most once per load: loading is enabled, no load is
		// running, and a listener is set.
		if (!mEnablePullLoad || mPullLoading || mListViewListener == null)
			return;
		mPullLoading = true;
		// INVISIBLE keeps the hint's space, so the footer does not change height while loading.
		mFooterHintView.setVisibility(View.INVISIBLE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mListViewListener.onLoadMore();
	}

	private void showFooterNormal() {
		mFooterProgressBar.setVisibility(View.INVISIBLE);
		mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
		mFooterHintView.setVisibility(View.VISIBLE);
	}

	/**
	 * The last visible position equals getCount() - 1 only when the footer row is on screen. With
	 * 10 items the count is 12 (header, items, footer), and the footer is at 11.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在底部（表尾可见）时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
			startLoadMore();
		// The caller still receives each event, after the list has done its own check.
		if (mScrollListener != null)
			mScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/**
	 * 刷新与加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
