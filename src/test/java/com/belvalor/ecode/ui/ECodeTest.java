/*
 * Drives the e-code screens through Robolectric against the server that AppTestBase provides. Each
 * test logs in, submits a code by typing it on the input tab or showing it to the scanner, then
 * reads the result screen's rows or text and checks the server's record of that code and its
 * deals. In these tests, codes starting with "HY" lead to VerifyNewResult_Activity or
 * QueryNewResult_Activity. The others lead to VerifyResult_Activity or QueryResult_Activity and
 * run after Constants.IS_Login is set. The helpers wait for asynchronous results with waitUntil
 * instead of expecting them at once.
 */
package com.belvalor.ecode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvalor.ecode.AppTestBase;
import com.belvalor.ecode.adapter.ResultContentAdapter;
import com.belvalor.ecode.bean.ResultContentBean;
import com.belvalor.ecode.db.DBHelper;
import com.belvalor.ecode.db.T05BeanDBAdapter;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.TerminalManager;
import com.belvalor.ecode.wechatpay.R;
import com.belvalor.standin.ECodeCommands;
import com.belvalor.standin.StandInServer;
import com.google.zxing.client.android.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** J10–J12: e-codes typed and scanned, verified and queried, "HY…" ones and old ones; the reversal of a lost T04. */
public class ECodeTest extends AppTestBase {

