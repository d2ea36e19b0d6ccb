package com.belvalor.ecode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.adapter.RecordListAdapter;
import com.belvalor.ecode.bean.TransactionBean;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.ECodeCommands;
import com.belvalor.standin.StandInServer;
import com.belvalor.standin.Terminal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J13: the verification records (More → 核销记录) and their detail. */
public class ECodeRecordsTest extends AppTestBase {

    /** Opens More → 核销记录 from the main screen and presses 查询 (today, all types). */
    static TranscationRecordActivity openRecords(Main_Activity main) {
        main.setCurrentTabByID(Main_Activity.TAB_MORE);
        ListView items = (ListView) main.getCurrentActivity().findViewById(R.id.lv_settings);
        items.performItemClick(null, 0, 0);
        TranscationRecordActivity records = (TranscationRecordActivity) main.getCurrentActivity();
        click(records, R.id.btn_query);
        return records;
    }

    /** The records the list shows once the query is answered and it shows count of them. */
    static List<TransactionBean> records(TranscationRecordActivity screen, int count) {
        ListView list = (ListView) screen.findViewById(R.id.lv_records);
        RecordListAdapter adapter = (RecordListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // a device lays the list out again whenever anything on screen moves: so does every poll here
        waitUntil(count + " records", () -> {
            list.requestLayout();
            return !screen.loadingDlg.isShowing() && adapter.getCount() == count;
        });
        List<TransactionBean> records = new ArrayList<>();
        for (int i = 0; i < count; i++)
            records.add((TransactionBean) adapter.getItem(i));
        return records;
    }

    /** Picks the day `offset` days from today in the picker that the date view `id` opens. */
    static void pickDate(TranscationRecordActivity screen, int id, int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        click(screen, id);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.btn_queding).performClick();
    }

    /** Eleven verifications of one code today: two pages of records. */
    void verifyElevenTimes() throws Exception {
        Terminal terminal = server.terminal(StandInServer.SEED_POS_NO);
        server.ecodes().add(new ECodeCommands.ECode("HY20240100", "储值次卡", 20, "2020-01-01", "2099-12-31"));
        for (int i = 0; i < 11; i++)
            server.ecodes().verify(terminal, "HY20240100", 1, null, -1);
    }

    @Test
    public void recordsArePagedByTenAndAnItemOpensItsDetail() throws Exception {
        verifyElevenTimes();
        Main_Activity main = login();
        TranscationRecordActivity records = openRecords(main);
        records(records, 10);
        assertEquals("10+", text(records, R.id.tv_total_count_c));

        // a date changed without 查询 waits for it: the next page is still today's
        pickDate(records, R.id.tv_date_end, -1);
        records.findViewById(R.id.xlistview_footer_content).performClick();
        TransactionBean newest = records(records, 11).get(0);
        assertEquals("11", text(records, R.id.tv_total_count_c));
        assertEquals(11, newest.getUsedNum());
        // all listed: no page is left to load
        assertEquals(View.GONE, records.findViewById(R.id.xlistview_footer_content).getVisibility());

        ListView list = (ListView) records.findViewById(R.id.lv_records);
        list.performItemClick(null, 1, 1);  // the first row under the list's header
        RecordDetail_Activity detail = (RecordDetail_Activity) main.getCurrentActivity();
        List<String> rows = ECodeTest.rows(detail, R.id.lv_details);
        assertEquals(List.of("凭证号: HY20240100", "流水号: " + server.ecodes().deals().get(10).flowNo, "验证结果: 核销成功",
                "验证时间: " + newest.getVerifyTime(), "凭证总数: 20", "已验数量: 11", "可用数量: 9", "凭证名称 储值次卡"), rows);

        click(detail, R.id.button_back);
        assertEquals(records, main.getCurrentActivity());
        assertEquals(11, records(records, 11).size());
    }

    @Test
    public void recordsFollowTheTypeAndTheDates() throws Exception {
        Terminal terminal = server.terminal(StandInServer.SEED_POS_NO);
        ECodeCommands.Deal verified = server.ecodes().verify(terminal, "HY20240001", 1, null, -1);
        server.ecodes().issue(terminal, "HY20240002", 3);
        Main_Activity main = login();
        TranscationRecordActivity records = openRecords(main);
        assertEquals(verified.flowNo, records(records, 1).get(0).getFlowNum());

        // (Robolectric's setSelection(int) reports a choice twice; setSelection(int, false) once, as a device does)
        Spinner type = (Spinner) records.findViewById(R.id.spinner_type);
        type.setSelection(2, false);  // 发券
        shadowOf(Looper.getMainLooper()).idle();
        records(records, 0);

        click(records, R.id.tv_date_start);  // a double tap opens two pickers, each closed by its own buttons
        Dialog first = ShadowDialog.getLatestDialog();
        pickDate(records, R.id.tv_date_start, -3);
        Dialog picker = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.btn_cancel).performClick();
        assertFalse(picker.isShowing() || first.isShowing());
        click(records, R.id.btn_query);
        TransactionBean issued = records(records, 1).get(0);
        assertEquals("HY20240002", issued.getCode());
        assertEquals(0, issued.getDealtype());
        assertEquals(View.GONE, records.findViewById(R.id.layout_statistics).getVisibility());

        type.setSelection(1, false);  // 验证
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(verified.flowNo, records(records, 1).get(0).getFlowNum());
        type.setSelection(0, false);  // 全部
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records(records, 2).get(1).getVerifyTime().compareTo(verified.time) < 0);
    }

    @Test
    public void aNextPageThatFailsIsOfferedAgain() throws Exception {
        verifyElevenTimes();
        TranscationRecordActivity records = openRecords(login());
        records(records, 10);
        server.invalidateWorkKeys(StandInServer.SEED_POS_NO);  // the server no longer answers this terminal
        records.findViewById(R.id.xlistview_footer_content).performClick();
        waitForToast("网络异常，请重试");
        assertEquals(View.VISIBLE, records.findViewById(R.id.xlistview_footer_content).getVisibility());
    }
}
