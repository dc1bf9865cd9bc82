/*
 * Drives the wallet's bank-card and account screens under Robolectric against the backend from
 * PayFixture, checking both the form's refusal toasts and the wallet record the backend stores.
 * Each test signs in with its own phone number. Screens are chained by building the next activity
 * from the intent the previous one started, and results are handed back with receiveResult in the
 * order returning from each screen would deliver them.
 */
package com.velrero.user.pay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import cn.kt.baselib.activity.SelectPhotoDialog;
import com.soltafen.user.ui.user.BindBankCardActivity;
import com.soltafen.user.ui.user.FinishSettingActivity;
import com.soltafen.user.ui.user.SetTradePwd2Activity;
import com.soltafen.user.ui.user.wallet.AccountActivity;
import com.soltafen.user.ui.user.wallet.BankListActivity;
import com.soltafen.user.ui.user.wallet.BindBankActivity;
import com.soltafen.user.ui.user.wallet.MyWalletActivity;
import com.soltafen.user.ui.user.wallet.UploadPictureActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 35, 36: binding a bank card (with the bank's SMS code, or with the trade password set-up), opening the bank wallet account. */
public class BankCardTest extends PayFixture {

    /**
     * Sets the text directly with no wait afterwards, unlike the fill helper in InvoiceTest.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    @Test
    public void bindCardWithSmsCode() {
        String uid = login("13955500021");
        // Real-name authentication is what lets the bind form show the user's name already filled
        // in.
        api("user/realNameAuth", "id", uid, "realName", "张三", "idCard", "110101199001011234");
        // A balance of 10 lets the wallet offer withdrawal.
        topUp(uid, 10);
        MyWalletActivity w = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        waitFor(() -> text(w, R.id.tv_balance).equals("10.00"));
        w.findViewById(R.id.tv_withdrawal).performClick();
        // With no card bound, withdrawing opens a dialog tagged "cd", and tv_right on it leads to
        // card binding.
        dialog(w, "cd").requireView().findViewById(R.id.tv_right).performClick();
        BindBankActivity b = Robolectric.buildActivity(BindBankActivity.class, nextStarted(w)).setup().get();
        assertEquals("张三", text(b, R.id.et_user_name));
        // A six-digit card number is refused before the SMS code is checked.
        type(b, R.id.et_bank_card, "622202");
        type(b, R.id.et_phone, "13955509021");
        type(b, R.id.et_user_codes, "000000");
        b.findViewById(R.id.tv_next).performClick();
        waitForToast("请输入正确银行卡号");
        type(b, R.id.et_bank_card, "6222020200112233445");
        b.findViewById(R.id.tv_sends).performClick();
        // The send button turns disabled once the code has been requested, which marks the SMS as
        // sent.
        waitFor(() -> !b.findViewById(R.id.tv_sends).isEnabled());
        // The code is read back from the backend's SMS record for the phone typed into the form.
        type(b, R.id.et_user_codes, backend.lastSmsCode("13955509021"));
        b.findViewById(R.id.tv_next).performClick();
        waitFor(b::isFinishing);
        assertEquals("6222020200112233445", backend.wallet(uid).get("cardNo").getAsString());
        BankListActivity list = Robolectric.buildActivity(BankListActivity.class).setup().get();
        // The card list shows the bound card by its last four digits.
        waitFor(() -> text(list, R.id.tv_card_no).endsWith("3445"));
        assertEquals("更换银行卡", text(list, R.id.tv_action));
    }

    @Test
    public void openWalletAccountFromWallet() throws IOException {
        String uid = login("13955500022");
        MyWalletActivity w = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        w.findViewById(R.id.ll_account).performClick();
        Intent open = nextStarted(w);
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, open).setup().get();
        type(a, R.id.et_user_name, "李四");
        type(a, R.id.et_ids_card, "110101199001015678");
        type(a, R.id.et_bank_card, "6222020200112239999");
        type(a, R.id.et_phone, "13955509022");
        a.findViewById(R.id.tv_send).performClick();
        // Asking for the SMS code is refused until the ID card photo has been uploaded.
        waitForToast("请上传身份证正面照片");
        a.findViewById(R.id.rl_upload).performClick();
        Intent upload = nextStarted(a);
        UploadPictureActivity u = Robolectric.buildActivity(UploadPictureActivity.class, upload).setup().get();
        // For each side, the click starts a photo picker, a 2x2 JPEG is written into the cache and
        // its path is returned as that picker's result.
        for (int view : new int[]{R.id.iv_front, R.id.iv_back}) {
            u.findViewById(view).performClick();
            File f = new File(u.getCacheDir(), view + ".jpg");
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg", f);
            shadowOf(u).receiveResult(nextStarted(u), Activity.RESULT_OK, new Intent().putExtra(SelectPhotoDialog.PHOTO_PATH, f.getPath()));
        }
        u.findViewById(R.id.tv_submit).performClick();
        waitFor(u::isFinishing);
        // The upload screen's own result code and intent are handed back to the account screen, as
        // returning from it would.
        shadowOf(a).receiveResult(upload, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        a.findViewById(R.id.tv_send).performClick();
        waitFor(() -> !a.findViewById(R.id.tv_send).isEnabled());
        type(a, R.id.et_user_code, backend.lastSmsCode("13955509022"));
        // The protocol must be agreed to before next submits.
        a.findViewById(R.id.tv_protocol_agree).performClick();
        a.findViewById(R.id.tv_next).performClick();
        waitFor(a::isFinishing);
        // The stored back-side image path shows the picture reached the backend's upload store.
        assertTrue(backend.wallet(uid).get("backImg").getAsString().contains("/upload/"));
        // Handing the account screen's result to the wallet makes it refresh and show tv_hot.
        shadowOf(w).receiveResult(open, shadowOf(a).getResultCode(), null);
        waitFor(() -> w.findViewById(R.id.tv_hot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bindCardAndTradePwdEndsOnFinishScreen() {
        String uid = login("13955500023");
        BankListActivity list = Robolectric.buildActivity(BankListActivity.class).setup().get();
        // A new user has no card, so the action reads as binding one.
        waitFor(() -> text(list, R.id.tv_action).equals("绑定银行卡"));
        list.findViewById(R.id.tv_action).performClick();
        BindBankCardActivity b = Robolectric.buildActivity(BindBankCardActivity.class, nextStarted(list)).setup().get();
        type(b, R.id.et_name, "王五");
        type(b, R.id.et_id_card, "110101199001014321");
        type(b, R.id.et_bank_card, "6222020200112230000");
        type(b, R.id.et_bank_name, "工商银行");
        b.findViewById(R.id.tv_next).performClick();
        Intent pwd = nextStarted(b);
        SetTradePwd2Activity s = Robolectric.buildActivity(SetTradePwd2Activity.class, pwd).setup().get();
        type(s, R.id.et_code, "123456");
        // The six digits are typed twice before the screen finishes; the test waits on finishing,
        // not on a button.
        type(s, R.id.et_code, "123456");
        waitFor(s::isFinishing);
        // Returning the password screen's result code to the bind screen is what makes it start
        // the finish screen and close itself.
        shadowOf(b).receiveResult(pwd, shadowOf(s).getResultCode(), null);
        assertEquals(FinishSettingActivity.class.getName(), nextStarted(b).getComponent().getClassName());
        assertTrue(b.isFinishing());
        assertEquals("6222020200112230000", backend.wallet(uid).get("cardNo").getAsString());
    }
}
