/*
 * Shows the rows FansApi holds from the previous step. The title of row 0 becomes the top bar
 * title and its content the header line, and the remaining rows fill the list through
 * ResultContentAdapter. It also builds "title:content" lines from all the rows. The top bar button
 * only finishes this screen. Back clears FansApi and returns to FansServiceActivity.
 */
package com.belvalor.ecode.fans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvalor.ecode.adapter.ResultContentAdapter;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.fans.api.FansApi;
import com.belvalor.ecode.wechatpay.R;

import java.util.ArrayList;

public class ResultFansActivity extends Activity {

    public static final String TAG = "ResultActivity";

    private Button btnBack, btnPrint;

    private ListView lvResult;

    private ArrayList<ResultContentBean> results;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_fans_activity);

        // 获取结果列表: a copy, as the first entry is removed below and a screen created anew (e.g.
        // turned) reads the list again
        results = new ArrayList<ResultContentBean>(FansApi.getInstance().getResults());

        // createInfosToPrint appends to this field instead of a list of its own, so the field must
        // be non-null first; it returns the same list.
        arrListInfo = new ArrayList<String>();

        // Built before row 0 is removed, so the outcome row is included.
        arrListInfo = createInfosToPrint(results);

        TextView tvTitle = (TextView) findViewById(R.id.tv_topbar_title);
        // Needs a non-empty list, since row 0 is read with no check.
        tvTitle.setText(results.get(0).getTitle());

        lvResult = (ListView) findViewById(R.id.lvResults);

        LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.member_result_header, null, false);
        TextView tvState = (TextView) headerView.findViewById(R.id.tvState);
        tvState.setText(results.get(0).getContent());

        lvResult.addHeaderView(headerView);

        // Row 0 is already shown in the header, so removing it keeps it out of the list body.
        results.remove(0);
        ResultContentAdapter adapter = new ResultContentAdapter(results, this);
        lvResult.setAdapter(adapter);

        btnBack = (Button) findViewById(R.id.btn_go_back);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private ArrayList<String> arrListInfo = null;

    private ArrayList<String> createInfosToPrint(ArrayList<ResultContentBean> results) {
        for (ResultContentBean resultBean : results) {
            String msg = resultBean.getTitle() + ":" + resultBean.getContent();
            arrListInfo.add(msg);
        }
        return arrListInfo;
    }

    protected void showToast(String info) {
        if (info != null && !info.equals("")) {
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;

        // Back is consumed here. FansApi state is cleared, and FLAG_ACTIVITY_CLEAR_TOP closes
        // every activity above an existing FansServiceActivity in the task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FansApi.getInstance().clear();

            Intent intent = new Intent(this, FansServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Other keys keep their default handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;

    }

}
