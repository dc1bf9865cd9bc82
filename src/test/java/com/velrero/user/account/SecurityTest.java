/*
 * Account security flows: being replaced by a sign-in on another device, logging out, changing the
 * bound phone with and without the old one, real-name verification with two photos, unbinding
 * WeChat and the privacy number switch. loginElsewhere and api calls play the other device, and
 * outcomes are checked both on screen and in the backend's user record. A fresh UserInfoActivity
 * from me() serves as a signed-out probe: when no login is stored, it starts LoginActivity.
 */
package com.velrero.user.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.util.Base64;
import cn.kt.baselib.activity.SelectPhotoDialog;
import com.soltafen.user.ui.MainActivity;
import com.soltafen.user.ui.UserInfoActivity;
import com.soltafen.user.ui.user.BoundWeChatInfoActivity;
import com.soltafen.user.ui.user.LoginActivity;
import com.soltafen.user.ui.user.MyPhoneActivity;
import com.soltafen.user.ui.user.MyUsualAddressActivity;
import com.soltafen.user.ui.user.PhoneUnusedActivity;
import com.soltafen.user.ui.user.RealNameAuthenticationActivity;
import com.soltafen.user.ui.user.SafePhoneNumberActivity;
import com.soltafen.user.ui.user.SetNewPhoneActivity;
import com.soltafen.user.ui.user.ValidOldPhoneActivity;
import com.velrero.user.R;
import com.velrero.user.home.HomeTest;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 (signed in elsewhere), 23 (bound phone), 24 (real name), 25 (unbind WeChat), 26 (privacy number), and logging out. */
public class SecurityTest extends AccountTest {

    private UserInfoActivity me() {
        return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    private static String name(Activity a) {
        return a.getIntent().getComponent().getClassName();
    }

    @Test
    public void signedInElsewhere() {
        // Home is opened first so that a running screen receives the replacement notice.
        MainActivity home = HomeTest.openHome();
        String id = login("13800000210");
        // the heartbeat ties the socket to the user
        for (int k = 0; k < 3 && !backend.online(id); k++) try { waitFor(() -> backend.online(id)); } catch (AssertionError again) { }
        // Signing the same phone in again replaces this session.
        loginElsewhere("13800000210", "");
        View kicked = dialog(home, "cd");
        assertTrue(((android.widget.TextView) kicked.findViewById(R.id.tv_msg)).getText().toString().startsWith("您的账号在其他设备登录"));
        kicked.findViewById(R.id.tv_right).performClick();
        // Confirming restarts MainActivity, and the next me screen shows that the stored login was
        // dropped.
        assertEquals(MainActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), nextStarted(me()).getComponent().getClassName());
    }

    @Test
    public void requestFromTheReplacedSessionSignsOut() {
        login("13800000212");
        loginElsewhere("13800000212", "");
        // With no screen open when the session is replaced, the first screen opened afterwards
        // shows the same dialog.
        MyUsualAddressActivity addresses = Robolectric.buildActivity(MyUsualAddressActivity.class).setup().get();
        View kicked = dialog(addresses, "cd");
        assertTrue(((android.widget.TextView) kicked.findViewById(R.id.tv_msg)).getText().toString().startsWith("您的账号在其他设备登录"));
        assertEquals(LoginActivity.class.getName(), nextStarted(me()).getComponent().getClassName());
    }

    @Test
    public void logOut() {
        login("13800000211");
        UserInfoActivity me = me();
        me.findViewById(R.id.tv_logout).performClick();
        // Confirming the logout dialog finishes the me screen at once.
        dialog(me, "logout").findViewById(R.id.tv_right).performClick();
        assertTrue(me.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(me()).getComponent().getClassName());
    }

    @Test
    public void changeBoundPhone() {
        String id = login("13800000230");
        MyPhoneActivity phone = open(me(), R.id.tv_my_phone, MyPhoneActivity.class);
        phone.findViewById(R.id.tv_change_phone).performClick();
        View d = dialog(phone, "cbp");
        ((android.widget.TextView) d.findViewById(R.id.et_phone)).setText("13800000231");
        d.findViewById(R.id.tv_get_code).performClick();
        // The code button has been handled once the backend records a code for the new phone.
        waitFor(() -> backend.lastSmsCode("13800000231") != null);
        ((android.widget.TextView) d.findViewById(R.id.et_code)).setText("123");
        d.findViewById(R.id.tv_change_phone).performClick();
        assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
        ((android.widget.TextView) d.findViewById(R.id.et_code)).setText(backend.lastSmsCode("13800000231"));
        d.findViewById(R.id.tv_change_phone).performClick();
        waitFor(() -> "手机号更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000231", backend.user(id).get("phone").getAsString());
        // The label ends with the last four digits of the new number.
        assertTrue(text(phone, R.id.tv_phone).endsWith("0231"));
    }

