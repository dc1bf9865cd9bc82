/*
 * Login flows: phone plus SMS code for a new and a known phone, the checks on the phone field, the
 * country code picker, the WeChat path that ends on a phone binding screen, and the server
 * settings hidden behind taps. Screens are built one by one from the intents the previous ones
 * started, and results are passed back by hand with receiveResult. The "type" extra on
 * ValidCodeActivity tells the paths apart: 3 for a phone the backend has never seen, 2 for a known
 * one and 1 after WeChat.
 */
package com.velrero.user.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.soltafen.user.models.WeChatInfo;
import com.soltafen.user.net.ApiEndpoints;
import com.soltafen.user.ui.MainActivity;
import com.soltafen.user.ui.UserInfoActivity;
import com.soltafen.user.ui.user.BindPhoneActivity;
import com.soltafen.user.ui.user.DebugSettingActivity;
import com.soltafen.user.ui.user.LoginActivity;
import com.soltafen.user.ui.user.PerfectLoginInfoActivity;
import com.soltafen.user.ui.user.SelectCountryCodeActivity;
import com.soltafen.user.ui.user.ValidCodeActivity;
import com.velrero.user.R;
import com.velrero.user.home.HomeTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 (phone + SMS code), 20 (WeChat, then bind a phone) and 22 (hidden server settings). */
public class LoginTest extends AccountTest {