    /**
     * Besides the singletons, the IS_OnResume flags of the three result screens and two Constants
     * values are set back, so no test depends on which test ran before it.
     */
    @Before
    public void resetECodeState() {
        // singletons of an earlier test's app: its database and its pending reversals
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(T05BeanDBAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(TerminalManager.class, "instance", null);
        VerifyResult_Activity.IS_OnResume = false;
        VerifyNewResult_Activity.IS_OnResume = false;
        QueryNewResult_Activity.IS_OnResume = false;
        Constants.query_count = "1";
        Constants.operation = 2;
    }

    // ---------------------------------------------------------------- helpers

    /** From the home tab presses 输入, picks verify or query, types the code and submits; returns the tab it leads to. */
    static Activity submit(Main_Activity main, String code, boolean query) {
        // The first click goes back to the home tab, so the helper can be called again from
        // whatever result screen the previous call left showing; radio_button4 then opens the
        // input tab.
        click(main, R.id.radio_button0);
        click(main, R.id.radio_button4);
        // The cast fails the test at once if the input tab does not show TypeActivity.
        TypeActivity type = (TypeActivity) main.getCurrentActivity();
        // The mode is chosen before the number is typed: query true picks ib_query, false picks
        // ib_verify.
        click(type, query ? R.id.ib_query : R.id.ib_verify);
        type(type, R.id.edt_number, code);
        click(type, R.id.btn_submit);
        // Neither an accepted nor a refused code may close the main screen.
        assertFalse(main.isFinishing());
        // Returns the activity of the tab shown now: TypeActivity again when the input is refused,
        // as with the blank code below, or the result screen the code leads to.
        return main.getCurrentActivity();
    }

    /** The "title content" rows of a result list, once it has any. */
    static List<String> rows(Activity screen, int listId) {
        List<String> rows = new ArrayList<>();
        // Results arrive after the network reply, so this waits until the list view exists and has
        // its adapter before reading.
        waitUntil("result rows", () -> screen.findViewById(listId) != null
                && ((AdapterView<?>) screen.findViewById(listId)).getAdapter() != null);
        ResultContentAdapter adapter = (ResultContentAdapter) ((AdapterView<?>) screen.findViewById(listId)).getAdapter();
        // Each row becomes its title and content joined by one space, the form the tests' expected
        // strings use; the rows are read once, when the adapter is first seen.
        for (int i = 0; i < adapter.getCount(); i++) {
            ResultContentBean row = (ResultContentBean) adapter.getItem(i);
            rows.add(row.getTitle() + " " + row.getContent());
        }
        return rows;
    }

    /**
     * Waits until the TextView with this id exists and its text contains the given part, then
     * returns the whole text so callers can check more than the part they waited for.
     */
    static String waitForText(Activity screen, int id, String text) {
        waitUntil(text, () -> screen.findViewById(id) != null
                && ((TextView) screen.findViewById(id)).getText().toString().contains(text));
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Old codes need the T01 sign-in that follows the login. */
    Main_Activity loginWithOldTerminal() {
        Main_Activity main = login();
        // The old-code paths need Constants.IS_Login, which is set by the sign-in that follows
        // login(), so this waits for it before returning.
        waitUntil("T01", () -> Constants.IS_Login);
        return main;
    }

    static AlertDialog dialog() {
        // Only the latest alert dialog is looked at, and any showing one ends the wait, so callers
        // use this right after the step that opens the dialog they want.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // Idling the main looper lets the work the click posts, such as closing this dialog or
        // opening the next one, run before the test goes on.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result screen of the old verify path once it shows an outcome; returns title and text. */
    static String oldResult(Activity screen, String title) {
        // The wait on the title is the only check of the title; just the body text is returned.
        waitForText(screen, R.id.yanzheng_result_layout_title_textView, title);
        return ((TextView) screen.findViewById(R.id.yanzheng_result_layout_textView)).getText().toString();
    }

    /** Types text key by key as a keyboard does: the input's key listener takes or drops each key. */
    static void keys(EditText edit, String text) {
        // The virtual keyboard map turns each character into key-down and key-up events, and each
        // event passes through the input's key listener; getEvents returns null for characters the
        // map cannot produce, so the tests type only ASCII.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            edit.dispatchKeyEvent(key);
    }

    /** Verifies the code that asks for a form (N03), types the values into its four inputs and confirms. */
    static Activity verifyWithForm(Main_Activity main, String... values) {
        // The form opens from the verify of this code, and the screen returned is the one the
        // form's outcome is later shown on.
        Activity result = submit(main, "88880004", false);
        AlertDialog form = dialog();
        LinearLayout rows = form.findViewById(R.id.n03_linearLayout1);
        String[] labels = {"联系人", "消费金额（元）", "就餐人数", "验证密码"};
        // The row count is checked before values[i] is read; values must hold one entry per label,
        // in the same order.
        assertEquals(labels.length, rows.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) rows.getChildAt(i).findViewById(R.id.n03_textView1)).getText().toString());
            // Typing key by key rather than with setText lets each input drop keys it does not
            // take, which the form test relies on.
            keys(rows.getChildAt(i).findViewById(R.id.n03_editText1), values[i]);
        }
        press(form, DialogInterface.BUTTON_POSITIVE);
        return result;
    }

    /** Picks the option at index in the selection dialog (N04) now showing, after checking its options, and confirms. */
    static void choose(int index, String... options) {
        AlertDialog choice = dialog();
        // The dialog's whole view is the spinner, so its adapter lists the options.
        Spinner spinner = (Spinner) shadowOf(choice).getView();
        assertEquals(options.length, spinner.getAdapter().getCount());
        for (int i = 0; i < options.length; i++)
            assertEquals(options[i], spinner.getAdapter().getItem(i));
        // Selecting without animation and then idling lets the selection listener run before the
        // dialog is confirmed.
        spinner.setSelection(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        press(choice, DialogInterface.BUTTON_POSITIVE);
    }

    /** This process's connections to the e-code port (9901) that the server has closed and the app has not. */
    static long leftOpen() throws IOException {
        // Each entry of /proc/self/fd is a link; for a socket it reads "socket:[inode]", the form
        // the check below builds.
        Set<String> sockets = new HashSet<>();
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                sockets.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closedMeanwhile) {
            }
        long count = 0;
        // Both the IPv4 and the IPv6 table are scanned, each only where it exists.
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
            if (new File(table).exists())
                for (String line : Files.readAllLines(Paths.get(table))) {
                    // The header line's third field is "rem_address", so it never passes the port
                    // test below.
                    String[] f = line.trim().split("\\s+");  // remote address, state (08: CLOSE_WAIT), inode
                    // The tables write each port in hexadecimal after a colon, so the suffix
                    // matches the remote port; the inode check keeps only sockets this process
                    // holds, since the tables list every socket of the network namespace.
                    if (f[2].endsWith(":26AD") && f[3].equals("08") && sockets.contains("socket:[" + f[9] + "]"))
                        count++;
                }
        return count;
    }

