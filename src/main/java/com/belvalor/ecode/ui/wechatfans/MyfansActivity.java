/*
 * Shows a paged list of WeChat fans filtered by one of six ranges: all, the day before yesterday,
 * yesterday, today, the last seven days and the last month. Each range has its own XListView,
 * FansAdapter, backing list and page counter. The field style names the range whose list is
 * visible. A request checks the network, works out the range's start and end text on the main
 * thread, shows the loading dialog and calls TerminalManager.getFansList for ten items on a new
 * thread. The reply arrives through a per-range Handler from replyTo on the main looper, which
 * tags it with the range and passes it to the shared handler. That handler fills the list,
 * advances the page counter and turns load-more on or off.
 */
package com.belvalor.ecode.ui.wechatfans;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvalor.ecode.adapter.FansAdapter;
import com.belvalor.ecode.bean.WeChatFansBean;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.NetUtil;
import com.belvalor.util.ToastMaster;
import com.belvalor.xlist.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 我的粉丝
 */
public class MyfansActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

	private RelativeLayout relativeLayout;
	private TextView counterTv;
	private RelativeLayout styleRe;
	private TextView styleTv;
	private LinearLayout dialogLl;
	private Button qiantianBtn, yesterdayBtn, todayBtn, oneweekBtn, onemonthBtn, allBtn, begeinBtn;
	/**
	 * One list per range; each range button leaves only its own list visible and hides the other
	 * five.
	 */
	private XListView allLv, beforeyesterdayLv, yesterdayLv, todayLv, weekLv, monthLv;

	private FansAdapter allAdapter;
	private FansAdapter beforyesterdayAdapter;
	private FansAdapter yesterdayAdapter;
	private FansAdapter todayAdapter;
	private FansAdapter weekAdapter;
	private FansAdapter monthAdapter;

	/**
	 * Range now shown: one of all, beforeyesterday, yesterday, today, week or month. onLoadMore
	 * uses it to pick the request, and the handler updates the counter only for replies of this
	 * range. It stays null until getAllfans passes its network check or a range button is pressed.
	 */
	private String style;

	/**
	 * Backing lists are handed to each adapter when the first successful page creates it. onClick
	 * treats an empty list as not loaded yet and requests that range again.
	 */
	private ArrayList<WeChatFansBean> fans_all = new ArrayList<WeChatFansBean>();
	private ArrayList<WeChatFansBean> fans_today = new ArrayList<WeChatFansBean>();
	private ArrayList<WeChatFansBean> fans_yesterday = new ArrayList<WeChatFansBean>();
	private ArrayList<WeChatFansBean> fans_beforeyesterday = new ArrayList<WeChatFansBean>();
	private ArrayList<WeChatFansBean> fans_week = new ArrayList<WeChatFansBean>();
	private ArrayList<WeChatFansBean> fans_month = new ArrayList<WeChatFansBean>();

	/**
	 * 用于记录当前请求粉丝数据的页数
	 */
	private int all_page = 0;
	/**
	 * Each range has its own counter with the same role: it holds the page the next request asks
	 * for. It starts at 0 and rises by one after each successful reply, so the first load asks for
	 * page 0 and the next load-more asks for page 1.
	 */
	private int beforyesterday_page = 0;
	private int yesterday_page = 0;
	private int today_page = 0;
	private int week_page = 0;
	private int month_page = 0;

	/**
	 * Date-only pattern; both range methods append a fixed time of day to its output, such as "
	 * 00:00:00" for a start.
	 */
	private SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfans);
		setHeadTitle("我的粉丝");
		// Runs after setContentView, because every findViewById in init needs the inflated layout.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void init() {
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		counterTv = (TextView) findViewById(R.id.counterTv);
		styleRe = (RelativeLayout) findViewById(R.id.styleRe);
		styleTv = (TextView) findViewById(R.id.styleTv);
		dialogLl = (LinearLayout) findViewById(R.id.dialogLl);
		qiantianBtn = (Button) findViewById(R.id.qiantianBtn);
		yesterdayBtn = (Button) findViewById(R.id.yesterdayBtn);
		todayBtn = (Button) findViewById(R.id.todayBtn);
		oneweekBtn = (Button) findViewById(R.id.oneweekBtn);
		onemonthBtn = (Button) findViewById(R.id.onemonthBtn);
		allBtn = (Button) findViewById(R.id.allBtn);
		begeinBtn = (Button) findViewById(R.id.begeinBtn);
		allLv = (XListView) findViewById(R.id.allLv);
		beforeyesterdayLv = (XListView) findViewById(R.id.beforeyesterdayLv);
		yesterdayLv = (XListView) findViewById(R.id.yesterdayLv);
		todayLv = (XListView) findViewById(R.id.todayLv);
		weekLv = (XListView) findViewById(R.id.weekLv);
		monthLv = (XListView) findViewById(R.id.monthLv);
		
		// Load-more stays off until a reply brings a full page of ten. Nothing shown here turns
		// pull-to-refresh back on.
		allLv.setPullLoadEnable(false);
		allLv.setPullRefreshEnable(false);
		// All six lists share this activity as listener, so onLoadMore has to tell them apart
		// through style.
		allLv.setXListViewListener(this); 
		beforeyesterdayLv.setPullLoadEnable(false);
		beforeyesterdayLv.setPullRefreshEnable(false);
		beforeyesterdayLv.setXListViewListener(this); 
		yesterdayLv.setPullLoadEnable(false);
		yesterdayLv.setPullRefreshEnable(false);
		yesterdayLv.setXListViewListener(this); 
		todayLv.setPullLoadEnable(false);
		todayLv.setPullRefreshEnable(false);
		todayLv.setXListViewListener(this); 
		weekLv.setPullLoadEnable(false);
		weekLv.setPullRefreshEnable(false);
		weekLv.setXListViewListener(this);
		monthLv.setPullLoadEnable(false);
		monthLv.setPullRefreshEnable(false);
		monthLv.setXListViewListener(this);

		styleRe.setOnClickListener(this);
		qiantianBtn.setOnClickListener(this);
		yesterdayBtn.setOnClickListener(this);
		todayBtn.setOnClickListener(this);
		oneweekBtn.setOnClickListener(this);
		onemonthBtn.setOnClickListener(this);
		allBtn.setOnClickListener(this);
		begeinBtn.setOnClickListener(this);

		// The first counter value is the total fans of the WeChat bean held by TerminalManager;
		// the handler replaces it after each successful page of the shown range.
		String totalfans = TerminalManager.getInstance().getWeChatBean().getTotalFans();
		counterTv.setText("粉丝数（" + totalfans + "）个");

		// The first page of the all range is fetched on opening, before any range button is
		// pressed.
		getAllfans(all_page);
	}

	private void getAllfans(final int page) {
		if (NetUtil.isNetworkConnected(this)) {
			// style is set here because init calls this before any range button has been pressed;
			// the handler and onLoadMore read style, so style must be set before a reply arrives.
			// It is set only when the network check passes.
			style = "all";
			loadingDlg.show();
			new Thread() {
				@Override
				public void run() {
					// Passes empty from and to text where the dated ranges pass their window. Page
					// size 10 matches the size test in handler.
					TerminalManager.getInstance().getFansList(
							replyTo("all", allLv), page, 10, "", "");
				}
			}.start();
		} else {
			ToastMaster.popToast(this, "网络异常，请查看您的网络");
			// With no network, ends any load-more in progress so the list can be pulled again. The
			// page counter is unchanged, so a retry asks for the same page.
			allLv.stopLoadMore();
		}
	}
	
	private void getBeforeyesterdayFans(final int page) {
		if (NetUtil.isNetworkConnected(this)) {
			// Both bounds are computed here, before the thread starts, and are captured as finals.
			// Range 2 gives the whole day two days back, from 00:00:00 to 23:59:59. Each call
			// reads the clock on its own, so the two name the same day unless midnight passes
			// between them.
			final String curr_time = getlastDateByRange(2);// 前天的结束时间yyyy-MM-dd 23:59:59
			final String beforyesterday_from = getDateByRange(2);// 前天的起始时间yyyy-MM-dd 00:00:00
			loadingDlg.show();
			new Thread() {
				@Override
				public void run() {
					TerminalManager.getInstance().getFansList(
							replyTo("beforeyesterday", beforeyesterdayLv), page, 10, beforyesterday_from, curr_time);
				}
			}.start();
		} else {
			ToastMaster.popToast(this, "网络异常，请查看您的网络");
			beforeyesterdayLv.stopLoadMore();
		}
	}

	private void getYesterdayFans(final int page) {
		if (NetUtil.isNetworkConnected(this)) {
			final String curr_time = getlastDateByRange(1);// 昨天的结束时间yyyy-MM-dd 23:59:59
			final String yesterday_from = getDateByRange(1);// 昨天的起始时间yyyy-MM-dd 00:00:00
			loadingDlg.show();
			new Thread() {
				@Override
				public void run() {
					TerminalManager.getInstance().getFansList(
							replyTo("yesterday", yesterdayLv), page, 10, yesterday_from, curr_time);
				}
			}.start();
		} else {
			ToastMaster.popToast(this, "网络异常，请查看您的网络");
			yesterdayLv.stopLoadMore();
		}
	}

	private void getTodayFans(final int page) {
		if (NetUtil.isNetworkConnected(this)) {
			// The end is the current moment, so the window grows: a later load-more sends a later
			// end time than the first page did.
			final String curr_time = getlastDateByRange(0);// 今天当前时间yyyy-MM-dd HH:mm:ss
			final String today_from = getDateByRange(0);// 今天的起始时间yyyy-MM-dd 00:00:00
			loadingDlg.show();
			new Thread() {
				@Override
				public void run() {
					TerminalManager.getInstance().getFansList(
							replyTo("today", todayLv), page, 10, today_from, curr_time);
				}
			}.start();
		} else {
			ToastMaster.popToast(this, "网络异常，请查看您的网络");
			todayLv.stopLoadMore();
		}
	}

	private void getWeekFans(final int page) {
		if (NetUtil.isNetworkConnected(this)) {
			// The start is six days back at midnight and the end is now, so seven calendar days
			// are covered. If today is day 10, the window runs from day 4 00:00:00 to now.
			final String curr_time = getlastDateByRange(3);// 当前时间yyyy-MM-dd HH:mm:ss
			final String week_from = getDateByRange(3);// 六天前的起始时间yyyy-MM-dd 00:00:00
			loadingDlg.show();
			new Thread() {
				@Override
				public void run() {
					TerminalManager.getInstance().getFansList(
							replyTo("week", weekLv), page, 10, week_from, curr_time);
				}
			}.start();
		} else {
			ToastMaster.popToast(this, "网络异常，请查看您的网络");
			weekLv.stopLoadMore();
		}
	}

	private void getMonthFans(final int page) {
		if (NetUtil.isNetworkConnected(this)) {
			// The start steps back one calendar month and keeps the day of month where it exists.
			// Calendar clamps it otherwise, so on day 31, after a 30-day month, the start is day
			// 30.
			final String curr_time = getlastDateByRange(4);// 当前时间yyyy-MM-dd HH:mm:ss
			final String month_from = getDateByRange(4);// 一个月前的起始时间yyyy-MM-dd 00:00:00
			loadingDlg.show();
			new Thread() {
				@Override
				public void run() {
					TerminalManager.getInstance().getFansList(
							replyTo("month", monthLv), page, 10, month_from, curr_time);
				}
			}.start();
		} else {
			ToastMaster.popToast(this, "网络异常，请查看您的网络");
			monthLv.stopLoadMore();
		}
	}

	/**
	 * Replies come through replyTo, on the main thread, so they may touch views. The loading
	 * dialog is dismissed for every message, whether it reports success or an error.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loadingDlg != null) {
				if (loadingDlg.isShowing()) {
					loadingDlg.dismiss();
				}
			}
			// what 0 carries an ArrayList of WeChatFansBean in obj; what 1 carries the error text
			// in obj. The data's "style" is the range the request was made for.
			String range = msg.getData().getString("style");
			switch (msg.what) {

			case 0:
				// After each successful page of the range shown the counter shows the count that
				// came with that page, replacing the getTotalFans value shown by init.
				if (range.equals(style)) {
					String totalfans = msg.getData().getString("currentFans");
					counterTv.setText("粉丝数（" + totalfans + "）个");
				}
				// The target list is the one of the range the request was made for, even if another
				// range has been picked while it was pending.
				if (range.equals("all")) {
					ArrayList<WeChatFansBean> fanslist = (ArrayList<WeChatFansBean>) msg.obj;
					// A page shorter than ten is taken as the last and turns load-more off;
					// exactly ten turns it on. A range with exactly ten fans therefore offers
					// load-more once more, and the next reply with zero items turns it off.
					if (fanslist.size() < 10) {
						allLv.setPullLoadEnable(false);
					} else {
						allLv.setPullLoadEnable(true);
					}
					// The first reply copies into the backing list and attaches a new adapter;
					// later replies go through addlist. stopLoadMore runs only in the later
					// branch, because load-more is off until the first page succeeds.
					if (allAdapter == null) {
						fans_all.addAll(fanslist);
						allAdapter = new FansAdapter(MyfansActivity.this, fans_all);
						allLv.setAdapter(allAdapter);					
					} else {
						allAdapter.addlist(fanslist);
						allAdapter.notifyDataSetChanged();
						allLv.stopLoadMore();
					}
					// The counter moves on only after success, so onLoadMore asks for the next
					// page and a failed request is retried with the same page.
					all_page++;
				} else if (range.equals("beforeyesterday")) {
					// Same steps as the all branch, with this range's list, adapter, backing list
					// and counter.
					ArrayList<WeChatFansBean> fanslist = (ArrayList<WeChatFansBean>) msg.obj;
					if (fanslist.size() < 10) {
						beforeyesterdayLv.setPullLoadEnable(false);
					} else {
						beforeyesterdayLv.setPullLoadEnable(true);
					}
					if (beforyesterdayAdapter == null) {
						fans_beforeyesterday.addAll(fanslist);
						beforyesterdayAdapter = new FansAdapter(MyfansActivity.this, fans_beforeyesterday);
						beforeyesterdayLv.setAdapter(beforyesterdayAdapter);					
					} else {
						beforyesterdayAdapter.addlist(fanslist);
						beforyesterdayAdapter.notifyDataSetChanged();
						beforeyesterdayLv.stopLoadMore();
					}
					beforyesterday_page++;
				} else if (range.equals("yesterday")) {
					ArrayList<WeChatFansBean> fanslist = (ArrayList<WeChatFansBean>) msg.obj;
					if (fanslist.size() < 10) {
						yesterdayLv.setPullLoadEnable(false);
					} else {
						yesterdayLv.setPullLoadEnable(true);
					}
					if (yesterdayAdapter == null) {
						fans_yesterday.addAll(fanslist);
						yesterdayAdapter = new FansAdapter(MyfansActivity.this, fans_yesterday);
						yesterdayLv.setAdapter(yesterdayAdapter);					
					} else {
						yesterdayAdapter.addlist(fanslist);
						yesterdayAdapter.notifyDataSetChanged();
						yesterdayLv.stopLoadMore();
					}
					yesterday_page++;
				} else if (range.equals("today")) {
					ArrayList<WeChatFansBean> fanslist = (ArrayList<WeChatFansBean>) msg.obj;
					if (fanslist.size() < 10) {
						todayLv.setPullLoadEnable(false);
					} else {
						todayLv.setPullLoadEnable(true);
					}
					if (todayAdapter == null) {
						fans_today.addAll(fanslist);
						todayAdapter = new FansAdapter(MyfansActivity.this, fans_today);
						todayLv.setAdapter(todayAdapter);					
					} else {
						todayAdapter.addlist(fanslist);
						todayAdapter.notifyDataSetChanged();
						todayLv.stopLoadMore();
					}
					today_page++;
				} else if (range.equals("week")) {
					ArrayList<WeChatFansBean> fanslist = (ArrayList<WeChatFansBean>) msg.obj;
					if (fanslist.size() < 10) {
						weekLv.setPullLoadEnable(false);
					} else {
						weekLv.setPullLoadEnable(true);
					}
					if (weekAdapter == null) {
						fans_week.addAll(fanslist);
						weekAdapter = new FansAdapter(MyfansActivity.this, fans_week);
						weekLv.setAdapter(weekAdapter);					
					} else {
						weekAdapter.addlist(fanslist);
						weekAdapter.notifyDataSetChanged();
						weekLv.stopLoadMore();
					}
					week_page++;
				} else if (range.equals("month")) {
					ArrayList<WeChatFansBean> fanslist = (ArrayList<WeChatFansBean>) msg.obj;
					if (fanslist.size() < 10) {
						monthLv.setPullLoadEnable(false);
					} else {
						monthLv.setPullLoadEnable(true);
					}
					if (monthAdapter == null) {
						fans_month.addAll(fanslist);
						monthAdapter = new FansAdapter(MyfansActivity.this, fans_month);
						monthLv.setAdapter(monthAdapter);					
					} else {
						monthAdapter.addlist(fanslist);
						monthAdapter.notifyDataSetChanged();
						monthLv.stopLoadMore();
					}
					month_page++;
				}
				break;
			case 1:// 数据获取异常
				// Shows the error text; replyTo then ends the list's load-more, and the page
				// counter stays where it was.
				ToastMaster.popToast(MyfansActivity.this, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * What a request of this range replies to: it hands the reply to handler marked with the range,
	 * and ends the list's load-more when the request failed, so that it can be asked again.
	 */
	private Handler replyTo(final String range, final XListView list) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The range is tagged before forwarding because handler reads it from the data to
				// pick the target list.
				msg.getData().putString("style", range);
				// Called directly rather than sent, so it runs at once on this main-looper call,
				// before the load-more check below.
				handler.handleMessage(msg);
				if (msg.what == 1) {
					list.stopLoadMore();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.styleRe:
			// Tapping the range header shows or hides the panel of range buttons.
			if (dialogLl.isShown()) {
				dialogLl.setVisibility(View.GONE);
			} else {
				dialogLl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.begeinBtn:// 返回
			this.finish();
			break;
		case R.id.qiantianBtn:
			// style is set before any request so that replies and load-more for this range count
			// as the shown one.
			style = "beforeyesterday";
			styleTv.setText("前天");
			dialogLl.setVisibility(View.GONE);
			beforeyesterdayLv.setVisibility(View.VISIBLE);
			allLv.setVisibility(View.GONE);
			yesterdayLv.setVisibility(View.GONE);
			todayLv.setVisibility(View.GONE);
			weekLv.setVisibility(View.GONE);
			monthLv.setVisibility(View.GONE);
			// A request is made only while the list is empty. Going back to a loaded range shows
			// its cached pages with no request, and its page counter stays as it was.
			if (fans_beforeyesterday.size() == 0) {
				getBeforeyesterdayFans(beforyesterday_page);
			}
			break;
		case R.id.yesterdayBtn:
			style = "yesterday";
			styleTv.setText("昨天");
			dialogLl.setVisibility(View.GONE);
			yesterdayLv.setVisibility(View.VISIBLE);
			beforeyesterdayLv.setVisibility(View.GONE);
			allLv.setVisibility(View.GONE);
			todayLv.setVisibility(View.GONE);
			weekLv.setVisibility(View.GONE);
			monthLv.setVisibility(View.GONE);
			if (fans_yesterday.size() == 0) {
				getYesterdayFans(yesterday_page);
			}
			break;
		case R.id.todayBtn:
			style = "today";
			styleTv.setText("今天");
			dialogLl.setVisibility(View.GONE);
			todayLv.setVisibility(View.VISIBLE);
			beforeyesterdayLv.setVisibility(View.GONE);
			allLv.setVisibility(View.GONE);
			yesterdayLv.setVisibility(View.GONE);
			weekLv.setVisibility(View.GONE);
			monthLv.setVisibility(View.GONE);
			if (fans_today.size() == 0) {
				getTodayFans(today_page);
			}
			break;
		case R.id.oneweekBtn: // 不计算周一至周日
			style = "week";
			styleTv.setText("近一周");
			dialogLl.setVisibility(View.GONE);
			weekLv.setVisibility(View.VISIBLE);
			beforeyesterdayLv.setVisibility(View.GONE);
			allLv.setVisibility(View.GONE);
			yesterdayLv.setVisibility(View.GONE);
			todayLv.setVisibility(View.GONE);
			monthLv.setVisibility(View.GONE);
			if (fans_week.size() == 0) {
				getWeekFans(week_page);
			}
			break;
		case R.id.onemonthBtn: // 计算近一个月之内关注的用户
			style = "month";
			styleTv.setText("近一个月");
			dialogLl.setVisibility(View.GONE);
			monthLv.setVisibility(View.VISIBLE);
			beforeyesterdayLv.setVisibility(View.GONE);
			allLv.setVisibility(View.GONE);
			yesterdayLv.setVisibility(View.GONE);
			todayLv.setVisibility(View.GONE);
			weekLv.setVisibility(View.GONE);
			if (fans_month.size() == 0) {
				getMonthFans(month_page);
			}
			break;
		case R.id.allBtn: // 即粉丝列表
			style = "all";
			styleTv.setText("全部");
			dialogLl.setVisibility(View.GONE);
			allLv.setVisibility(View.VISIBLE);
			beforeyesterdayLv.setVisibility(View.GONE);
			yesterdayLv.setVisibility(View.GONE);
			todayLv.setVisibility(View.GONE);
			weekLv.setVisibility(View.GONE);
			monthLv.setVisibility(View.GONE);
			if (fans_all.size() == 0) {
				getAllfans(all_page);
			}
			break;

		default:
			break;
		}
	}

	// 获取查询区间的起始时间
	// num 0今天，1昨天，2前天，3近一周，4近一个月
	private String getDateByRange(int num) {
		// Returns null for any num outside 0 to 4.
		String lastDate = null;

		// 得到本地时间 (24小时制)
		Calendar currentDate = Calendar.getInstance(Locale.CHINA);
		switch (num) {
		case 0:// 当天起始时间 yyyy-MM-dd 00:00:00
			// Today's start comes from a new Date, not the Calendar, which gives the same day.
			Date curdate = new Date();
			lastDate = sDateFormat.format(curdate) + " 00:00:00";
			break;
		case 1:// 昨天起始时间 yyyy-MM-dd 00:00:00
			currentDate.add(Calendar.DATE, -1);// 取前一天日期
			Date date = currentDate.getTime(); // 前一天日期，类型为Date
			lastDate = sDateFormat.format(date) + " 00:00:00";
			break;
		case 2:// 前天起始时间 yyyy-MM-dd 00:00:00
			currentDate.add(Calendar.DATE, -2);// 取前天日期
			Date date2 = currentDate.getTime(); // 前天日期，类型为Date
			lastDate = sDateFormat.format(date2) + " 00:00:00";
			break;
		case 3:// 六天前起始时间 yyyy-MM-dd 00:00:00
			currentDate.add(Calendar.DATE, -6);
			Date date3 = currentDate.getTime();
			lastDate = sDateFormat.format(date3) + " 00:00:00";
			break;
		case 4:// 一月前起始时间 yyyy-MM-dd 00:00:00
			currentDate.add(Calendar.MONTH, -1);
			Date date4 = currentDate.getTime();
			lastDate = sDateFormat.format(date4) + " 00:00:00";
			break;
		default:
			break;
		}
		return lastDate;
	}

	// 获取查询区间的结束时间
	// num 0今天，1昨天，2前天，3近一周，4近一个月
	private String getlastDateByRange(int num) {
		String lastDate = null;

		// 得到本地时间 (24小时制)
		Calendar currentDate = Calendar.getInstance(Locale.CHINA);
		// A second pattern with time of day, used for ranges 0, 3 and 4, which end at the current
		// moment. Ranges 1 and 2 end at 23:59:59 of their own day, so yesterday spans 00:00:00 to
		// 23:59:59 of the previous date.
		SimpleDateFormat sDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		switch (num) {
		case 0:// 当天当前时间 yyyy-MM-dd HH:mm:ss
			Date curdate = new Date();
			lastDate = sDateFormat1.format(curdate);
			break;
		case 1:// 昨天结束时间 yyyy-MM-dd 23:59:59
			currentDate.add(Calendar.DATE, -1);// 取昨天日期
			Date date = currentDate.getTime(); // 昨天日期，类型为Date
			lastDate = sDateFormat.format(date) + " 23:59:59";
			break;
		case 2:// 前天结束时间 yyyy-MM-dd 23:59:59
			currentDate.add(Calendar.DATE, -2);// 取前天日期
			Date date2 = currentDate.getTime();// 前天日期，类型为Date
			lastDate = sDateFormat.format(date2) + " 23:59:59";
			break;
		case 3:// 当前时间 yyyy-MM-dd HH:mm:ss
			Date date3 = new Date();
			lastDate = sDateFormat1.format(date3);
			break;
		case 4:// 当前时间 yyyy-MM-dd HH:mm:ss
			Date date4 = new Date();
			lastDate = sDateFormat1.format(date4);
			break;
		default:
			break;
		}
		return lastDate;
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// Only the visible list can pull, and load-more is enabled only by a successful reply,
		// which needs a request that set style. style therefore names the list that fired and asks
		// for that range's next page.
		if (style.equals("all")) {
			getAllfans(all_page);
		}else if (style.equals("beforeyesterday")) {
			getBeforeyesterdayFans(beforyesterday_page);
		} else if (style.equals("yesterday")) {
			getYesterdayFans(yesterday_page);
		} else if (style.equals("today")) {
			getTodayFans(today_page);
		} else if (style.equals("week")) {
			getWeekFans(week_page);
		} else if (style.equals("month")) {
			getMonthFans(month_page);
		}  
				
	}
}