    /**
     * Taps next without waiting for it to be enabled, so the phone and agreement checks answer
     * with a toast.
     */
    private LoginActivity loginWith(String phone, boolean agree) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        if (agree) login.findViewById(R.id.tv_protocol_agree).performClick();
        login.findViewById(R.id.tv_next).performClick();
        return login;
    }

    /** Passes each activity's result back to the one that started it, from the innermost out. */
    private static void returnResults(Activity... chain) {
        // Walks back from the last screen: for (login, valid, perfect), k = 2 hands perfect's
        // result to valid, then k = 1 hands valid's result to login.
        for (int k = chain.length - 1; k > 0; k--) {
            Intent started = chain[k].getIntent();
            shadowOf(chain[k - 1]).receiveResult(started, shadowOf(chain[k]).getResultCode(), shadowOf(chain[k]).getResultIntent());
        }
    }

    @Test
    public void signUpFromHomeMe() {
        MainActivity home = HomeTest.openHome();
        UserInfoActivity me = open(home, R.id.tv_home_me, UserInfoActivity.class);
        // While no one is signed in, the me screen sends the user straight on to LoginActivity.
        Intent toLogin = nextStarted(me);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(login, R.id.et_phone, "13800000110");
        login.findViewById(R.id.tv_protocol_agree).performClick();
        waitFor(() -> login.findViewById(R.id.tv_next).isEnabled());
        ValidCodeActivity valid = open(login, R.id.tv_next, ValidCodeActivity.class);
        // Type 3, because this phone has no account yet.
        assertEquals(3, valid.getIntent().getIntExtra("type", 0));
        type(valid, R.id.et_code, backend.lastSmsCode("13800000110"));
        Intent next = nextStarted(valid);
        PerfectLoginInfoActivity perfect = Robolectric.buildActivity(PerfectLoginInfoActivity.class, next).setup().get();
        type(perfect, R.id.et_nick, "阿福");
        perfect.findViewById(R.id.tv_next).performClick();
        waitFor(perfect::isFinishing);
        // The me screen gets RESULT_OK for its login request before the inner results are passed
        // back.
        shadowOf(me).receiveResult(toLogin, Activity.RESULT_OK, null);
        returnResults(login, valid, perfect);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("阿福", backend.userByPhone("13800000110").get("nickName").getAsString());
        // A fresh me screen shows the new nickname and starts nothing, since the login is now
        // stored.
        UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("阿福", text(again, R.id.tv_nick));
        assertEquals(null, shadowOf(again).peekNextStartedActivity());
    }

    @Test
    public void malformedPhoneRefused() {
        // Seven digits with the default area code.
        loginWith("1380000", true);
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementRequired() {
        // The agreement box is left unticked.
        loginWith("13800000101", false);
        assertEquals("请确定阅读并同意云帆用户协议及隐私政策", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongSmsCodeRefused() {
        // Signing in first registers the phone, so the second attempt gets type 2.
        login("13800000102");
        ValidCodeActivity valid = Robolectric.buildActivity(ValidCodeActivity.class, nextStarted(loginWith("13800000102", true))).setup().get();
        assertEquals(2, valid.getIntent().getIntExtra("type", 0));
        // Picks a code that is sure to differ from the one sent: if the sent code is 000000,
        // 111111 is typed, otherwise 000000.
        type(valid, R.id.et_code, "000000".equals(backend.lastSmsCode("13800000102")) ? "111111" : "000000");
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the code screen open for another try.
        assertFalse(valid.isFinishing());
    }

    @Test
    public void countryCodeFromPicker() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SelectCountryCodeActivity picker = open(login, R.id.tv_prefix, SelectCountryCodeActivity.class);
        // The list is the first child of the indexable layout; laid out 20000 pixels tall, it
        // holds the wanted row among its children.
        RecyclerView list = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.indexableLayout)).getChildAt(0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView row = list.getChildAt(k).findViewById(R.id.tv_content);
            if (row != null && row.getText().toString().equals("中国香港 +852")) row.performClick();
        }
        // The picker's result is handed to the login screen by hand.
        shadowOf(login).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+852", text(login, R.id.tv_prefix));
        // outside the mainland 8 digits are enough
        type(login, R.id.et_phone, "51234567");
        login.findViewById(R.id.tv_protocol_agree).performClick();
        login.findViewById(R.id.tv_next).performClick();
        Intent valid = nextStarted(login);
        // The area number travels without its plus sign.
        assertEquals("852", valid.getStringExtra("areaNo"));
        assertEquals("51234567", valid.getStringExtra("phone"));
    }

    @Test
    public void weChatThenBindPhone() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_wechat).performClick();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        // the binding screen as WechatAuthSubscriber opens it for an unknown WeChat user
        WeChatInfo info = new WeChatInfo("wx-open-20");
        info.setNick("微信甲");
        Intent bind = new Intent(login, BindPhoneActivity.class).putExtra("openId", "wx-open-20").putExtra("unionId", "wx-union-20").putExtra("wxData", info);
        BindPhoneActivity phone = Robolectric.buildActivity(BindPhoneActivity.class, bind).setup().get();
        type(phone, R.id.et_phone, "13800000120");
        ValidCodeActivity valid = open(phone, R.id.tv_next, ValidCodeActivity.class);
        // Type 1 marks the code screen reached from phone binding.
        assertEquals(1, valid.getIntent().getIntExtra("type", 0));
        type(valid, R.id.et_code, backend.lastSmsCode("13800000120"));
        PerfectLoginInfoActivity perfect = Robolectric.buildActivity(PerfectLoginInfoActivity.class, nextStarted(valid)).setup().get();
        assertEquals("微信甲", text(perfect, R.id.et_nick));
        perfect.findViewById(R.id.tv_next).performClick();
        waitFor(perfect::isFinishing);
        // The backend now holds the WeChat openId on the account of the bound phone.
        assertEquals("wx-open-20", backend.userByPhone("13800000120").get("openId").getAsString());
        // the other version's binding screen hands the code screen the same phone, area and WeChat ids
        com.soltafen.user.ui.login.BindPhoneActivity other = Robolectric.buildActivity(com.soltafen.user.ui.login.BindPhoneActivity.class,
                new Intent(bind).setClass(login, com.soltafen.user.ui.login.BindPhoneActivity.class)).setup().get();
        // Same extras as the first binding screen; only the phone differs, and no area code is
        // chosen, so the default 86 comes through.
        type(other, R.id.et_phone, "13800000121");
        other.findViewById(R.id.tv_next).performClick();
        Intent code = nextStarted(other);
        assertEquals(1, code.getIntExtra("type", 0));
        assertEquals("13800000121", code.getStringExtra("phone"));
        assertEquals("86", code.getStringExtra("areaNo"));
        assertEquals("wx-open-20", code.getStringExtra("openId"));
        assertEquals("微信甲", code.<WeChatInfo>getParcelableExtra("wxData").getNick());
    }

    @Test
    public void debugSettingsAfterFifteenTaps() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View debug = login.findViewById(R.id.tvDebug);
        // Fourteen taps start nothing; the fifteenth opens the settings.
        for (int k = 0; k < 14; k++) debug.performClick();
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        DebugSettingActivity settings = open(login, R.id.tvDebug, DebugSettingActivity.class);
        settings.findViewById(R.id.tv_save).performClick();
        assertEquals("接口地址不能为空", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.et_content, "http://127.0.0.1:18080");
        type(settings, R.id.et_content1, "127.0.0.1");
        // The letter o in the port fails the number check.
        type(settings, R.id.et_content2, "18o90");
        settings.findViewById(R.id.tv_save).performClick();
        assertEquals("socket端口格式不正确", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.et_content2, "18090");
        settings.findViewById(R.id.tv_save).performClick();
        assertEquals("保存成功，重启生效", ShadowToast.getTextOfLatestToast());
        assertEquals(18090, ApiEndpoints.INSTANCE.getSocketPort());
        // Typed without a trailing slash, the base URL is stored with one.
        assertEquals("http://127.0.0.1:18080/", ApiEndpoints.INSTANCE.getBaseUrl());
        // Reset restores the default socket port 18081, the second port the backend was started
        // on.
        settings.findViewById(R.id.tv_reset_default).performClick();
        assertEquals(18081, ApiEndpoints.INSTANCE.getSocketPort());
    }
}