    /**
     * The server's live record of a code, read for its used count, validity and custom fields
     * after the app has acted.
     */
    ECodeCommands.ECode code(String code) {
        return server.ecodes().code(code);
    }

    /** The screen goes off and on again: the main screen pauses the tab it shows, then resumes it. */
    static void screenOffAndOn(Main_Activity main) {
        // The power manager reports the screen off during the pause and on again for the resume,
        // as on a device.
        ShadowPowerManager power = shadowOf(main.getSystemService(PowerManager.class));
        power.setIsScreenOn(false);
        // Passing false pauses the shown tab without marking it as finishing.
        main.getLocalActivityManager().dispatchPause(false);
        power.setIsScreenOn(true);
        main.getLocalActivityManager().dispatchResume();
    }

    // ---------------------------------------------------------------- J10/J11: "HY…" codes

    @Test
    public void hyCodeTypedIsVerifiedAtOnceAnEmptyOneRefused() {
        Main_Activity main = login();
        // Two spaces count as no code: the input tab stays and the toast asks for a number.
        assertTrue(submit(main, "  ", false) instanceof TypeActivity);
        assertEquals("请输入凭证号", toast());

        // An "HY" code is verified at once, with no dialog, and opens the new result screen.
        Activity result = submit(main, "HY20240001", false);
        assertTrue(result instanceof VerifyNewResult_Activity);
        List<String> rows = rows(result, R.id.lv_results);
        assertEquals("凭证号: HY20240001", rows.get(0));
        // Order after the first row is not fixed, hence containsAll; three in total with one
        // verified leaves 3 − 1 = 2 available.
        assertTrue(rows.toString(), rows.containsAll(List.of("验证结果: 核销成功", "凭证总数: 3", "已验数量: 1",
                "可用数量: 2", "使用说明: 仅限堂食")));
        assertEquals(1, code("HY20240001").used);

        // BACK dismisses the spinner of the next verify, and 返回 then leaves the main screen open
        Activity again = submit(main, "HY20240001", false);
        ShadowDialog.getLatestDialog().onBackPressed();
        click(again, R.id.button_back);
        assertFalse(main.isFinishing());
    }

    @Test
    public void hyCodeTypedIsQueriedOrRefusedWithServerText() {
        Main_Activity main = login();
        // A query does not use the code, so the used-up code still shows 1 of 1 used and 0
        // available.
        Activity result = submit(main, "HY20230009", true);
        assertTrue(result instanceof QueryNewResult_Activity);
        assertEquals(List.of("凭证总数: 1", "已验数量: 1", "验证结果: 已用完", "可用数量: 0", "凭证名称: 早餐券",
                "有效期: " + code("HY20230009").validity()), rows(result, R.id.lv_results));

        // The refusal's text comes from the server and appears in error_info instead of the list.
        waitForText(submit(main, "HY0000", true), R.id.error_info, "凭证号无效");
    }

