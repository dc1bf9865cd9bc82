package com.velrero.user.pay;

import android.content.Intent;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.gson.Gson;
import com.soltafen.user.models.Order;
import com.soltafen.user.ui.EvaluateActivity;
import com.soltafen.user.ui.OrderDetailActivity;
import com.soltafen.user.ui.TripFinishedFragment;
import com.soltafen.user.ui.user.ValidPhoneActivity;
import com.soltafen.user.ui.OrderPayActivity;
import com.soltafen.user.ui.user.SetTradePwd2Activity;
import com.soltafen.user.ui.user.wallet.WalletPayActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: paying a finished order from the wallet balance with the trade password. */
public class OrderPayTest extends PayFixture {

    private OrderPayActivity open(String orderId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderPayActivity.class).putExtra("orderId", orderId);
        OrderPayActivity a = Robolectric.buildActivity(OrderPayActivity.class, i).setup().get();
        waitFor(() -> !text(a, R.id.text_order_total_price).isEmpty());
        return a;
    }

    /** Pays with the password typed into the dialog. */
    private void pay(OrderPayActivity a, String pwd) {
        a.findViewById(R.id.btn_confirm_pay).performClick();
        ((TextView) dialog(a, "ppd").requireView().findViewById(R.id.et_pwd)).setText(pwd);
    }

    @Test
    public void paysFinishedOrderByBalance() {
        String uid = login("13955500001");
        setPayPwd(uid, "123456");
        topUp(uid, 200);
        String id = finishedOrder(uid);
        double fare = backend.order(id).get("payMoney").getAsDouble();
        OrderPayActivity a = open(id);
        pay(a, "123456");
        waitFor(() -> backend.order(id).get("state").getAsInt() == 9);
        assertEquals(200 - fare, backend.balance(uid), 0.001);
        // the paid order goes on to rating the driver
        assertEquals(EvaluateActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndShortBalance() {
        String uid = login("13955500002");
        setPayPwd(uid, "123456");
        String id = finishedOrder(uid);
        OrderPayActivity a = open(id);
        pay(a, "654321");
        waitForToast("支付密码错误");
        assertEquals(8, backend.order(id).get("state").getAsInt());
        // right password, empty wallet: code -1 sends the user to pay another way
        pay(a, "123456");
        Intent next = nextStarted(a);
        assertEquals(WalletPayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(backend.order(id).get("payMoney").getAsDouble(), next.getDoubleExtra("money", 0), 0.001);
        WalletPayActivity w = Robolectric.buildActivity(WalletPayActivity.class, next).setup().get();
        w.findViewById(R.id.tv_pay).performClick();
        waitForToast("请先安装微信再支付");
        assertEquals(8, backend.order(id).get("state").getAsInt());
    }

    /** The pay panel of the trip screen: a wrong password offers "forgot password"; the right one pays. */
    @Test
    public void tripPanelPaysAndOffersForgotPassword() {
        String uid = login("13955500004");
        setPayPwd(uid, "123456");
        topUp(uid, 200);
        String id = finishedOrder(uid);
        Order order = new Gson().fromJson(api("order/userOrder/getOrderInfo", "orderId", id), Order.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("data", order);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, i).setup().get();
        TripFinishedFragment panel = (TripFinishedFragment) a.getSupportFragmentManager().findFragmentByTag("order");
        waitFor(() -> panel.requireView().findViewById(R.id.tv_balance_pay).isSelected());
        for (String pwd : new String[]{"654321", "123456"}) {
            panel.requireView().findViewById(R.id.tv_pay).performClick();
            waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("ppd") != null);
            ((TextView) ((DialogFragment) panel.getChildFragmentManager().findFragmentByTag("ppd")).requireView().findViewById(R.id.et_pwd)).setText(pwd);
            if (pwd.equals("654321")) {
                waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("cd") != null);
                ((DialogFragment) panel.getChildFragmentManager().findFragmentByTag("cd")).requireView().findViewById(R.id.tv_right).performClick();
                assertEquals(ValidPhoneActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            }
        }
        waitFor(() -> backend.order(id).get("state").getAsInt() == 9);
        assertEquals(200 - order.getPayMoney(), backend.balance(uid), 0.001);
    }

    @Test
    public void noTradePasswordAsksToSetOne() {
        String uid = login("13955500003");
        OrderPayActivity a = open(finishedOrder(uid));
        a.findViewById(R.id.btn_confirm_pay).performClick();
        assertEquals(SetTradePwd2Activity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("ppd") == null);
    }
}
