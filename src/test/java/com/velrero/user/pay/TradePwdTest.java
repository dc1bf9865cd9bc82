/*
 * Exercises the trade-password screens: setting it with confirmation, verifying the old one before
 * changing it, and resetting it after an SMS check. Every screen reads a six-digit code from
 * et_code and reacts to the text being set, so the test types with setText and never presses a
 * confirm button. Success is checked on the backend by comparing the stored payPwd with the md5 of
 * the expected password, and on the screen by its finishing and, where needed, its result code.
 */
package com.velrero.user.pay;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import cn.kt.baselib.utils.CommonUtils;
import com.soltafen.user.ui.user.ResetTradePwdActivity;
import com.soltafen.user.ui.user.SetTradePwd2Activity;
import com.soltafen.user.ui.user.ValidPhoneActivity;
import com.soltafen.user.ui.user.ValidTradePwdActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 37: setting, verifying, changing and resetting the trade password. */
public class TradePwdTest extends PayFixture {

    /**
     * Setting the field's text is enough input; the screens act on the change without a separate
     * submit.
     */
    private static void type(Activity a, String code) {
        ((TextView) a.findViewById(R.id.et_code)).setText(code);
    }

    private String stored(String uid) {
        // The backend stores the hash, so callers compare against CommonUtils.INSTANCE.md5 of the
        // plain password.
        return backend.wallet(uid).get("payPwd").getAsString();
    }

    /** Enters the new password twice on ResetTradePwdActivity and finishes it. */
    private void reset(Intent intent, String pwd) {
        ResetTradePwdActivity r = Robolectric.buildActivity(ResetTradePwdActivity.class, intent).setup().get();
        // The first entry and the confirmation both go into the same field, one after the other.
        type(r, pwd);
        type(r, pwd);
        r.findViewById(R.id.tv_finish).performClick();
        // The screen finishes only after the backend accepted the new password, so stored() can be
        // read straight after.
        waitFor(r::isFinishing);
    }

    @Test
    public void setThenChangeWithOldPassword() {
        String uid = login("13955500031");
        SetTradePwd2Activity s = Robolectric.buildActivity(SetTradePwd2Activity.class).setup().get();
        type(s, "123456");
        // A first six-digit entry switches the prompt to ask for confirmation.
        assertEquals("请再次填写以确认", text(s, R.id.tv_tip));
        type(s, "111111");
        // A differing confirmation gives the mismatch toast, but the first entry is kept: the next
        // matching entry at once finishes the screen.
        waitForToast("两次密码不一致，请重新输入");
        type(s, "123456");
        waitFor(s::isFinishing);
        // The caller gets RESULT_OK once the password is saved.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(CommonUtils.INSTANCE.md5("123456"), stored(uid));

        ValidTradePwdActivity v = Robolectric.buildActivity(ValidTradePwdActivity.class).setup().get();
        type(v, "000000");
        // A wrong old password gives a toast and does not move on.
        waitForToast("支付密码错误");
        type(v, "123456");
        Intent change = nextStarted(v);
        // The change screen is told type 1; getIntExtra falls back to 0 if the extra is missing,
        // so a missing extra fails here.
        assertEquals(1, change.getIntExtra("type", 0));
        reset(change, "654321");
        assertEquals(CommonUtils.INSTANCE.md5("654321"), stored(uid));
    }

    @Test
    public void forgotPasswordResetsWithSmsCode() {
        String phone = "13955500032";
        String uid = login(phone);
        setPayPwd(uid, "123456");
        String loginCode = backend.lastSmsCode(phone);
        ValidPhoneActivity p = Robolectric.buildActivity(ValidPhoneActivity.class).setup().get();
        // The screen sends a new code when it opens; the wait lasts until the last SMS code
        // differs from the one used to log in.
        waitFor(() -> !loginCode.equals(backend.lastSmsCode(phone)));
        type(p, "000000");
        // A wrong code gives the expired-or-wrong toast and no new screen.
        waitForToast("验证码错误或已过期");
        type(p, backend.lastSmsCode(phone));
        Intent resetIntent = nextStarted(p);
        reset(resetIntent, "112233");
        assertEquals(CommonUtils.INSTANCE.md5("112233"), stored(uid));
        // The phone screen finishes only when the reset screen's RESULT_OK is delivered back to
        // it.
        shadowOf(p).receiveResult(resetIntent, Activity.RESULT_OK, null);
        waitFor(p::isFinishing);
    }
}