    @Test
    public void hyResultIsKeptOverTheScreenGoingOffOnlyUntilTheNextCode() {
        Main_Activity main = login();
        Activity verified = submit(main, "HY20240001", false);
        assertTrue(rows(verified, R.id.lv_results).contains("已验数量: 1"));
        // The resume does not verify again: the rows still show a count of 1.
        screenOffAndOn(main);
        assertTrue(rows(verified, R.id.lv_results).contains("已验数量: 1"));
        // A new submit does verify again, so the count moves from 1 to 2.
        assertTrue(rows(submit(main, "HY20240001", false), R.id.lv_results).contains("已验数量: 2"));

        Activity queried = submit(main, "HY20240001", true);
        assertTrue(rows(queried, R.id.lv_results).contains("已验数量: 2"));
        screenOffAndOn(main);
        // After the screen cycles with a query showing, the next query shows the new code's
        // details, not the kept result.
        assertTrue(rows(submit(main, "HY20230009", true), R.id.lv_results).contains("凭证名称: 早餐券"));
    }

    @Test
    public void hyCodeAskingAnOperationVerifiesTheChosenOneThenIsUsedUp() {
        Main_Activity main = login();
        Activity result = submit(main, "HY20240002", false);
        // This code offers its two operations on the result screen's two buttons, btn_cancle
        // carrying "外带" and btn_true "堂食".
        waitForText(result, R.id.btn_cancle, "外带");
        assertEquals("堂食", ((TextView) result.findViewById(R.id.btn_true)).getText().toString());
        assertEquals("双人下午茶", ((TextView) result.findViewById(R.id.title_content)).getText().toString());
        // Clicking btn_cancle chooses 外带 rather than cancelling: the rows show it as the verified
        // item, with none left.
        click(result, R.id.btn_cancle);
        assertTrue(rows(result, R.id.lv_results).containsAll(List.of("核销项目: 外带", "可用数量: 0")));
        // The server's first deal records the operation chosen.
        assertEquals("外带", server.ecodes().deals().get(0).operation);

        // With nothing left, the next verify is refused with the server's text.
        waitForText(submit(main, "HY20240002", false), R.id.error_info, "凭证已使用完");
    }

    @Test
    public void hyCodeAskingACountTakesOneToTheRemaining() {
        Main_Activity main = login();
        Activity result = submit(main, "HY20240003", false);
        waitUntil("count", () -> result.findViewById(R.id.edit_view) != null);
        EditText edit = (EditText) result.findViewById(R.id.edit_view);
        // The count starts at 10, the highest it may take here.
        assertEquals("10", edit.getText().toString());
        // Adding above 10 is refused with a toast.
        click(result, R.id.button_add);
        assertEquals("核销数量不能超过最大值", toast());
        // A count of 0 is refused and the field is emptied.
        edit.setText("0");
        assertEquals("核销数量至少为1", toast());
        assertEquals("", edit.getText().toString());
        click(result, R.id.button_add);  // the emptied count counts as 0
        // 0 + 1 gives 1.
        assertEquals("1", edit.getText().toString());
        // 11, one above the most, is refused too.
        edit.setText("11");
        assertEquals("核销数量不能超过最大值", toast());
        // Confirming after that refusal is turned down with a toast, and the server records no
        // use.
        click(result, R.id.btn_true);
        assertEquals("请输入有效的核销数据", toast());
        assertEquals(0, code("HY20240003").used);

        // 4 minus one gives 3; confirming uses 3 of 10, leaving 10 − 3 = 7.
        edit.setText("4");
        click(result, R.id.button_sub);
        click(result, R.id.btn_true);
        assertTrue(rows(result, R.id.lv_results).containsAll(List.of("已验数量: 3", "可用数量: 7", "核销项目: 普通洗车")));
        assertEquals(3, code("HY20240003").used);
    }

    // ---------------------------------------------------------------- J10/J11: old codes (ECode channel)

    @Test
    public void oldCodeTypedIsVerifiedOverTheECodeChannel() {
        Main_Activity main = loginWithOldTerminal();
        // Old codes lead to the old result screen, which shows one block of text instead of list
        // rows.
        Activity result = submit(main, "88880001", false);
        assertTrue(result instanceof VerifyResult_Activity);
        String text = oldResult(result, "验证成功");
        // Two in total, one verified: one remaining.
        assertTrue(text, text.contains("凭证名称: 自助午餐券") && text.contains("凭证总数: 2")
                && text.contains("已验数量: 1") && text.contains("剩余数量: 1") && text.contains("适用门店: 人民路店"));
        assertEquals(1, code("88880001").used);
    }