    @Test
    public void phoneNoLongerUsed() {
        // The account is made through the API only, so the device holds no login for it.
        String id = loginElsewhere("13800000232", "").get("id").getAsString();
        // Real-name data is set so that the old-phone check below has an id card to compare
        // against.
        api("user/realNameAuth", "id", id, "realName", "张三", "idCard", "330102199001011234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PhoneUnusedActivity unused = open(login, R.id.tv_no_longer_use, PhoneUnusedActivity.class);
        ValidOldPhoneActivity old = open(unused, R.id.tv_next, ValidOldPhoneActivity.class);
        type(old, R.id.et_phone, "13800000232");
        // Four characters are refused; the screen wants the id card's last 8.
        type(old, R.id.et_id_card, "1234");
        old.findViewById(R.id.tv_next).performClick();
        assertEquals("请输入身份证后8位", ShadowToast.getTextOfLatestToast());
        // The last 8 characters of 330102199001011234 are 01011234.
        type(old, R.id.et_id_card, "01011234");
        SetNewPhoneActivity set = open(old, R.id.tv_next, SetNewPhoneActivity.class);
        type(set, R.id.et_phone, "13800000233");
        set.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> backend.lastSmsCode("13800000233") != null);
        type(set, R.id.et_code, backend.lastSmsCode("13800000233"));
        set.findViewById(R.id.tv_next).performClick();
        waitFor(set::isFinishing);
        // The same account id now carries the new phone.
        assertEquals("13800000233", backend.user(id).get("phone").getAsString());
    }

    /**
     * Builds the result the photo picker returns: a small file written to the app cache, with its
     * path under SelectPhotoDialog.PHOTO_PATH.
     */
    private static Intent photo(String file) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), file);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        return new Intent().putExtra(SelectPhotoDialog.PHOTO_PATH, f.getAbsolutePath());
    }

    @Test
    public void realNameVerification() throws IOException {
        String id = login("13800000240");
        RealNameAuthenticationActivity auth = open(me(), R.id.tv_real_name, RealNameAuthenticationActivity.class);
        type(auth, R.id.et_name, "李四");
        // 17 characters fail the id card format check; the 18-character number below passes.
        type(auth, R.id.et_id_card, "33010219900101123");
        auth.findViewById(R.id.tv_next).performClick();
        assertEquals("身份证号格式不正确", ShadowToast.getTextOfLatestToast());
        type(auth, R.id.et_id_card, "330102199001011234");
        for (int view : new int[]{R.id.imageFrontView, R.id.imageBackView}) {
            auth.findViewById(view).performClick();
            Intent pick = nextStarted(auth);
            assertEquals(SelectPhotoDialog.class.getName(), pick.getComponent().getClassName());
            // Each side gets its own file, named after the view id.
            shadowOf(auth).receiveResult(pick, Activity.RESULT_OK, photo(view + ".jpg"));
        }
        auth.findViewById(R.id.tv_next).performClick();
        waitFor(auth::isFinishing);
        // The backend holds the real name Base64 encoded, so it is decoded before comparing.
        assertEquals("李四", new String(Base64.decode(backend.user(id).get("realName").getAsString(), Base64.NO_WRAP)));
        // The stored idCardImgB path contains /upload/, so an image went through the upload.
        assertTrue(backend.user(id).get("idCardImgB").getAsString().contains("/upload/"));
    }

    @Test
    public void unbindWeChat() {
        // Creating the account elsewhere with an openId binds it to WeChat before the device signs
        // in.
        loginElsewhere("13800000250", "wx-open-25");
        String id = login("13800000250");
        BoundWeChatInfoActivity wx = open(me(), R.id.tv_wechat, BoundWeChatInfoActivity.class);
        wx.findViewById(R.id.tvRight).performClick();
        // tvRight opens the "cd" confirmation, and its right button confirms the unbind.
        dialog(wx, "cd").findViewById(R.id.tv_right).performClick();
        waitFor(wx::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", backend.user(id).get("openId").getAsString());
        // Tapping the row again now only answers with a toast.
        me().findViewById(R.id.tv_wechat).performClick();
        assertEquals("未绑定微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyNumberOnOff() {
        String id = login("13800000260");
        SafePhoneNumberActivity safe = open(me(), R.id.tv_secret_phone, SafePhoneNumberActivity.class);
        // The action label starts on its first text; a tap flips it once the backend answers, and
        // openSecretPhone is then 0.
        assertEquals("关闭保护", text(safe, R.id.tv_action));
        safe.findViewById(R.id.tv_action).performClick();
        waitFor(() -> "开启保护".equals(text(safe, R.id.tv_action)));
        assertEquals(0, backend.user(id).get("openSecretPhone").getAsInt());
    }
}
