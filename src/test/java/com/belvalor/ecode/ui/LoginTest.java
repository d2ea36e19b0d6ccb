package com.belvalor.ecode.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;

import com.belvalor.ecode.wechatpay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherShowsLoginAndRefusesEmptyTerminal() {
        POSLoginActivity activity = Robolectric.buildActivity(POSLoginActivity.class).setup().get();
        EditText account = activity.findViewById(R.id.edt_account);
        assertNotNull(activity.findViewById(R.id.edt_pwd));
        Button login = activity.findViewById(R.id.login_button);

        account.setText("");
        login.performClick();
        assertEquals("终端编号不能为空", ShadowToast.getTextOfLatestToast());
    }
}
