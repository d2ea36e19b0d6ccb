/*
 * Home screen for Alipay cashiering. One button clears the order subject and opens
 * PaymentActivity, another opens QueryHomeActivity, and two labels show today's total and the
 * month-to-date total. When the static isNeedUpdateStatistics flag is set, onResume puts "---" in
 * both labels, starts two GetStatisticsTask loads over yyyy-MM-dd date ranges, then clears the
 * flag. Each task calls AlipayManager.getOrderSum in the background and writes a non-empty result
 * into its own label. onStop cancels both tasks.
 */
package com.belvalor.ecode.alipay.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvalor.ecode.alipay.AlipayManager;
import com.belvalor.ecode.alipay.account.QueryHomeActivity;
import com.belvalor.ecode.wechat.pay.BaseActivity;
import com.belvalor.ecode.wechatpay.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlipayHomeActivity extends BaseActivity {
    /**
     * One task per label. Both are replaced on every reload and kept in fields so onStop can
     * cancel them.
     */
    private GetStatisticsTask todayTask, monthTask;
    private TextView tvTodayCumulative;
    private TextView tvMonthCumulative;
    /**
     * Static, so the flag outlives any one instance. It is cleared once the totals are requested
     * and set again on destroy, or when onStop cancels a load before its total is shown. Being
     * public, other classes can set it to force a reload on the next resume.
     */
    public static boolean isNeedUpdateStatistics = true;
    private String startTime;
    private String endTime;
    /**
     * Pattern shared by the date helpers, so both ends of every range sent to getOrderSum have the
     * same form.
     */
    private String dateFormat  = "yyyy-MM-dd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alipay_home_activity);

        initView();
    }

    private String getFirstDayOfMonth(){
        Calendar calendar = Calendar.getInstance();
        // getActualMinimum of DAY_OF_MONTH is 1, so the result is the first day of the current
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        return formatter.format(calendar.getTime());
    }

    private String getLastDayOfMonth(){
        Calendar calendar = Calendar.getInstance();
        // getActualMaximum follows the current month's length, e.g. 30 for a 30-day month and 28
        // or 29 for February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        return formatter.format(calendar.getTime());
    }

    private  String getDateOfToday(){
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(new Date());
    }

    private void initView() {

        tvTodayCumulative = (TextView)findViewById(R.id.tv_amt_today);
        tvMonthCumulative = (TextView)findViewById(R.id.tv_amt_month);

        setHeadTitle("支付宝收银");

        // 收款
        Button btnCashier = (Button) findViewById(R.id.btn_cashier);
        btnCashier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any subject left in the shared AlipayManager before PaymentActivity
                // opens.
                AlipayManager.getInstance().setOrderSubject("");
                Intent intent = new Intent(AlipayHomeActivity.this, PaymentActivity.class);
                startActivity(intent);
            }
        });

        Button btnBook = (Button) findViewById(R.id.btn_account);
        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlipayHomeActivity.this, QueryHomeActivity.class);
                startActivity(intent);

            }
        });


    }

    @Override
    protected void onResume() {
        if (isNeedUpdateStatistics) {
            todayTask = new GetStatisticsTask(0);
            monthTask = new GetStatisticsTask(1);

            // "---" stays if a task returns an empty result or is cancelled, because onPostExecute
            // writes only non-empty text.
            tvTodayCumulative.setText("---");
            tvMonthCumulative.setText("---");

            // For the daily total both ends are today. endTime keeps today while startTime is
            // overwritten next, so the month range runs from the 1st to today, not to the month's
            // end.
            endTime = startTime = getDateOfToday();
            todayTask.execute(startTime, startTime);

            startTime = getFirstDayOfMonth();
            monthTask.execute(startTime, endTime);

            // Cleared right after both tasks start. Later resumes skip the reload until onStop,
            // onDestroy or another class sets the flag again.
            isNeedUpdateStatistics = false;
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // A load cancelled here before its total was shown sets the flag back, so the next resume
        // requests the totals again instead of leaving "---".
        if (todayTask!=null){
            // cancel(true) may interrupt the worker. A cancelled task gets onCancelled instead of
            // onPostExecute, so its label keeps "---".
            todayTask.cancel(true);
            if (todayTask.getStatus() != AsyncTask.Status.FINISHED) {
                isNeedUpdateStatistics = true;
            }
        }

        if (monthTask!=null){
            monthTask.cancel(true);
            if (monthTask.getStatus() != AsyncTask.Status.FINISHED) {
                isNeedUpdateStatistics = true;
            }
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A new instance of this screen therefore loads the totals on its first resume.
        isNeedUpdateStatistics = true;
        super.onDestroy();
    }

    private class GetStatisticsTask extends AsyncTask<String, Integer, String> {
        /**
         * 0 writes to the today label and 1 to the month label; any other value throws the result
         * away.
         */
        private int updateType;

        /**
         * @param type 0:today 1:month
         */
        public GetStatisticsTask(int type) {
            updateType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Needs two params, start date then end date, e.g. (today, today) for the daily task.
            return AlipayManager.getInstance().getOrderSum(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A null or empty result leaves the label as it was.
            if (!TextUtils.isEmpty(result)) {
                if (updateType == 0) {
                    tvTodayCumulative.setText(result);
                } else if (updateType == 1) {
                    tvMonthCumulative.setText(result);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