    @Test
    public void oldCodeVerifiesAfterLogoutAndANewStart() {
        Main_Activity main = loginWithOldTerminal();
        // Logging out from the More tab returns to the login screen and finishes the main one.
        main.setCurrentTabByID(Main_Activity.TAB_MORE);
        click(main.getCurrentActivity(), R.id.more_exit_button);
        waitForStart(main, POSLoginActivity.class);
        assertTrue(main.isFinishing());
        // a new process: no TerminalManager yet, then the application starts
        ReflectionHelpers.setStaticField(TerminalManager.class, "instance", null);
        RuntimeEnvironment.getApplication().onCreate();

        // A fresh login with the old sign-in then verifies the code, and 2 − 1 leaves 1.
        Activity result = submit(loginWithOldTerminal(), "88880001", false);
        assertTrue(oldResult(result, "验证成功").contains("剩余数量: 1"));
    }

    @Test
    public void oldCodeTypedIsQueriedOrRefusedWithServerText() throws IOException {
        Main_Activity main = loginWithOldTerminal();
        // An old code's query shows its fields as "name value" rows, with 0 used and 2 left.
        Activity result = submit(main, "88880001", true);
        assertTrue(result instanceof QueryResult_Activity);
        assertEquals(List.of("凭证号码 88880001", "活动名称 自助午餐券", "有效日期 " + code("88880001").validity(),
                "凭证总数 2", "已验次数 0", "剩余次数 2", "适用门店 人民路店"), rows(result, R.id.lv_results));
        // a reply longer than 2048 bytes is read whole, a connection closed without a reply is a network error,
        // and the app closes each connection
        String terms = "本券限堂食使用，节假日通用，不设找零。".repeat(40);
        code("88880001").custom.put("使用说明", terms);
        // The whole text comes back in one row.
        assertTrue(rows(submit(main, "88880001", true), R.id.lv_results).contains("使用说明 " + terms));
        // The server closes the next query's connection without answering; the app shows this as a
        // network failure.
        server.ecodes().dropNextT07("88880001");
        assertEquals(List.of("错误： 查询失败,网络异常"), rows(submit(main, "88880001", true), R.id.lv_results));
        // After these queries, including the one with no reply, no connection to the port is left
        // half-closed on the app's side.
        assertEquals(0, leftOpen());

        Activity again = submit(main, "77770000", true);
        // An unknown old code shows the server's refusal as the only row.
        assertEquals(List.of("失败: 凭证号无效"), rows(again, R.id.lv_results));

        // A new key issued on the server no longer matches the one the app got at sign-in, so the
        // server answers that the terminal has not signed in.
        server.issueSecurityKey(server.terminal(StandInServer.SEED_POS_NO));  // the old terminal signed in elsewhere
        assertEquals(List.of("失败: 终端未签到"), rows(submit(main, "88880001", true), R.id.lv_results));
    }

    @Test
    public void oldCodeNeedsTheOldTerminalSignIn() {
        // Clearing the terminal's old number on the server takes the old sign-in away; login() is
        // used because loginWithOldTerminal waits for Constants.IS_Login.
        server.terminal(StandInServer.SEED_POS_NO).oldPosNo = null;
        Main_Activity main = login();
        Activity screen = submit(main, "88880001", false);
        // The code is refused on the input tab with a toast and never reaches the old result
        // screen.
        assertEquals("无效凭证", toast());
        assertFalse(screen instanceof VerifyResult_Activity);
        assertEquals(0, code("88880001").used);
    }

