/*
 * Builds outgoing request messages, one static method per command code, and returns each as a
 * CodeTopBean. Each method fills a list of NewspaperStyle entries and hands it to Tcode.t09. The
 * first entry is (1, "1", command code such as "C52"). Each later entry is (2, "1", field number +
 * separator1 + value). Entries go in the order they are added, which is not always ascending field
 * order, and numbering can skip values (c74 jumps from 8 to 14). The class keeps no state of its
 * own. Only c70 touches shared state: it takes the next serial number from the TerminalManager
 * singleton.
 */
package com.belvalor.ecode.net;

import com.belvalor.ecode.bean.ActionBean;
import com.belvalor.ecode.bean.AppBean;
import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.util.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令构造<br/>
 * 每个方法名对应所构造的命令码
 */
public class Ccode {
	/**
	 * Goes between a field's number and its value in every field entry; for example, field 1 with
	 * value "A" becomes "1", then char 7, then "A". Values are appended unchanged, so a value that
	 * itself contains this character reaches Tcode.t09 as is.
	 */
	public static final char separator1 = (char)7;
	/**
	 * Used only by c67, inside a field-2 value, to join a number to its score after separator1.
	 */
	public static final char separator2 = (char)8;
	/**
	 * 构造解禁请求
	 * @param name 名称
	 * @param amount 金额
	 */
	public static CodeTopBean c52(String name,String amount){
		// Name becomes field 1 and amount field 2. StringBuilder.append of a null String writes
		// the text "null", so null arguments are sent as that word rather than failing.
		StringBuilder sbName=new StringBuilder();
		sbName.append("1").append(separator1).append(name);
		StringBuilder sbAmount=new StringBuilder();
		sbAmount.append("2").append(separator1).append(amount);

		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		// The header entry with kind 1 carries the command code and is added before any field
		// entry, as in every method here.
		list.add(new NewspaperStyle(1, "1", "C52"));
		list.add(new NewspaperStyle(2,"1",sbName.toString()));
		list.add(new NewspaperStyle(2,"1",sbAmount.toString()));

		// The list is passed in the order it was built; Tcode.t09 turns it into the returned
		// CodeTopBean.
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;	
	}
	/**
	 * 解禁状态异常处理请求
	 * @param orderNo 订单号
	 * @param errorCode 异常类型码
	 * @param errorDes 异常类型描述
	 * @param amount 金额
	 */
	public static CodeTopBean c53(String orderNo,String errorCode,String errorDes,String amount){
		// Four fields numbered 1 to 4 in parameter order: order number, error code, error
		// description, amount.
		StringBuilder sbOrderNo=new StringBuilder();
		sbOrderNo.append("1").append(separator1).append(orderNo);
		StringBuilder sbCode=new StringBuilder();
		sbCode.append("2").append(separator1).append(errorCode);
		StringBuilder sbDes=new StringBuilder();
		sbDes.append("3").append(separator1).append(errorDes);
		StringBuilder sbAmount=new StringBuilder();
		sbAmount.append("4").append(separator1).append(amount);

		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C53"));
		list.add(new NewspaperStyle(2,"1",sbOrderNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbCode.toString()));
		list.add(new NewspaperStyle(2,"1",sbDes.toString()));
		list.add(new NewspaperStyle(2,"1",sbAmount.toString()));

		CodeTopBean ctb=Tcode.t09(list);
		return ctb;	
	}
	
	/**
	 * 构造状态请求
	 */
	public static CodeTopBean c62(){
		// The request has only the header and no field entries.
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C62"));

		CodeTopBean ctb=Tcode.t09(list);
		return ctb;		
	}
	
