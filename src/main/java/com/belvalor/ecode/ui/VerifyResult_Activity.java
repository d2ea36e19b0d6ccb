/*
 * Runs a voucher verification against the server and shows the outcome in a title and a content
 * text view. On resume it either revokes a pending request first (RevocationThread) or calls
 * doVerify, which may ask for a count in mode 2 and then starts SendThread to send a T04 request
 * off the main thread. Every background request stores its reply in one of the CodeTopBean fields
 * and posts a Runnable to myHandler, so initData renders on the main thread. When a successful
 * reply names a follow-up code in field 5, initData opens a selection or input dialog, and that
 * dialog's confirm button sends another T04 that comes back through initData. currentState decides
 * what a missing reply does: the first failure starts a T10 retry, and a later one queues a T05
 * record with TerminalManager.
 */
package com.belvalor.ecode.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.bean.T05Bean;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.ErrorConstant;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.net.Tcode;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.util.LogManager;
import com.belvalor.util.ToastMaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VerifyResult_Activity extends BaseActivity {

	private static final String TAG = "VerifyResult_Activity";
	/**
	 * Static, so it is shared by every instance. onPause sets it to true when the screen is off,
	 * which makes the next onResume skip re-verifying after the device wakes. The back button and
	 * back key set it to false again.
	 */
	public static Boolean IS_OnResume = false;
	/**
	 * Created while the activity is constructed, so runnables posted from worker threads run on
	 * the main thread and may touch views.
	 */
	private Handler myHandler = new Handler();
	private TextView tvResultTitle;
	private TextView tvResultContent;
	private static final int STATE_VERIFY = 0;
	private static final int STATE_REPEAT = 1;
	private static final int STATE_REVOCATION = 2;
	/**
	 * STATE_VERIFY marks a first attempt. STATE_REPEAT is set before a T10 reply is rendered, and
	 * it enables the handling of fields 13 and 14 in initData. STATE_REVOCATION is set before
	 * re-verifying after a revocation. In initData only STATE_VERIFY turns a null reply into a T10
	 * retry.
	 */
	private int currentState = STATE_VERIFY;

	/**
	 * Reply to the plain T04, to the T10 retry, or null after a network exception. Written on
	 * worker threads and read in initData through the posted runnables.
	 */
	private CodeTopBean ctb_default;
	private CodeTopBean ctb_n01;
	private CodeTopBean ctb_n02;
	private CodeTopBean ctb_n03;

	/**
	 * Serial number read from TerminalManager right after the T04 request. The T10 retry and the
	 * queued T05 record use it to name the transaction.
	 */
	private String currentSn = "";
	private Spinner mySpinner;
	/**
	 * These three fields hold elements 0, 1 and 2 of the entry picked in No1_Dialog. N04_Dialog
	 * reuses yw_str_select as the request string it builds up.
	 */
	private String yw_str_select;
	private String yw_str_type_num;
	private String yw_str_value;

	private EditText my_set_count_EditText;
	private LinearLayout my_select_yw_View;
	private LinearLayout my_select_yw_View1;

	private View my_set_yz_count_View;
	/**
	 * Request string that N03_Dialog builds from all of its input rows. The worker thread that
	 * sends it reads it afterwards.
	 */
	private String n03Request = "";
	/**
	 * True between onResume and onStop. initData does nothing while it is false, so a reply that
	 * arrives while the activity is stopped is dropped.
	 */
	private boolean isforeground = false;

	/**
	 * Rebuilt on every render with the same lines that go into the content view, one entry per
	 * shown line.
	 */
	private ArrayList<String> arrListInfo = null;

	final Runnable yanzheng_Runnable = new Runnable() {

		@Override
		public void run() {
			// Resets the state so that a null ctb_default makes initData start a T10 retry and not
			// queue a T05 record.
			currentState = STATE_VERIFY;

			if (ctb_default != null) {
				initData(ctb_default);
			} else {
				initData(ctb_default);
			}
		}
	};

	/**
	 * This runnable and the two after it render the reply that their dialog's worker thread
	 * stored. They leave currentState as it is.
	 */
	final Runnable yanzheng_N03_Runnable = new Runnable() {

		@Override
		public void run() {
			initData(ctb_n03);
		}
	};
	final Runnable yanzheng_N02_Runnable = new Runnable() {
		@Override
		public void run() {
			initData(ctb_n02);
		}
	};
	final Runnable yanzheng_N01_Runnable = new Runnable() {

		@Override
		public void run() {
			initData(ctb_n01);
		}
	};

	/**
	 * Marks the retry so that a further failure in initData is recorded as a T05 bean rather than
	 * retried again. Renders the T10 reply that the retry thread stored in ctb_default.
	 */
	final Runnable t10Runnable = new Runnable() {

		@Override
		public void run() {

			currentState = STATE_REPEAT;

			initData(ctb_default);
		}
	};

	final Runnable t05Runnable = new Runnable() {

		// Set after a revocation reply arrives, so a network failure during the verify that
		// follows is queued as T05 straight away and gets no T10 retry.
		@Override
		public void run() {
			currentState = STATE_REVOCATION;
			doVerify();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two text views looked up below are used by onResume and initData, so the layout must
		// be set before the activity resumes.
		setContentView(R.layout.yzh_result_layout);
		setHeadTitle("验证结果");

		btnBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared so that coming back to this tab starts a fresh verification. Mode 1 and
				// mode 2 both switch to the home tab, and any other mode does nothing here.
				IS_OnResume = false;

				if (Constants.mode == 2) {
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
				}
				if (Constants.mode == 1) {
					Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
				}
			}
		});

		tvResultContent = (TextView) findViewById(R.id.yanzheng_result_layout_textView);
		tvResultTitle = (TextView) findViewById(R.id.yanzheng_result_layout_title_textView);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		isforeground = true;
		// Skipped only when the last pause happened with the screen off (see IS_OnResume).
		if (!IS_OnResume) {
			// A pending revocation takes priority. The verify is then started only by t05Runnable,
			// after RevocationThread gets a reply.
			if (TerminalManager.getInstance().needRevocation(Constants.cert_number)) {
				tvResultTitle.setText("");
				tvResultContent.setText("正在撤销上一次请求...");
				new RevocationThread().start();
			}
			else {
				tvResultTitle.setText("");
				tvResultContent.setText("正在验证中...");
				doVerify();
			}
		}
	}

	/**
	 * Prompts for a count only in mode 2 when TerminalManager asks for one. In every other case
	 * SendThread starts at once with the current Constants.query_count.
	 */
	private void doVerify() {
		ToastMaster.popToast(getApplicationContext(),
				Constants.cert_number + "++++");
		
		if (Constants.mode == 2) {
			if (TerminalManager.getInstance().isNeedInputcount()){
				final EditText etInputCount = new EditText(this);
				etInputCount.setSingleLine ();
				// Phone input type brings up a numeric keypad for the count.
				etInputCount.setInputType(InputType.TYPE_CLASS_PHONE);

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle("请输入验证次数").setView(etInputCount)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm.isActive()) {
									imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								}
								dialog.cancel();
								// An empty entry falls back to a count of "1". For example, typing
								// "3" sends 3, and leaving the field blank sends 1.
								if(!etInputCount.getText().toString().equals("")){
									Constants.query_count=etInputCount.getText().toString();
								}else{
									Constants.query_count="1";
								}

								// 又开启了线程进行验证
								new SendThread().start();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Cancel sends nothing and returns to the verify tab.
						Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_VERIFY);
					}
				}).create();
				dialog.show();

			}else{
				// 又开启了线程进行验证
				new SendThread().start();
			}

		}else{
			// 又开启了线程进行验证
			new SendThread().start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		PowerManager pm = (PowerManager) VerifyResult_Activity.this
				.getSystemService(Context.POWER_SERVICE);
		// The flag is set only when the pause comes from the screen turning off. A pause with the
		// screen on, such as switching tabs, leaves it unchanged.
		boolean screenOn = pm.isScreenOn();

		if (!screenOn) {
			IS_OnResume = true;
		}

	}

	@Override
	protected void onStop() {
		// From here on initData ignores replies until the next onResume.
		isforeground = false;
		super.onStop();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed (returns true), so the activity is not finished. It switches
		// the host's tab in the same way as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IS_OnResume = false;

			if (Constants.mode == 2) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
			if (Constants.mode == 1) {
				Main_Activity.getInstance().setCurrentTabByID(Main_Activity.TAB_HOME);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Worker that sends the initial T04 request. Mode 1 sends type "1" and mode 2 sends type "2",
	 * along with the voucher number, the count and the POS number.
	 */
	private class SendThread extends Thread {

		@Override
		public void run() {
			Log.i("VerifyResult", Constants.cert_number);
			try {

				if (Constants.mode == 1) {
					ctb_default = Tcode.t04("1", 1, Constants.cert_number, 2,
							Constants.query_count, 3, "T04",Constants.POS_Number);

				}
				if (Constants.mode == 2) {
					ctb_default = Tcode.t04("2", 1, Constants.cert_number, 2,
							Constants.query_count, 3, "T04",Constants.POS_Number);
					
				}
			} catch (Exception e) {
				// disconnected to the server
				ctb_default = null;
			}

			currentSn = TerminalManager.getInstance().getCurrentSerialNumber();

			// Rendering must happen on the main thread, so the result goes through the handler and
			// not through a direct initData call.
			myHandler.post(yanzheng_Runnable);
		}
	}

	private class RevocationThread extends Thread {
		@Override
		public void run() {
			// A non-null reply counts as a finished revocation and leads to a fresh verify through
			// t05Runnable. A null reply is rendered as a network failure while currentState is
			// still STATE_VERIFY.
			CodeTopBean ctb = TerminalManager.getInstance().verifyRevocation();

			if (ctb != null) {
				myHandler.post(t05Runnable);
			}
			else {
				ctb_default = ctb;
				myHandler.post(yanzheng_Runnable);
			}
		}
	}

	boolean isFirst = true;
	/**
	 * Position last reported by the spinner in showSelectDialog. Its confirm button reads it to
	 * pick the row.
	 */
	private int selectItemInt;

	/**
	 * Renders one reply. For null it shows a network error and either retries or queues T05. For a
	 * non-"00" code it shows the failure reason. For "00" it either opens the follow-up dialog
	 * named in field 5 or lists the known fields.
	 */
	private void initData(CodeTopBean ctb) {
		if (isforeground == true) {

			arrListInfo = new ArrayList<String>();

			StringBuffer result_str = new StringBuffer();

			String result_Serial_num = "流  水  号: ";// 流水号
			String result_quanname = "凭证名称: ";// 凭证名称
			String result_quan_num = "凭证号码: ";// 凭证号码
			String result_count_num = "凭证总数: ";// 凭证总数
			String result_have_num = "已验数量: ";// 已验数量
			String result_surplus_num = "剩余数量: ";// 剩余数量
			String result_yz_num = "验证数量: ";// 验证数量
			String result_content = "";// 定制字段
			String result_time = "验证时间: ";// 验证时间

			String str_enter = "\n";

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式

			// Local time at render, which field 13 replaces only when a T10 reply is shown.
			result_time = result_time + df.format(new Date());

			if (ctb != null) {

				if (ctb.getError_codes().equals("00")) {
					int size;

					String hx_str = "";
					ArrayList<String[]> entries = new ArrayList<String[]>();
					int k;

					// Field 5 carries the follow-up code; if it appears more than once, the last
					// one wins. Each field 4 is split on separator1Str into one entry row for the
					// dialogs.
					for (k = 0; k < ctb.getList().size(); k++) {

						if (ctb.getList().get(k).getField() == 5) {
							hx_str = ctb.getList().get(k).getFieldContent();
						}
						if (ctb.getList().get(k).getField() == 4) {
							String[] str_list = ctb.getList().get(k)
									.getFieldContent()
									.split(TerminalManager.separator1Str);
							entries.add(str_list);
						}
					}
					// A follow-up code opens its dialog and leaves the text views as they were.
					// The result is shown later, when the dialog's request comes back.
					if (hx_str.equals("N01")) {
						No1_Dialog(entries, "N01");
					}
					if (hx_str.equals("N02")) {
						No1_Dialog(entries, "N02");
					}
					if (hx_str.equals("N03")) {
						N03_Dialog(entries);
					}
					if (hx_str.equals("N04")) {
						LogManager.print("N04：连续输入多项再提交验证");
						N04_Dialog_1(entries);
					}
					// Only a reply with no follow-up code is rendered as a result summary.
					if (hx_str.equals("")) {

						// A non-empty server description replaces the default success title.
						if (ctb.getError_description() != null
								&& !ctb.getError_description().equals("")) {
							tvResultTitle.setText(ctb.getError_description());
						}
						else {
							tvResultTitle.setText("验证成功");
						}

						size = ctb.getList().size();
						// The serial line is always built, so it is shown unless the serial number
						// appends nothing.
						result_Serial_num = result_Serial_num
								+ ctb.getSerial_number();

						for (int i = 0; i < size; i++) {
							int key = ctb.getList().get(i).getField();
							String value = ctb.getList().get(i)
									.getFieldContent();

							switch (key) {

							case 6:
								result_quanname = result_quanname + value;
								break;
							case 2:
								result_quan_num = result_quan_num + value;
								break;
							case 8:
								result_count_num = result_count_num + value;
								break;
							case 9:
								result_have_num = result_have_num + value;
								break;
							case 10:
								result_surplus_num = result_surplus_num + value;
								break;
							case 3:
								result_yz_num = result_yz_num + value;
								break;
							// Custom field: the text before the first separator becomes the label
							// and the text after it becomes the value. For example, "Color" and
							// "Red" give "Color: Red" plus a newline. Several field 12 entries
							// stack one per line, and an empty value adds nothing.
							case 12: {
								LogManager.log_D(TAG, "定制字段:" + value);
								if (!value.equals("")) {
									String[] contents = value
											.split(TerminalManager.separator1Str);
									result_content = result_content
											+ contents[0] + ": ";
									if (contents.length > 1) {
										result_content = result_content
												+ contents[1];
									}
									result_content = result_content + "\n";
								}
							}
								break;
							case 13: {
								// Only a T10 reply carries the original verification time, and it
								// replaces the local time.
								if (currentState == STATE_REPEAT) {
									result_time = "验证时间: " + value;
								}
							}
							break;
							case 14: {
								LogManager.print("value:" + value);
								// In a T10 reply this field holds the original result code.
								// Anything other than "00" switches the title to failure and adds
								// the mapped reason, or a generic message when ErrorConstant has
								// no entry for the code.
								if (currentState == STATE_REPEAT) {
									if (!value.equals("00")) {
										tvResultTitle.setText("交易失败");
										if (ErrorConstant.ERRORCODE.get(value) != null) {
											result_str
													.append("失败原因: "
															+ ErrorConstant.ERRORCODE
																	.get(value))
											.append(str_enter);
										} else {
											result_str.append("未知错误，请重新尝试").append(
													str_enter);
										}
									}
								}
									
							}
							break;
							}
						}

						// Each line is shown only if something was appended to its bare prefix.
						// For example, with no field 6 in the reply, result_quanname stays equal
						// to its prefix and is left out. The time line always has a date, so it is
						// always shown.
						if (!"验证时间: ".equals(result_time)) {
							String str = result_time + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"流  水  号: ".equals(result_Serial_num)) {
							String str = result_Serial_num + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"凭证名称: ".equals(result_quanname)) {
							String str = result_quanname + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"凭证号码: ".equals(result_quan_num)) {
							String str = result_quan_num + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"凭证总数: ".equals(result_count_num)) {
							String str = result_count_num + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"已验数量: ".equals(result_have_num)) {
							String str = result_have_num + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"剩余数量: ".equals(result_surplus_num)) {
							String str = result_surplus_num + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"验证数量: ".equals(result_yz_num)) {
							String str = result_yz_num + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						if (!"".equals(result_content)) {
							String str = result_content + str_enter;
							result_str.append(str);
							arrListInfo.add(str);
						}
						// trim drops the newline after the last line.
						tvResultContent.setText(result_str.toString().trim());

					}

				}
				else {
					tvResultTitle.setText("验证失败");
					// A non-empty server description is shown as is. Otherwise the error code is
					// looked up in ErrorConstant.ERRORCODE, with a generic text when there is no
					// entry.
					if (ctb.getError_description().equals("")) {
						if (ErrorConstant.ERRORCODE.get(ctb.getError_codes()) != null) {
							tvResultContent
									.setText("失败原因："
											+ ErrorConstant.ERRORCODE.get(ctb
													.getError_codes()));
						}
						else {
							tvResultContent.setText("失败原因：未知错误");
						}

					}
					else {
						tvResultContent.setText(ctb.getError_description());
					}

				}

			}
			else {
				tvResultTitle

				.setText("网络异常，重试中...");
				tvResultContent.setText("错误：验证失败，网络异常");
				// First failure: retry once with T10 on a worker thread, passing the serial number
				// captured after the T04. t10Runnable then renders the result with STATE_REPEAT
				// set.
				if(currentState==STATE_VERIFY){
					new Thread(new Runnable() {

						@Override
						public void run() {
							String s = Constants.mode == 1 ? "1" : "2";
							ctb_default = Tcode.t010(s, 1,
									Constants.cert_number, 2, currentSn,
									3, "T10",Constants.POS_Number);

							myHandler.post(t10Runnable);
						}
					}).start();	
				}else{
					tvResultTitle
					.setText("网络异常，请稍后再试");
					// After a retry or a revocation fails, the transaction is handed to
					// TerminalManager as a T05 record instead of being retried here.
					T05Bean bean = new T05Bean();
					bean.setTerminal(Constants.POS_Number);
					bean.setType(Constants.mode == 1 ? "1" : "2");
					bean.setVoucher(Constants.cert_number);
					bean.setSn(currentSn);
					TerminalManager.getInstance().addT05Bean(bean);
				}
			}
			// Each foreground render resets the count to 1. This includes the count typed in the
			// N02 dialog, which lasts only for its own request.
			Constants.query_count="1";
		}
	}

	// N01、N02：选择业务后提交验证
	private void No1_Dialog(final ArrayList<String[]> str_list,
			final String num_bj) {

		LayoutInflater my_set_yw_Inflater = LayoutInflater
				.from(VerifyResult_Activity.this);

		my_select_yw_View = (LinearLayout) my_set_yw_Inflater.inflate(
				R.layout.select_yw_layout, null);

		mySpinner = (Spinner) my_select_yw_View
				.findViewById(R.id.yw_spinner1);
		// Each spinner label is the last element of its entry.
		String[] labels = new String[str_list.size()];
		for (int i = 0; i < str_list.size(); i++) {

			labels[i] = str_list.get(i)[str_list.get(i).length - 1];

		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, labels);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mySpinner.setAdapter(adapter);
		OnItemSelectedListener listener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {

				// Entries must have at least three elements. Android spinners report their initial
				// item once laid out, so these fields hold the first entry unless the user changes
				// it.
				yw_str_select = str_list.get(position)[0].trim();
				yw_str_type_num = str_list.get(position)[1].trim();
				yw_str_value = str_list.get(position)[2].trim();
				LogManager.print("str:" + yw_str_select);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};

		mySpinner.setOnItemSelectedListener(listener);

		OnClickListener sure_onClickListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				dialog.cancel();
				// N01 sends the chosen entry as key, type and value joined by separator1.
				if (num_bj.equals("N01")) {

					yw_str_select = yw_str_select + TerminalManager.separator1 + yw_str_type_num
							+ TerminalManager.separator1 + yw_str_value;

					new Thread() {

						public void run() {

							if (Constants.mode == 2) {
								ctb_n01 = Tcode.t04_No1("2", 1,
										Constants.cert_number, 2,
										Constants.query_count, 3, yw_str_select, 4,
										"T04",Constants.POS_Number);

							}
							if (Constants.mode == 1) {
								ctb_n01 = Tcode.t04_No1("1", 1,
										Constants.cert_number, 2,
										Constants.query_count, 3, yw_str_select, 4,
										"T04",Constants.POS_Number);

							}
							myHandler.post(yanzheng_N01_Runnable);
						}

					}.start();

				}
				// N02 asks for a count first. It then sends key, type and count instead of the
				// entry's own value, and also uses the count as Constants.query_count.
				if (num_bj.equals("N02")) {
					LayoutInflater my_yz_count_Inflater = LayoutInflater
							.from(VerifyResult_Activity.this);

					my_set_yz_count_View = my_yz_count_Inflater.inflate(
							R.layout.shu_yz_count, null);
					my_set_count_EditText = (EditText) my_set_yz_count_View
							.findViewById(R.id.shu_yz_count_editText1);

					android.content.DialogInterface.OnClickListener sure_set_yz_count_OnClickListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm.isActive()) {
								imm.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							}

							// Appended to the trimmed key already in yw_str_select. For example,
							// key "K", type "T" and count "2" give "K", separator1, "T",
							// separator1, "2".
							String countPart = TerminalManager.separator1
									+ yw_str_type_num + TerminalManager.separator1
									+ my_set_count_EditText.getText().toString()
									.trim();
							yw_str_select = yw_str_select + countPart;

							LogManager.print("yw_str_select:" + yw_str_select);

							Constants.query_count=my_set_count_EditText.getText().toString().trim();
							
							new Thread() {

								public void run() {

									if (Constants.mode == 2) {
										ctb_n02 = Tcode.t04_No1("2", 1,
												Constants.cert_number, 2,
												Constants.query_count, 3, yw_str_select,
												4, "T04",Constants.POS_Number);

									}
									if (Constants.mode == 1) {
										ctb_n02 = Tcode.t04_No1("1", 1,
												Constants.cert_number, 2,
												Constants.query_count, 3, yw_str_select,
												4, "T04",Constants.POS_Number);

									}
									myHandler.post(yanzheng_N02_Runnable);

								}

							}.start();

						}
					};

					AlertDialog no_set_count_AlertDialog = new AlertDialog.Builder(
							VerifyResult_Activity.this).create();

					no_set_count_AlertDialog.setView(my_set_yz_count_View);
					no_set_count_AlertDialog.setButton("确定",
							sure_set_yz_count_OnClickListener);

					no_set_count_AlertDialog.setButton2("取消",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm.isActive()) {
								imm.toggleSoftInput(
										0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							}

							dialog.cancel();
							tvResultContent.setText("验证取消");
						}
					});

					no_set_count_AlertDialog.show();

				}

			}
		};

		// The confirm handler above runs only when the user presses the positive button, so the
		// spinner fields are read then and not while the dialog is being built.
		AlertDialog no1_AlertDialog = new AlertDialog.Builder(this).create();
		no1_AlertDialog.setView(my_select_yw_View);
		no1_AlertDialog.setButton("确定", sure_onClickListener);
		no1_AlertDialog.setButton2("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				dialog.cancel();
				tvResultContent.setText("验证取消");
			}
		});
		no1_AlertDialog.show();

	}

	/**
	 * Builds one labelled input row for each field 4 entry and, on confirm, sends every entry's
	 * key and type together with the typed text.
	 */
	private void N03_Dialog(final ArrayList<String[]> n03_list) {

		LayoutInflater my_n03_Inflater = LayoutInflater
				.from(VerifyResult_Activity.this);

		View my_n03_View = my_n03_Inflater.inflate(R.layout.n03_layout, null);

		LinearLayout my_n03_LinearLayout = (LinearLayout) my_n03_View
				.findViewById(R.id.n03_linearLayout1);

		View[] my_view_list = new View[n03_list.size()];
		TextView[] my_view_title_TextViews = new TextView[n03_list.size()];
		final EditText[] my_view_content_EditTexts = new EditText[n03_list
				.size()];
		LogManager.print("获取到的字段4的个数：" + n03_list.size());
		for (int i = 0; i < n03_list.size(); i++) {
			LayoutInflater my_n03_item_Inflater = LayoutInflater
					.from(VerifyResult_Activity.this);

			my_view_list[i] = my_n03_item_Inflater.inflate(
					R.layout.n03_layout_item, null);
			my_view_title_TextViews[i] = (TextView) my_view_list[i]
					.findViewById(R.id.n03_textView1);

			// The label is element 2, followed by element 3 when present.
			String temp = n03_list.get(i)[2];
			if (n03_list.get(i).length > 3) {
				temp += n03_list.get(i)[3];
			}

			my_view_title_TextViews[i].setText(temp);
			my_view_content_EditTexts[i] = (EditText) my_view_list[i]
					.findViewById(R.id.n03_editText1);

			// Element 1 selects the input rules: "1" clears the raw input type, "2" accepts digits
			// and '.', "3" accepts digits only, and "4" masks the text as a password. Any other
			// code keeps the layout's defaults.
			if (n03_list.get(i)[1].trim().equals("1")) {

				LogManager.print("字符");

				my_view_content_EditTexts[i].setRawInputType(0);
			}
			if (n03_list.get(i)[1].trim().equals("2")) {

				LogManager.print("金额");
				my_view_content_EditTexts[i].setRawInputType(InputType.TYPE_CLASS_NUMBER);  
				my_view_content_EditTexts[i].setKeyListener(new NumberKeyListener() {

					@Override
					protected char[] getAcceptedChars() {
						char[] numberChars = { '1', '2', '3', '4', '5', '6', '7',
								'8', '9', '0', '.' };
						return numberChars;
					}

					@Override
					public int getInputType() {
						return InputType.TYPE_CLASS_NUMBER;
					}

				});

			}
			if (n03_list.get(i)[1].trim().equals("3")) {

				LogManager.print("整数");

				my_view_content_EditTexts[i].setKeyListener(new NumberKeyListener() {

					@Override
					protected char[] getAcceptedChars() {
						char[] numberChars = { '1', '2', '3', '4', '5', '6', '7',
								'8', '9', '0' };
						return numberChars;
					}

					@Override
					public int getInputType() {
						return InputType.TYPE_CLASS_NUMBER;
					}

				});

			}
			if (n03_list.get(i)[1].trim().equals("4")) {
				// 密文
				my_view_content_EditTexts[i]
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
		for (int i = 0; i < my_view_list.length; i++) {

			my_n03_LinearLayout.addView(my_view_list[i]);
		}

		AlertDialog n03_AlertDialog = new AlertDialog.Builder(this).create();
		n03_AlertDialog.setView(my_n03_View);
		n03_AlertDialog.setButton("确定",
				new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				dialog.cancel();
				n03Request = "";
				// Rows are joined in list order, and each ends with separator1. For two entries
				// this gives key1, type1, text1, key2, type2, text2, each followed by separator1.
				for (int i = 0; i < my_view_content_EditTexts.length; i++) {

					n03Request += n03_list.get(i)[0] + TerminalManager.separator1 + n03_list.get(i)[1]
							+ TerminalManager.separator1
									+ my_view_content_EditTexts[i].getText().toString() + TerminalManager.separator1;
				}

				new Thread() {

					public void run() {

						if (Constants.mode == 2) {
							ctb_n03 = Tcode.t04_No1("2", 1,
									Constants.cert_number, 2,
									Constants.query_count, 3, n03Request, 4, "T04",Constants.POS_Number);

						}
						if (Constants.mode == 1) {
							ctb_n03 = Tcode.t04_No1("1", 1,
									Constants.cert_number, 2,
									Constants.query_count, 3, n03Request, 4, "T04",Constants.POS_Number);

						}
						myHandler.post(yanzheng_N03_Runnable);

					}

				}.start();

			}
		});

		n03_AlertDialog.setButton2("取消",
				new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				dialog.cancel();
				tvResultContent.setText("验证取消");
			}
		});

		n03_AlertDialog.show();
	}

	/**
	 * The N04 follow-up goes through doFirst's step-by-step dialogs.
	 */
	private void N04_Dialog_1(final ArrayList<String[]> n04_list) {

		doFirst(n04_list);

	}

	/**
	 * Builds a single two-level dialog from N04 entries. Rows of length 3 with type "5" are the
	 * top-level choices. Rows whose element 3 equals a parent key are that parent's children.
	 */
	private void N04_Dialog(final ArrayList<String[]> n04_list) {

		LayoutInflater n04_Inflater = LayoutInflater.from(this);

		View my_n03_View = n04_Inflater.inflate(R.layout.n03_layout, null);

		final LinearLayout my_n03_LinearLayout = (LinearLayout) my_n03_View
				.findViewById(R.id.n03_linearLayout1);

		ArrayList<String[]> parentList = new ArrayList<String[]>();

		for (String[] str : n04_list) {
			// Only three-element rows of type "5" become top-level spinner items, and their labels
			// come from element 2.
			if (str.length == 3) {
				// 长度为3的前两个分别是key,type,String
				if ("5".equals(str[1])) {
					parentList.add(str);
				}
			}
		}

		final String[] parentStr = new String[parentList.size()];

		for (int i = 0; i < parentList.size(); i++) {
			parentStr[i] = parentList.get(i)[2];
		}

		// 一级业务的下拉列表框
		mySpinner = null;
		{
			LayoutInflater my_set_yw_Inflater = LayoutInflater.from(this);

			my_select_yw_View = (LinearLayout) my_set_yw_Inflater.inflate(
					R.layout.select_yw_layout, null);

			mySpinner = (Spinner) my_select_yw_View
					.findViewById(R.id.yw_spinner1);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, parentStr);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mySpinner.setAdapter(adapter);

		// 二级业务的选择下拉列表框
		final View[] my_view_list = new View[2];

		final TextView[] my_view_title_TextViews = new TextView[2];

		final EditText[] my_view_content_EditTexts = new EditText[2];
		{
			OnItemSelectedListener ois = new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						final int removePosition, long id) {
					LogManager.print("选择业务：" + parentList.get(removePosition)[2]);
					// Each new top-level choice restarts yw_str_select as key, type and label,
					// ending with separator2.
					yw_str_select = parentList.get(removePosition)[0]
							+ TerminalManager.separator1 + parentList.get(removePosition)[1]
									+ TerminalManager.separator1 + parentList.get(removePosition)[2]
											+ TerminalManager.separator2;

					// Children are the rows whose element 3 equals the chosen parent's key.
					final ArrayList<String[]> children = new ArrayList<String[]>();
					for (String[] str : n04_list) {
						if (str.length > 3) {
							if (str[3].equals(parentList.get(removePosition)[0])) {
								children.add(str);
							}
						}
					}
					// A second spinner is added only when the first child is itself of type "5".
					// Otherwise the else branch removes the second spinner and the input rows.
					String[] parent1 = new String[children.size()];
					// 是否生成新的
					if (children.size() > 0 && children.get(0)[1].equals("5")) {
						for (int i = 0; i < children.size(); i++) {
							parent1[i] = children.get(i)[2];
						}

						LayoutInflater my_Inflater = LayoutInflater
								.from(VerifyResult_Activity.this);

						my_select_yw_View1 = (LinearLayout) my_Inflater
								.inflate(R.layout.select_yw_layout, null);

						Spinner mySpinner = (Spinner) my_select_yw_View1
								.findViewById(R.id.yw_spinner1);

						ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
								getApplicationContext(),
								android.R.layout.simple_spinner_item, parent1);
						mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						mySpinner.setAdapter(mAdapter);
						mySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view,  final int addPosition,
									long id) {

								// Each child choice is appended after the parent part, ending with
								// separator2.
								yw_str_select=yw_str_select+children.get(addPosition)[0] 
										+ TerminalManager.separator1 + children.get(addPosition)[1] 
												+ TerminalManager.separator1 + children.get(addPosition)[2] 
														+ TerminalManager.separator2;  
								
								LogManager.print("选择业务:"+children.get(addPosition)[2]);
								
								
								String[] countStr=new String[4];
								
								// Input rows are created only once, while the first EditText is
								// null. Row 0 comes from rows whose element 3 is the chosen
								// child's key, and row 1 from rows whose element 3 is that row's
								// key. countStr passes the key from the first loop to the second.
								if (my_view_content_EditTexts[0]==null) {
									for (String[] str : n04_list) {
										if (str.length > 3) {
											if (str[3].equals(
													children.get(addPosition)[0])) {
												LayoutInflater my_n03_item_Inflater = LayoutInflater
														.from(VerifyResult_Activity.this);

												my_view_list[0] = my_n03_item_Inflater
														.inflate(R.layout.n03_layout_item,null);

												my_view_title_TextViews[0] = (TextView) my_view_list[0]
														.findViewById(R.id.n03_textView1);
												my_view_title_TextViews[0].setText(str[2]);
												my_view_content_EditTexts[0] = (EditText) my_view_list[0]
														.findViewById(R.id.n03_editText1);
												
												countStr=str;

												my_n03_LinearLayout.addView(my_view_list[0]);
											}
										}
									}
									for (String[] str : n04_list) {
										if (str.length > 3) {
											if (str[3].equals(
													countStr[0])) {
												LayoutInflater my_n03_item_Inflater = LayoutInflater
														.from(VerifyResult_Activity.this);

												my_view_list[1] = my_n03_item_Inflater
														.inflate(R.layout.n03_layout_item,null);

												my_view_title_TextViews[1] = (TextView) my_view_list[1]
														.findViewById(R.id.n03_textView1);
												my_view_title_TextViews[1].setText(str[2]);
												my_view_content_EditTexts[1] = (EditText) my_view_list[1]
														.findViewById(R.id.n03_editText1);
												
												countStr=str;

												my_n03_LinearLayout.addView(my_view_list[1]);
											}
										}
									}
								}
								

							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {

							}
						});

						my_n03_LinearLayout.addView(my_select_yw_View1);
					}
					else {
						// Removing the views and nulling the EditTexts lets the next type-"5"
						// choice create the input rows again.
						my_n03_LinearLayout.removeView(my_select_yw_View1);
						// 删除所有子节点
						for (int i = 0; i < my_view_list.length; i++) {
							my_n03_LinearLayout.removeView(my_view_list[i]);
							my_view_content_EditTexts[i]=null;
						}
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			};

			mySpinner.setOnItemSelectedListener(ois);
			my_n03_LinearLayout.addView(my_select_yw_View);
		}

		// The dialog is built on getParent(), the activity that hosts this one.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setView(my_n03_LinearLayout);
		builder.setPositiveButton("确定", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				
				
				// When the input rows exist, the last two entries of n04_list supply the key and
				// type for the two typed values, in that order.
				if (my_view_content_EditTexts[0]!=null) {
					yw_str_select=yw_str_select+n04_list.get(n04_list.size()-2)[0] 
							+ TerminalManager.separator1 + n04_list.get(n04_list.size()-2)[1] 
									+ TerminalManager.separator1 + my_view_content_EditTexts[0].getText().toString()
									+ TerminalManager.separator2;  
					yw_str_select=yw_str_select+n04_list.get(n04_list.size()-1)[0] 
							+ TerminalManager.separator1 + n04_list.get(n04_list.size()-1)[1] 
									+ TerminalManager.separator1 + my_view_content_EditTexts[1].getText().toString()
									+ TerminalManager.separator2;  
					
				}
				
				LogManager.print("拼接业务字符串 yw_str_select : "+yw_str_select);
				
				new Thread() {
					public void run() {
						super.run();

						if (Constants.mode == 2) {
							ctb_n02 = Tcode.t04_No1("2", 1,
									Constants.cert_number, 2,
									Constants.query_count, 3, yw_str_select, 4,
									"T04",Constants.POS_Number);

						}
						if (Constants.mode == 1) {
							ctb_n02 = Tcode.t04_No1("1", 1,
									Constants.cert_number, 2,
									Constants.query_count, 3, yw_str_select, 4,
									"T04",Constants.POS_Number);

						}
						myHandler.post(yanzheng_N02_Runnable);

					}

				}.start();
			

				
			
		}
	}
			);
		builder.setNegativeButton("取消", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				tvResultContent.setText("验证取消");
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		// Cleared after show so that the EditTexts inside the dialog can bring up the soft
		// keyboard.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * 显示业务选择框
	 */
	private void showSelectDialog(final ArrayList<String[]> list,
			final ArrayList<String[]> selectList, final String ywSelectStr) {
		// Shows one level of choices. list is the full entry set, selectList holds this level's
		// type "5" rows, and ywSelectStr is the path chosen so far.
		String[] select = new String[selectList.size()];
		for (int i = 0; i < selectList.size(); i++) {
			select[i] = selectList.get(i)[2];
		}
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("请选择业务");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, select);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 下拉选项布局
		final String[] selectF = select;
		Spinner spinner = new Spinner(this);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectItemInt = position;
				LogManager.print("选择业务：" + selectF[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spinner.setAdapter(adapter);

		dialog.setView(spinner);

		dialog.setButton("确定", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 关闭键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// The picked row adds key, type and label, ending with separator2. For example,
				// picking "A" then "B" builds "A", separator1, "5", separator1, label, separator2,
				// followed by the same for "B".
				final String selectStr = selectList.get(selectItemInt)[0] + TerminalManager.separator1
						+ selectList.get(selectItemInt)[1] + TerminalManager.separator1
						+ selectList.get(selectItemInt)[2] + TerminalManager.separator2;
				LogManager.print("拼接业务字符串：" + selectStr);
				LogManager.print("是否存在下一级：" + isNext(selectList.get(selectItemInt)[0], list));
				// If any row names the picked key as its parent, doYW opens the next level with
				// the longer path. Otherwise the whole path is sent as the N02 request.
				if (isNext(selectList.get(selectItemInt)[0], list)) {
					doYW(selectList.get(selectItemInt)[0], list, ywSelectStr + selectStr);
				}
				else {
					LogManager.print("完成操作了！ " + ywSelectStr + selectStr);
					
					new Thread() {
						public void run() {
							super.run();

							if (Constants.mode == 2) {
								ctb_n02 = Tcode.t04_No1("2", 1,
										Constants.cert_number, 2,
										Constants.query_count, 3, ywSelectStr + selectStr, 4,
										"T04",Constants.POS_Number);

							}
							if (Constants.mode == 1) {
								ctb_n02 = Tcode.t04_No1("1", 1,
										Constants.cert_number, 2,
										Constants.query_count, 3, ywSelectStr + selectStr, 4,
										"T04",Constants.POS_Number);

							}
							myHandler.post(yanzheng_N02_Runnable);

						}

					}.start();
				}
			}
		});

		dialog.setButton2("取消", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				tvResultContent.setText("验证取消");
			}
		});
		dialog.show();
	}

	/**
	 * Shows a single input step for the row select. Its element 1 sets the input rules, and
	 * element 2 is the title.
	 */
	private void showFillDialog(final ArrayList<String[]> list, final String[] select, final String ywSelectStr) {
		final EditText edtYW = new EditText(this);
		// parseInt throws if element 1 is not a number. Codes outside 1 to 4 leave a plain
		// EditText.
		switch (Integer.parseInt(select[1])) {
		case 1: // 字符
			break;
		case 2: // 金额
			edtYW.setRawInputType(InputType.TYPE_CLASS_NUMBER);  
			edtYW.setKeyListener(new NumberKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.' };
					return numberChars;
				}

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_NUMBER;
				}
			});
			break;
		case 3: // 整数
			edtYW.setKeyListener(new NumberKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
					return numberChars;
				}

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_NUMBER;
				}
			});
			break;
		case 4: // 密文
			edtYW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(select[2]);

		dialog.setButton("确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 关闭键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// The typed text takes the place of the label in the path segment, ending with
				// separator2.
				final String selectStr = select[0] + TerminalManager.separator1 + select[1] + TerminalManager.separator1
						+ edtYW.getText().toString() + TerminalManager.separator2;
				LogManager.print("拼接业务字符串：" + selectStr);
				LogManager.print("是否存在下一级：" + isNext(select[0], list));
				// An input row can have children too, so the path continues through doYW when
				// isNext finds any.
				if (isNext(select[0], list)) {
					doYW(select[0], list, ywSelectStr + selectStr);
				} else {
					LogManager.print("完成操作了！" + ywSelectStr + selectStr);
					// The progress dialog is shown until the worker thread has sent the request
					// and posted the render.
					final ProgressDialog n03_progressDialog = ProgressDialog.show(
							VerifyResult_Activity.this, "", "请稍候...", true);
					new Thread() {
						public void run() {
							super.run();

							if (Constants.mode == 2) {
								ctb_n02 = Tcode.t04_No1("2", 1,
										Constants.cert_number, 2,
										Constants.query_count, 3, ywSelectStr + selectStr, 4,
										"T04",Constants.POS_Number);

							}
							if (Constants.mode == 1) {
								ctb_n02 = Tcode.t04_No1("1", 1,
										Constants.cert_number, 2,
										Constants.query_count, 3, ywSelectStr + selectStr, 4,
										"T04",Constants.POS_Number);

							}
							myHandler.post(yanzheng_N02_Runnable);
							n03_progressDialog.dismiss();
						}
					}.start();
					
				}
			}
		});

		dialog.setButton2("取消", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				tvResultContent.setText("验证取消");
			}
		});
		dialog.setView(edtYW);
		dialog.show();
	}

	/**
	 * 判断是否有下一级
	 */
	private boolean isNext(final String currentYWStr, final ArrayList<String[]> list) {
		// A row counts as a child of the given key when it has more than three elements and its
		// last element equals that key.
		for (String[] s : list) {
			if (s.length > 3) {
				if (currentYWStr.equals(s[s.length - 1])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gathers the children of currentStr. If any of them is an input row (types 1 to 4, last one
	 * wins), that row becomes a fill step. Otherwise the type-"5" children are offered as a
	 * selection.
	 */
	private void doYW(final String currentStr, final ArrayList<String[]> list, String selectYWStr) {
		// 筛选出当前同级业务
		ArrayList<String[]> listYW = new ArrayList<String[]>();
		String[] sYW = null;
		for (String[] s : list) {
			if (s.length > 3) {
				if (currentStr.equals(s[s.length - 1])) {
					// parseInt throws on a non-numeric type. Unknown numeric types are logged and
					// skipped.
					switch (Integer.parseInt(s[1])) {
					case 1: // 字符
					case 2: // 金额
					case 3: // 整数
					case 4: // 密文
						sYW = s;
						break;
					case 5:
						listYW.add(s);
						break;
					default:
						LogManager.print("数据有错！");
						break;
					}
				}
			}
		}
		if (sYW == null) {
			// 请选择提示框
			showSelectDialog(list, listYW, selectYWStr);
		} else {
			// 填写框
			showFillDialog(list, sYW, selectYWStr);
		}
	}

	/**
	 * Starts the N04 path. The roots are three-element rows of type "5", and the path string
	 * starts empty.
	 */
	private void doFirst(final ArrayList<String[]> list) {
		ArrayList<String[]> selectList = new ArrayList<String[]>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).length == 3) {
				if ("5".equals(list.get(i)[1])) {
					selectList.add(list.get(i));
				}
			}
		}

		showSelectDialog(list, selectList, "");
	}

	public NewspaperStyle getStyleBySelectItem(CodeTopBean bean, int index) {
		// The selected list element parses its content against the whole field list.
		NewspaperStyle style = bean.getList().get(index);
		style.parseContent(bean.getList());
		return style;
	}

}