    @Test
    public void oldCodeAskingAnOperationVerifiesTheChosenOneThenIsUsedUp() {
        Main_Activity main = loginWithOldTerminal();
        Activity result = submit(main, "88880002", false);
        // This code asks for the operation in a dialog with a spinner; index 1 is checked to be
        // 3D厅 before it is picked.
        AlertDialog pick = dialog();
        Spinner spinner = (Spinner) pick.findViewById(R.id.yw_spinner1);
        assertEquals("3D厅", spinner.getAdapter().getItem(1));
        spinner.setSelection(1, false);
        // Idling lets the selection take effect before confirming.
        shadowOf(Looper.getMainLooper()).idle();
        press(pick, DialogInterface.BUTTON_POSITIVE);
        assertTrue(oldResult(result, "验证成功").contains("核销项目: 3D厅"));

        // With its one use taken, the code is refused with the server's text.
        Activity again = submit(main, "88880002", false);
        assertEquals("凭证已使用完", oldResult(again, "验证失败"));
    }

    @Test
    public void oldCodeAskingACountIsRefusedAboveTheRemaining() {
        Main_Activity main = loginWithOldTerminal();
        // A count above the remaining is tried first, then an accepted one, each from a fresh
        // submit.
        for (String count : new String[] {"9", "2"}) {
            Activity result = submit(main, "88880003", false);
            // The first dialog is confirmed as it stands; the count dialog follows it.
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            AlertDialog countDialog = dialog();
            ((EditText) countDialog.findViewById(R.id.shu_yz_count_editText1)).setText(count);
            press(countDialog, DialogInterface.BUTTON_POSITIVE);
            if (count.equals("9"))
                assertEquals("核销数量超过剩余数量5", oldResult(result, "验证失败"));
            else
                assertTrue(oldResult(result, "验证成功").contains("剩余数量: 3"));
        }
        // Only the accepted count reaches the server's used total.
        assertEquals(2, code("88880003").used);
    }

    @Test
    public void oldCodeAskingAFormIsVerifiedWithItsValuesOrRefused() {
        Main_Activity main = loginWithOldTerminal();
        // An empty contact and a wrong password are each refused, and neither uses the code.
        assertEquals("请输入联系人", oldResult(verifyWithForm(main, "", "88.5", "2", "6688"), "验证失败"));
        assertEquals("密码错误", oldResult(verifyWithForm(main, "Wang", "88.5", "2", "1234"), "验证失败"));
        assertEquals(0, code("88880004").used);
        // the amount takes digits and '.', the count digits only: the stray keys are dropped
        String text = oldResult(verifyWithForm(main, "Wang", "8a8.5", "2.", "6688"), "验证成功");
        assertTrue(text, text.contains("联系人: Wang") && text.contains("消费金额（元）: 88.50")
                && text.contains("就餐人数: 2") && text.contains("剩余数量: 2") && !text.contains("6688"));
        // The server records 2 uses after the one accepted form.
        assertEquals(2, code("88880004").used);
    }

    @Test
    public void oldCodeAskingACascadingChoiceVerifiesThePathTaken() {
        Main_Activity main = loginWithOldTerminal();
        Activity result = submit(main, "88880005", false);
        // Cancelling the first choice ends the verify with 验证取消 on the result screen.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitForText(result, R.id.yanzheng_result_layout_textView, "验证取消");

        // An empty plate number is tried first and refused; the second pass succeeds, and result
        // holds its screen when the loop ends.
        for (String plate : new String[] {"", "A12345"}) {
            result = submit(main, "88880005", false);
            // Picking 保养 on the first level leads to its own second-level options, of which 小保养 is
            // picked.
            choose(1, "洗车", "保养");
            choose(0, "小保养", "大保养");
            AlertDialog fill = dialog();
            // The last step is a text dialog titled with the field it asks for.
            assertEquals("车牌号", shadowOf(fill).getTitle().toString());
            keys((EditText) shadowOf(fill).getView(), plate);
            press(fill, DialogInterface.BUTTON_POSITIVE);
            if (plate.isEmpty())
                assertEquals("请输入车牌号", oldResult(result, "验证失败"));
        }
        String text = oldResult(result, "验证成功");
        // The path is shown with its levels joined by "/"; the refused pass used nothing, so one
        // use is recorded.
        assertTrue(text, text.contains("核销项目: 保养/小保养") && text.contains("车牌号: A12345") && text.contains("剩余数量: 1"));
        assertEquals(1, code("88880005").used);
    }