	/**
	 * 构造应用请求
	 */
	public static CodeTopBean c63(AppBean app){
		StringBuilder sbCode=new StringBuilder();
		// The code is read from the AppBean, so passing a null app throws NullPointerException
		// here before any list is built.
		sbCode.append("1").append(separator1).append(app.getCode());
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C63"));
		list.add(new NewspaperStyle(2,"1",sbCode.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}

	
	/**
	 * 构造操作频率请求
	 * @param action
	 * @param num
	 */
	public static CodeTopBean c64(ActionBean action,String num){
		String code=action.getCode();
		StringBuilder sbNum=new StringBuilder();
		// The count goes out as field 7, not 2, so this request has only fields 1 and 7.
		sbNum.append("7").append(separator1).append(num);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C64"));
		list.add(new NewspaperStyle(2,"1","1"+separator1+code));
		list.add(new NewspaperStyle(2,"1",sbNum.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 构造凭证号与手机号请求
	 * @param voucherNo
	 * @param phoneNo
	 */
	public static CodeTopBean c65(String voucherNo,String phoneNo){
		// Voucher number is field 1 and phone number field 2.
		StringBuilder sbCode=new StringBuilder();
		sbCode.append("1").append(separator1).append(voucherNo);
		StringBuilder sbPhone=new StringBuilder();
		sbPhone.append("2").append(separator1).append(phoneNo);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C65"));
		list.add(new NewspaperStyle(2,"1",sbCode.toString()));
		list.add(new NewspaperStyle(2,"1",sbPhone.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;	
	}
	
	/**
	 * 构造软件列表请求
	 * @param actionCode
	 */
	public static CodeTopBean c66(String actionCode){
		// The action code is the only field, numbered 1.
		StringBuilder sbCode=new StringBuilder();
		sbCode.append("1").append(separator1).append(actionCode);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C66"));
		list.add(new NewspaperStyle(2,"1",sbCode.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 构造上传分数请求
	 * @param actionCode
	 * @param numbers
	 * @param scores 分数为-1的项不上传(首项除外)
	 */
	public static CodeTopBean c67(String actionCode,ArrayList<String> numbers,int[] scores){
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C67"));
		
		// Field 1 carries the action code and is added right after the header, before any score
		// pairs.
		StringBuilder sbCode=new StringBuilder();
		sbCode.append("1").append(separator1).append(actionCode);
		list.add(new NewspaperStyle(2,"1",sbCode.toString()));
		
		StringBuilder sbScoreTotal=new StringBuilder();
		// The first pair is sent with no check on its score, so scores[0] of -1 still goes out.
		// For example, numbers ["A","B"] and scores [90,-1] give "2", char 7, "A", char 8, "90",
		// and B is dropped by the loop. An empty numbers list throws IndexOutOfBoundsException
		// here.
		sbScoreTotal.append("2").append(separator1)
		.append(numbers.get(0)).append(separator2).append(scores[0]);
		list.add(new NewspaperStyle(2,"1",sbScoreTotal.toString()));
		
		// Starts at index 1 because index 0 was sent above. The number of iterations comes from
		// numbers, so scores needs at least numbers.size() entries or the indexing throws
		// ArrayIndexOutOfBoundsException.
		for(int i=1;i<numbers.size();i++){
			StringBuilder sb=new StringBuilder();
			// Every pair that is kept reuses field number 2, so the request can hold several
			// field-2 entries, one per kept pair, in list order.
			if(scores[i]!=-1){
				sb.append("2").append(separator1).append(numbers.get(i)).
				append(separator2).append(scores[i]);
				list.add(new NewspaperStyle(2,"1",sb.toString()));
			}
		}
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 构造优惠券统计请求
	 * @param mode
	 * @param voucherNo
	 * @param count
	 */
	public static CodeTopBean c70(String mode,String voucherNo,String count){
		// Mode, voucher number and count become fields 1 to 3. The serial number goes to field 13.
		StringBuilder sbMode=new StringBuilder();
		sbMode.append("1").append(separator1).append(mode);
		StringBuilder sbVoucherNo=new StringBuilder();
		sbVoucherNo.append("2").append(separator1).append(voucherNo);
		StringBuilder sbCount=new StringBuilder();
		sbCount.append("3").append(separator1).append(count);
		StringBuilder sbFlowNo=new StringBuilder();
		// Each call asks TerminalManager for its next serial number, so building a C70 request
		// uses up one number even if the request is never sent.
		sbFlowNo.append("13").append(separator1).append(TerminalManager.getInstance().getNextSerialNumber());
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C70"));
		list.add(new NewspaperStyle(2,"1",sbMode.toString()));
		list.add(new NewspaperStyle(2,"1",sbVoucherNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbCount.toString()));
		list.add(new NewspaperStyle(2,"1",sbFlowNo.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	/**
	 * 会员注册请求
	 * @param mode
	 * @param cardNo
	 * @param level
	 * @param password
	 * @param name	
	 * @param phone
	 * @param sex
	 * @param birthday
	 * @param presenter
	 */
	public static CodeTopBean c74(String mode,String cardNo,String level,String password,String name,String phone,String sex,String birthday,String presenter){
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("2").append(separator1).append(cardNo);
		StringBuilder sbLevel=new StringBuilder();
		sbLevel.append("3").append(separator1).append(level);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("4").append(separator1).append(password);
		StringBuilder sbName=new StringBuilder();
		sbName.append("5").append(separator1).append(name);
		
		StringBuilder sbPhone=new StringBuilder();
		sbPhone.append("6").append(separator1).append(phone);
		StringBuilder sbSex=new StringBuilder();
		sbSex.append("7").append(separator1).append(sex);
		StringBuilder sbBirthday=new StringBuilder();
		sbBirthday.append("8").append(separator1).append(birthday);
		StringBuilder sbPresenter=new StringBuilder();
		sbPresenter.append("14").append(separator1).append(presenter);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C74"));
		// Mode is added before the card number, so the entries follow field order 1 to 8 and then
		// 14.
		list.add(new NewspaperStyle(2,"1","1"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbLevel.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbName.toString()));
		
		list.add(new NewspaperStyle(2,"1",sbPhone.toString()));
		list.add(new NewspaperStyle(2,"1",sbSex.toString()));
		list.add(new NewspaperStyle(2,"1",sbBirthday.toString()));
		list.add(new NewspaperStyle(2,"1",sbPresenter.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 用户登录
	 * @param mode
	 * @param user
	 * @param password
	 */
	public static CodeTopBean c75(String mode,String user,String password){
		// Login numbers fields from 0: mode is 0, user 1, password 2.
		StringBuilder sbMode=new StringBuilder();
		sbMode.append("0").append(separator1).append(mode);
		StringBuilder sbUser=new StringBuilder();
		sbUser.append("1").append(separator1).append(user);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C75"));
		list.add(new NewspaperStyle(2,"1",sbMode.toString()));
		list.add(new NewspaperStyle(2,"1",sbUser.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 服务员结账记录查询
	 * @param mode
	 * @param user
	 * @param password
	 * @param startPos
	 * @param count
	 * @param state
	 */
	public static CodeTopBean c76(String mode,String user,String password,
			int startPos,int count,String state){
		StringBuilder sbUser=new StringBuilder();
		sbUser.append("1").append(separator1).append(user);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		StringBuilder sbPos=new StringBuilder();
		// The int parameters are appended as decimal text; startPos 20 becomes "3", char 7, "20".
		sbPos.append("3").append(separator1).append(startPos);
		StringBuilder sbCount=new StringBuilder();
		sbCount.append("4").append(separator1).append(count);
		StringBuilder sbState=new StringBuilder();
		sbState.append("5").append(separator1).append(state);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C76"));
		// Mode is field 0 and is built inline; it goes right after the header so the fields run 0
		// to 5 in order.
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbUser.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbPos.toString()));
		list.add(new NewspaperStyle(2,"1",sbCount.toString()));
		list.add(new NewspaperStyle(2,"1",sbState.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 服务员收入查询
	 * @param mode
	 * @param user
	 * @param password
	 * @param amount
	 */
	public static CodeTopBean c77(String mode,String user,String password,String amount){
		StringBuilder sbUser=new StringBuilder();
		sbUser.append("1").append(separator1).append(user);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		StringBuilder sbAmount=new StringBuilder();
		sbAmount.append("3").append(separator1).append(amount);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C77"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbUser.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbAmount.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 服务员积分交易请求
	 * @param mode
	 * @param user
	 * @param password
	 * @param points
	 * @param remark
	 */
	public static CodeTopBean c78(String mode,String user,String password,String points,String remark){
		StringBuilder sbUser=new StringBuilder();
		sbUser.append("1").append(separator1).append(user);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		StringBuilder sbPoints=new StringBuilder();
		sbPoints.append("3").append(separator1).append(points);
		StringBuilder sbRemark=new StringBuilder();
		sbRemark.append("4").append(separator1).append(remark);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C78"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbUser.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbPoints.toString()));
		list.add(new NewspaperStyle(2,"1",sbRemark.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 结账记录提交请求
	 * @param mode
	 * @param billNo
	 * @param billTime
	 * @param user
	 * @param totalcount
	 * @param discount
	 * @param actualAmount
	 * @param petAmount
	 * @param voucherAmount
	 * @param otherAmount
	 * @param change
	 * @param remark
	 * @param goods 未发送
	 * @param points
	 */
	public static  CodeTopBean c80(String mode,String billNo,String billTime,String user,
			String totalcount,String discount,String actualAmount,String petAmount,String voucherAmount,
			String otherAmount,double change,String remark,String goods,String points){
		// Fields 0 to 11 follow parameter order from mode to remark, then points jumps to field
		// 22. The goods parameter is not appended to any field.
		StringBuilder sbMode=new StringBuilder();
		sbMode.append("0").append(separator1).append(mode);
		StringBuilder sbBillNo=new StringBuilder();
		sbBillNo.append("1").append(separator1).append(billNo);
		StringBuilder sbBillTime=new StringBuilder();
		sbBillTime.append("2").append(separator1).append(billTime);
		StringBuilder sbUser=new StringBuilder();
		sbUser.append("3").append(separator1).append(user);
		StringBuilder sbTotalcount=new StringBuilder();
		sbTotalcount.append("4").append(separator1).append(totalcount);
		
		StringBuilder sbDiscount=new StringBuilder();
		sbDiscount.append("5").append(separator1).append(discount);
		StringBuilder sbActualAmount=new StringBuilder();
		sbActualAmount.append("6").append(separator1).append(actualAmount);
		StringBuilder sbPetAmount=new StringBuilder();
		sbPetAmount.append("7").append(separator1).append(petAmount);
		StringBuilder sbVoucherAmount=new StringBuilder();
		sbVoucherAmount.append("8").append(separator1).append(voucherAmount);
		
		StringBuilder sbOtherAmount=new StringBuilder();
		sbOtherAmount.append("9").append(separator1).append(otherAmount);
		StringBuilder sbChange=new StringBuilder();
		// change is a double, so StringBuilder.append(double) writes Java's double text; 5 gives
		// "10", char 7, "5.0", with a trailing ".0".
		sbChange.append("10").append(separator1).append(change);
		StringBuilder sbRemark=new StringBuilder();
		sbRemark.append("11").append(separator1).append(remark);
		
		StringBuilder sbPoints=new StringBuilder();
		// Points use field 22, so the request skips fields 12 to 21.
		sbPoints.append("22").append(separator1).append(points);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C80"));
		
		list.add(new NewspaperStyle(2,"1",sbMode.toString()));
		list.add(new NewspaperStyle(2,"1",sbBillNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbBillTime.toString()));
		list.add(new NewspaperStyle(2,"1",sbUser.toString()));
		list.add(new NewspaperStyle(2,"1",sbTotalcount.toString()));
		
		list.add(new NewspaperStyle(2,"1",sbDiscount.toString()));
		list.add(new NewspaperStyle(2,"1",sbActualAmount.toString()));
		list.add(new NewspaperStyle(2,"1",sbPetAmount.toString()));
		list.add(new NewspaperStyle(2,"1",sbVoucherAmount.toString()));
		
		list.add(new NewspaperStyle(2,"1",sbOtherAmount.toString()));
		list.add(new NewspaperStyle(2,"1",sbChange.toString()));
		list.add(new NewspaperStyle(2,"1",sbRemark.toString()));
		
		list.add(new NewspaperStyle(2,"1",sbPoints.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 类型请求
	 */
	public static CodeTopBean c82(String appCode,String actionCode){
		StringBuilder sbActionCode=new StringBuilder();
		sbActionCode.append("2").append(separator1).append(actionCode);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C82"));
		list.add(new NewspaperStyle(2,"1","1"+separator1+appCode));
		list.add(new NewspaperStyle(2,"1",sbActionCode.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 桌台查看请求
	 */
	public static CodeTopBean c84(){
		// The request has only the header and no field entries.
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C84"));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 消费记录列表查询
	 * @param refreshFlag
	 * @param startTime
	 * @param endTime
	 * @param startPos
	 * @param count
	 */
	public static CodeTopBean c89(int refreshFlag,String startTime,String endTime,
			int startPos,int count){
		StringBuilder sbStartTime=new StringBuilder();
		sbStartTime.append("3").append(separator1).append(startTime);
		StringBuilder sbEndTime=new StringBuilder();
		sbEndTime.append("4").append(separator1).append(endTime);
		
		StringBuilder sbStartPos=new StringBuilder();
		sbStartPos.append("5").append(separator1).append(startPos);
		StringBuilder sbCount=new StringBuilder();
		sbCount.append("6").append(separator1).append(count);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C89"));
		// refreshFlag is an int and is concatenated as decimal text; 1 gives "2", char 7, "1".
		list.add(new NewspaperStyle(2,"1","2"+separator1+refreshFlag));
		list.add(new NewspaperStyle(2,"1",sbStartTime.toString()));
		list.add(new NewspaperStyle(2,"1",sbEndTime.toString()));
		
		list.add(new NewspaperStyle(2,"1",sbStartPos.toString()));
		list.add(new NewspaperStyle(2,"1",sbCount.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 会员修改请求
	 * @param mode
	 * @param cardNo
	 * @param level
	 * @param password
	 * @param name
	 * @param phone
	 * @param sex
	 * @param birthday
	 */
	public static CodeTopBean c95(String mode,String cardNo,String level,
			String password,String name,String phone,String sex,String birthday){
		// Same field layout as c74 for fields 1 to 8, but without the presenter field 14.
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("2").append(separator1).append(cardNo);
		StringBuilder sbLevel=new StringBuilder();
		sbLevel.append("3").append(separator1).append(level);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("4").append(separator1).append(password);
		StringBuilder sbName=new StringBuilder();
		sbName.append("5").append(separator1).append(name);
		
		StringBuilder sbPhone=new StringBuilder();
		sbPhone.append("6").append(separator1).append(phone);
		StringBuilder sbSex=new StringBuilder();
		sbSex.append("7").append(separator1).append(sex);
		StringBuilder sbBirthday=new StringBuilder();
		sbBirthday.append("8").append(separator1).append(birthday);
		// The logged text includes the field number and the char-7 separator, not just the level
		// value.
		LogManager.print("C95 level:"+sbLevel.toString());
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C95"));
		// Mode is field 1 and is added first, so the entries run 1 to 8 in order.
		list.add(new NewspaperStyle(2,"1","1"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbLevel.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbName.toString()));
		
		list.add(new NewspaperStyle(2,"1",sbPhone.toString()));
		list.add(new NewspaperStyle(2,"1",sbSex.toString()));
		list.add(new NewspaperStyle(2,"1",sbBirthday.toString()));
		
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 会员卡查询
	 * @param mode
	 * @param cardNo
	 */
	public static CodeTopBean c96(String mode,String cardNo){
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("1").append(separator1).append(cardNo);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C96"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 储值卡充值
	 * @param mode
	 * @param cardNo
	 * @param password
	 * @param rechargeMoney
	 * @param storageMoney 构造但未加入请求
	 */
	public static CodeTopBean c97(String mode,String cardNo,String password,Double rechargeMoney
			,Double storageMoney){
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("1").append(separator1).append(cardNo);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		StringBuilder sbRechargeMoney=new StringBuilder();
		// rechargeMoney is a Double, appended through String.valueOf; 100.0 gives "3", char 7,
		// "100.0", and null gives "null".
		sbRechargeMoney.append("3").append(separator1).append(rechargeMoney);
		StringBuilder sbStorageMoney=new StringBuilder();
		sbStorageMoney.append("4").append(separator1).append(storageMoney);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C97"));
		// Only mode (0), card number (1), password (2) and recharge amount (3) are added to the
		// list.
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbRechargeMoney.toString()));
		
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 积分转账
	 * @param mode
	 * @param cardNo
	 * @param password
	 * @param pointsNum
	 * @param transactionMode
	 * @param totalpoints
	 */
	public static CodeTopBean c98(String mode,String cardNo,String password,Double pointsNum
			,int transactionMode,int	totalpoints){
		// Card number, password, point count, transaction mode and total points are fields 1 to 5.
		// Mode is field 0.
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("1").append(separator1).append(cardNo);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		StringBuilder sbPointsNum=new StringBuilder();
		// pointsNum is a Double, so 50.0 is sent as "50.0"; transactionMode and totalpoints are
		// ints and are sent without a decimal part.
		sbPointsNum.append("3").append(separator1).append(pointsNum);
		
		StringBuilder sbTransactionMode=new StringBuilder();
		sbTransactionMode.append("4").append(separator1).append(transactionMode);
		StringBuilder sbTotalpoints=new StringBuilder();
		sbTotalpoints.append("5").append(separator1).append(totalpoints);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C98"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbPointsNum.toString()));
		list.add(new NewspaperStyle(2,"1",sbTransactionMode.toString()));
		list.add(new NewspaperStyle(2,"1",sbTotalpoints.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 储值密码检验
	 * @param mode
	 * @param cardNo
	 * @param password
	 */
	public static CodeTopBean c99(String mode,String cardNo,String password){
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("1").append(separator1).append(cardNo);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C99"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 消费结算
	 * @param mode
	 * @param cardNo
	 * @param password
	 * @param consumeNum
	 * @param discount
	 * @param actualNum
	 * @param storageAmount
	 * @param pointsAmount
	 * @param cashAmount
	 * @param allowpoints
	 */
	public static CodeTopBean c100(String mode,String cardNo,String password,String consumeNum,String discount,
			String actualNum,String storageAmount,String pointsAmount,String cashAmount,String allowpoints){
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("1").append(separator1).append(cardNo);
		StringBuilder sbPassword=new StringBuilder();
		sbPassword.append("2").append(separator1).append(password);
		StringBuilder sbConsumeNum=new StringBuilder();
		sbConsumeNum.append("3").append(separator1).append(consumeNum);
		StringBuilder sbDiscount=new StringBuilder();
		sbDiscount.append("4").append(separator1).append(discount);
		
		StringBuilder sbActualNum=new StringBuilder();
		sbActualNum.append("5").append(separator1).append(actualNum);
		StringBuilder sbStorageAmount=new StringBuilder();
		sbStorageAmount.append("6").append(separator1).append(storageAmount);
		StringBuilder sbPointsAmount=new StringBuilder();
		sbPointsAmount.append("7").append(separator1).append(pointsAmount);
		StringBuilder sbCashAmount=new StringBuilder();
		sbCashAmount.append("8").append(separator1).append(cashAmount);
		
		StringBuilder sbAllowpoints=new StringBuilder();
		sbAllowpoints.append("9").append(separator1).append(allowpoints);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C100"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbPassword.toString()));
		list.add(new NewspaperStyle(2,"1",sbConsumeNum.toString()));
		list.add(new NewspaperStyle(2,"1",sbDiscount.toString()));
		list.add(new NewspaperStyle(2,"1",sbActualNum.toString()));
		list.add(new NewspaperStyle(2,"1",sbStorageAmount.toString()));
		list.add(new NewspaperStyle(2,"1",sbPointsAmount.toString()));
		list.add(new NewspaperStyle(2,"1",sbCashAmount.toString()));
		list.add(new NewspaperStyle(2,"1",sbAllowpoints.toString()));
		// The log runs after the list is complete and prints field 3 with its number and
		// separator.
		LogManager.print("sbConsumeNum:"+sbConsumeNum.toString());
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 下载优惠券
	 * @param mode
	 * @param cardNo
	 * @param privilegeNo
	 */
	public static CodeTopBean c101(String mode,String cardNo,String privilegeNo){
		// Card number is field 1 and privilege number field 2. Mode is field 0.
		StringBuilder sbCardNo=new StringBuilder();
		sbCardNo.append("1").append(separator1).append(cardNo);
		StringBuilder sbPrivilegeNo=new StringBuilder();
		sbPrivilegeNo.append("2").append(separator1).append(privilegeNo);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C101"));
		list.add(new NewspaperStyle(2,"1","0"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		list.add(new NewspaperStyle(2,"1",sbPrivilegeNo.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 裸单状态查询
	 */
	public static CodeTopBean c102(){
		// The request has only the header and no field entries.
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C102"));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 面板请求
	 * @param moneyNum
	 */
	public static CodeTopBean c115(String moneyNum){
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C115"));
		// The amount is the single field 1, built by concatenation instead of a StringBuilder.
		list.add(new NewspaperStyle(2,"1","1"+separator1+moneyNum));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	/**
	 * 订单金额查询
	 * @param orderNum
	 */
	public static CodeTopBean c116(String orderNum){
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C116"));
		// The order number is the single field 1.
		list.add(new NewspaperStyle(2,"1","1"+separator1+orderNum));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	/**
	 * 订单支付凭证翻页查询,每页固定50条
	 * @param fromDate
	 * @param endDate
	 * @param page
	 */
	public static CodeTopBean c117(String fromDate,String endDate,int page){
		StringBuilder sbEndDate=new StringBuilder();
		sbEndDate.append("2").append(separator1).append(endDate);
		StringBuilder sbPage=new StringBuilder();
		// page is an int sent as decimal text; page 3 gives "3", char 7, "3".
		sbPage.append("3").append(separator1).append(page);
		StringBuilder sbNum=new StringBuilder();
		// The page size is fixed at "50" and no parameter can change it.
		sbNum.append("4").append(separator1).append("50");
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C117"));
		list.add(new NewspaperStyle(2,"1","1"+separator1+fromDate));
		list.add(new NewspaperStyle(2,"1",sbEndDate.toString()));
		list.add(new NewspaperStyle(2,"1",sbPage.toString()));
		list.add(new NewspaperStyle(2,"1",sbNum.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 终端类型请求
	 * @param termNo 未发送
	 * @param type
	 */
	public static CodeTopBean c137(String termNo,int type){
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C137"));
		// type is an int appended as decimal text in field 1, the only field.
		list.add(new NewspaperStyle(2,"1","1"+separator1+type));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 用于自助餐终端类型查询
	 * @param termNo 未发送
	 * @param type
	 */
	public static CodeTopBean c138(String termNo,int type){
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C138"));
		// Built the same way as c137; only the command code in the header differs.
		list.add(new NewspaperStyle(2,"1","1"+separator1+type));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
	
	/**
	 * 会员卡信息
	 * @param mode
	 * @param cardNo
	 */
	public static CodeTopBean c139(String mode,String cardNo){
		StringBuilder sbCardNo=new StringBuilder();
		// Card number is field 1 and mode is field 2.
		sbCardNo.append("1").append(separator1).append(cardNo);
		
		List<NewspaperStyle> list=new ArrayList<NewspaperStyle>();
		list.add(new NewspaperStyle(1, "1", "C139"));
		// Mode, as field 2, is added before card number, as field 1, so list order here is not
		// ascending field order.
		list.add(new NewspaperStyle(2,"1","2"+separator1+mode));
		list.add(new NewspaperStyle(2,"1",sbCardNo.toString()));
		
		CodeTopBean ctb=Tcode.t09(list);
		return ctb;
	}
}
