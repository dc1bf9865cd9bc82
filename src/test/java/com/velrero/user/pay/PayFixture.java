/*
 * Shared base for the wallet tests: static helpers prepare the account on the backend through api
 * calls before a screen is opened, and screen helpers read text, wait for a tagged dialog or wait
 * for a toast. A test usually logs in, calls the set-up helpers in the order the wallet needs (pay
 * password before paying, card before card-only screens), then builds the activity. All waiting
 * goes through waitFor, which polls a condition.
 */
package com.velrero.user.pay;

import android.app.Activity;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import cn.kt.baselib.utils.CommonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltafen.user.net.ApiEndpoints;
import com.velrero.user.AppTest;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.shadows.ShadowToast;

/** Set-up the wallet screens start from, done through the app's own API client, and small screen helpers. */
abstract class PayFixture extends AppTest {


    /**
     * Two calls in order: rechargeAuth returns a token, and the charge call must carry that token.
     */
    static void topUp(String uid, double money) {
        String token = api("wallet/rechargeAuth", "userId", uid).getAsString();
        api("wallet/userWalletcharge", "userId", uid, "token", token, "chargeMoney", money);
    }

    static void setPayPwd(String uid, String pwd) {
        // The password is md5-hashed before it is sent, so the backend's stored payPwd equals md5
        // of the plain text, which TradePwdTest compares against.
        api("wallet/bindBank", "userId", uid, "payPwd", CommonUtils.INSTANCE.md5(pwd));
    }

    static void bindCard(String uid) {
        // Binds a card through the same bindBank endpoint, sending only card fields this time.
        api("wallet/bindBank", "userId", uid, "cardNo", "6222020200112233445", "bankName", "工商银行", "ownerName", "张三", "idCard", "110101199001011234");
    }

    /** An express order the driver stand-in has taken to the end of the trip (state 8, awaiting payment). */
    String finishedOrder(String uid) {
        // Places an express order, then advances it one step at a time. The state is checked
        // before each step, so an order already at 8 is not advanced further.
        String id = api("order/userOrder/comfirmCall", "userId", uid, "depLat", 39.90, "depLon", 116.40, "depAddress", "天安门",
                "destLat", 39.95, "destLon", 116.45, "destAddress", "国贸").getAsJsonObject().get("orderId").getAsString();
        while (backend.order(id).get("state").getAsInt() != 8) backend.advanceOrder(id);
        return id;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The dialog shown under the tag, once it is on screen. */
    static DialogFragment dialog(FragmentActivity a, String tag) {
        // Both the fragment and its view must exist, because callers go straight on to
        // requireView.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void waitForToast(String text) {
        // Compares only the latest toast, so a matching toast followed by another one will not
        // satisfy the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