    // ---------------------------------------------------------------- reversal

    @Test
    public void lostVerifyReplyIsReversedBeforeTheNextVerify() {
        Main_Activity main = loginWithOldTerminal();
        // the T10 look-up finds what the T04 whose reply was lost did: nothing is left to reverse
        server.ecodes().dropNextT04("88880001");
        // The deal's time appears in the result, so the outcome came from the server's record of
        // the lost verify.
        String text = oldResult(submit(main, "88880001", false), "验证成功");
        assertTrue(text, text.contains("剩余数量: 1") && text.contains(server.ecodes().deals().get(0).time));
        // No reversal is stored, since the look-up found the verify.
        assertTrue(T05BeanDBAdapter.getInstance().fetch().isEmpty());

        // Now the verify reply and the look-up reply are both lost.
        server.ecodes().dropNextT04("88880001");
        server.ecodes().dropNextT10("88880001");
        Activity result = submit(main, "88880001", false);
        // The app shows a network error, although the server applied the verify and used rises to
        // 2.
        oldResult(result, "网络异常，请稍后再试");
        assertEquals(2, code("88880001").used);
        // The stored reversal for the code is written in the background, hence the wait.
        waitUntil("the stored reversal", () -> T05BeanDBAdapter.getInstance().fetch().size() == 1);
        assertEquals("88880001", T05BeanDBAdapter.getInstance().fetch().get(0).getVoucher());

        // The next verify first sends the stored reversal: the lost deal is marked reversed and a
        // new one made, so used stays 2 (2 − 1 + 1) and 0 of 2 remain.
        Activity again = submit(main, "88880001", false);
        assertTrue(oldResult(again, "验证成功").contains("剩余数量: 0"));
        List<ECodeCommands.Deal> deals = server.ecodes().deals();
        assertTrue(deals.get(1).reversed);
        assertFalse(deals.get(2).reversed);
        assertEquals(2, code("88880001").used);
        // Once sent, the stored reversal is removed.
        assertTrue(T05BeanDBAdapter.getInstance().fetch().isEmpty());
    }

    // ---------------------------------------------------------------- J12: scanned

    @Test
    public void scannedCodesAreRoutedAsTypedOnes() throws Exception {
        Main_Activity main = loginWithOldTerminal();
        // The camera is set to show the code before the scanner starts.
        showToCamera("HY20240001");
        // radio_button1 starts the scanner from the main screen; when it finishes, the "HY" code
        // is verified as if typed, leaving 2 available.
        click(main, R.id.radio_button1);
        ScanActivity scanner = next(main, ScanActivity.class);
        waitUntil("the scan", scanner::isFinishing);
        assertTrue(rows(main.getCurrentActivity(), R.id.lv_results).contains("可用数量: 2"));

        click(main, R.id.radio_button4);
        TypeActivity type = (TypeActivity) main.getCurrentActivity();
        // Choosing query before btn_switch opens the scanner from the input tab, so the scanned
        // old code is queried: 2 left.
        click(type, R.id.ib_query);
        showToCamera("88880001");
        click(type, R.id.btn_switch);
        ScanActivity second = next(type, ScanActivity.class);
        waitUntil("the scan", second::isFinishing);
        Activity query = main.getCurrentActivity();
        assertTrue(query instanceof QueryResult_Activity);
        assertTrue(rows(query, R.id.lv_results).contains("剩余次数 2"));
        assertEquals(2, Constants.mode);
    }
}
