/*
 * Counts pages for paged loading: the page number starts at 0 and rises by one on each
 * notifyUpdate, the page size is fixed at 10, and getCurrPage also records the refresh type it is
 * given.
 */
package com.belvalor.ecode.adapter;

public class Page {

	/** 刷新类型 */
	public enum RefreshType {
		ERROR(-1), FIRST(0), PULL_UP(1), PULL_DOWN(2);

		int value;

		RefreshType(int value) {
			this.value = value;
		}

		public static RefreshType getDefault() {
			return RefreshType.PULL_DOWN;
		}
	}

	/** 当前页 */
	private int mCurrPage = 0;
	/** 每页显示的数量 */
	private int mPageSize = 10;
	/** 刷新类型 */
	private RefreshType mRefreshType = RefreshType.getDefault();

	/** 分页刷新方式 */
	public void notifyUpdate() {
		mCurrPage++;
	}

	/** 获得真实页数据 */
	public int getCurrPage(RefreshType value) {
		mRefreshType = value;
		return mCurrPage;
	}

	/** 获取每页最大值 */
	public int getPageSize() {
		return mPageSize;
	}

	/** 获取刷新值类型 */
	public RefreshType getRefreshType() {
		return mRefreshType;
	}
}
