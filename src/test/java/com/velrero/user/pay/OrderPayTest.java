/*
 * Exercises paying a finished trip or a cancel fee from the wallet balance with the trade
 * password, on OrderPayActivity and on the finished-trip panel inside OrderDetailActivity.
 * PayFixture supplies login, setPayPwd, topUp, finishedOrder and the backend queries. Each test
 * sets up its own user, drives the password dialog tagged "ppd" and the message dialog tagged
 * "cd", then checks the next screen started and the order state and balance in the backend. The
 * states 8, 9 and 20 are read as the backend reports them before and after paying.
 */
package com.velrero.user.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.gson.Gson;
import com.soltafen.user.models.Order;
import com.soltafen.user.ui.CancelOrder3Activity;
import com.soltafen.user.ui.EvaluateActivity;
import com.soltafen.user.ui.OrderDetailActivity;
import com.soltafen.user.ui.TripFinishedFragment;
import com.soltafen.user.ui.user.BuyDeductionActivity;
import com.soltafen.user.ui.user.ValidPhoneActivity;
import com.soltafen.user.ui.OrderPayActivity;
import com.soltafen.user.ui.user.SetTradePwd2Activity;
import com.soltafen.user.ui.user.MyTripsActivity;
import com.soltafen.user.ui.user.wallet.WalletPayActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: paying a finished order or a cancel fee from the wallet balance with the trade password. */
public class OrderPayTest extends PayFixture {

    /**
     * The total price text filling in marks the order as loaded from the backend.
     */
    private OrderPayActivity open(String orderId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderPayActivity.class).putExtra("orderId", orderId);
        OrderPayActivity a = Robolectric.buildActivity(OrderPayActivity.class, i).setup().get();
        waitFor(() -> !text(a, R.id.text_order_total_price).isEmpty());
        return a;
    }

    /** Pays with the password typed into the dialog. */
    private void pay(OrderPayActivity a, String pwd) {
        // Typing six digits into the dialog is enough to submit; no confirm button is pressed.
        a.findViewById(R.id.btn_confirm_pay).performClick();
        ((TextView) dialog(a, "ppd").requireView().findViewById(R.id.et_pwd)).setText(pwd);
    }

    /** From My trips: the first row of the current trips opens the order-pay screen. */
    private OrderPayActivity fromMyTrips() {
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        // tapFirstRow returns the intent started by tapping row 0, so the first current trip
        // decides which order is paid.
        OrderPayActivity a = Robolectric.buildActivity(OrderPayActivity.class, tapFirstRow(trips, 0)).setup().get();
        waitFor(() -> !text(a, R.id.text_order_total_price).isEmpty());
        return a;
    }

    @Test
    public void paysFareAndCancelFeeFromMyTrips() {
        String uid = login("13955500001");
        setPayPwd(uid, "123456");
        topUp(uid, 200);
        String id = finishedOrder(uid);
        double fare = backend.order(id).get("payMoney").getAsDouble();
        OrderPayActivity a = fromMyTrips();
        // The finished order's driver grade is shown as 4.8.
        assertEquals("4.8", text(a, R.id.tv_driver_grade));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_confirm_pay).getVisibility());
        pay(a, "654321");
        waitForToast("支付密码错误");
        // tv_left on the error dialog leads back to the password dialog, where the right password
        // is then typed.
        dialog(a, "cd").requireView().findViewById(R.id.tv_left).performClick();
        ((TextView) dialog(a, "ppd").requireView().findViewById(R.id.et_pwd)).setText("123456");
        // State 9 marks the fare as paid.
        waitFor(() -> backend.order(id).get("state").getAsInt() == 9);
        assertEquals(200 - fare, backend.balance(uid), 0.001);
        // the paid order goes on to rating the driver
        assertEquals(EvaluateActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // A second order is placed and advanced only once, then cancelled, which gives it a cancel
        // fee.
        String cancelled = api("order/userOrder/comfirmCall", "userId", uid, "depLat", 39.90, "depLon", 116.40, "depAddress", "天安门",
                "destLat", 39.95, "destLon", 116.45, "destAddress", "国贸").getAsJsonObject().get("orderId").getAsString();
        backend.advanceOrder(cancelled);
        api("order/userOrder/cancelOrder", "orderId", cancelled, "reason", "行程有变，不需要用车", "reasonMark", "");
        double fee = backend.order(cancelled).get("cancelMoney").getAsDouble();
        // The cancelled order now comes first among current trips, so the same helper opens its
        // cancel-fee payment.
        OrderPayActivity c = fromMyTrips();
        assertEquals(View.VISIBLE, c.findViewById(R.id.ll_price_cancel).getVisibility());
        pay(c, "123456");
        // State 20 marks the cancel fee as paid.
        waitFor(() -> backend.order(cancelled).get("state").getAsInt() == 20);
        // Both charges come off the 200: a fare of 30 and a fee of 5 would leave 165.
        assertEquals(200 - fare - fee, backend.balance(uid), 0.001);
        assertEquals(CancelOrder3Activity.class.getName(), nextStarted(c).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOffersForgotPassword() {
        String uid = login("13955500002");
        setPayPwd(uid, "123456");
        topUp(uid, 200);
        String id = finishedOrder(uid);
        OrderPayActivity a = open(id);
        pay(a, "654321");
        TextView msg = dialog(a, "cd").requireView().findViewById(R.id.tv_msg);
        assertEquals("交易密码错误，请重试", msg.getText().toString());
        // tv_right on the error dialog is the forgot-password route, started with a type extra of
        // 3.
        dialog(a, "cd").requireView().findViewById(R.id.tv_right).performClick();
        Intent forgot = nextStarted(a);
        assertEquals(ValidPhoneActivity.class.getName(), forgot.getComponent().getClassName());
        assertEquals(3, forgot.getIntExtra("type", 0));
        // The order stays at 8 and the balance at 200, so a wrong password charges nothing.
        assertEquals(8, backend.order(id).get("state").getAsInt());
        assertEquals(200, backend.balance(uid), 0.001);
    }

    /** A balance short of the fare goes on to WalletPayActivity; Alipay there answers unpaid and the order stays unpaid. */
    @Test
    public void shortBalancePaysByAlipayOnWalletPay() throws Exception {
        String uid = login("13955500005");
        setPayPwd(uid, "123456");
        // No top-up here, so the balance cannot cover the fare and paying moves on to
        // WalletPayActivity.
        String id = finishedOrder(uid);
        OrderPayActivity a = open(id);
        pay(a, "123456");
        Intent next = nextStarted(a);
        assertEquals(WalletPayActivity.class.getName(), next.getComponent().getClassName());
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "Main");
        // An activity is registered for the Alipay app so the pay screen finds it installed.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(alipay, new IntentFilter(Intent.ACTION_MAIN));
        WalletPayActivity w = Robolectric.buildActivity(WalletPayActivity.class, next).setup().get();
        w.findViewById(R.id.tv_alipay).performClick();
        w.findViewById(R.id.tv_pay).performClick();
        // The payment comes back cancelled, and the order stays at state 8.
        waitForToast("支付取消");
        assertEquals(8, backend.order(id).get("state").getAsInt());
    }

    /** The pay panel of the trip screen: a wrong password offers "forgot password"; the right one pays. */
    @Test
    public void tripPanelPaysAndOffersForgotPassword() {
        String uid = login("13955500004");
        setPayPwd(uid, "123456");
        topUp(uid, 200);
        String id = finishedOrder(uid);
        // The order is read from the API into the app's Order model and passed to the detail
        // screen as "data".
        Order order = new Gson().fromJson(api("order/userOrder/getOrderInfo", "orderId", id), Order.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("data", order);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, i).setup().get();
        TripFinishedFragment panel = (TripFinishedFragment) a.getSupportFragmentManager().findFragmentByTag("order");
        // With 200 in the wallet the panel selects balance payment once it has read the balance.
        waitFor(() -> panel.requireView().findViewById(R.id.tv_balance_pay).isSelected());
        for (String pwd : new String[]{"654321", "123456"}) {
            panel.requireView().findViewById(R.id.tv_pay).performClick();
            // The panel's dialogs live in its child fragment manager, not the activity's.
            waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("ppd") != null);
            ((TextView) ((DialogFragment) panel.getChildFragmentManager().findFragmentByTag("ppd")).requireView().findViewById(R.id.et_pwd)).setText(pwd);
            // Only the wrong password goes to the forgot-password route; the loop then goes on to
            // pay with the right one.
            if (pwd.equals("654321")) {
                waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("cd") != null);
                ((DialogFragment) panel.getChildFragmentManager().findFragmentByTag("cd")).requireView().findViewById(R.id.tv_right).performClick();
                assertEquals(ValidPhoneActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            }
        }
        waitFor(() -> backend.order(id).get("state").getAsInt() == 9);
        assertEquals(200 - order.getPayMoney(), backend.balance(uid), 0.001);
    }

    /** Too little balance on the trip screen's pay panel: back from the top-up link, the new balance shows and pays. */
    @Test
    public void tripPanelPaysFromTheBalanceToppedUpByItsLink() {
        String uid = login("13955500006");
        setPayPwd(uid, "123456");
        String id = finishedOrder(uid);
        Order order = new Gson().fromJson(api("order/userOrder/getOrderInfo", "orderId", id), Order.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("data", order);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, i).setup().get();
        TripFinishedFragment panel = (TripFinishedFragment) a.getSupportFragmentManager().findFragmentByTag("order");
        // With nothing topped up, the panel shows a balance of 0.00 and its top-up link.
        waitFor(() -> "当前余额:¥0.00".equals(((TextView) panel.requireView().findViewById(R.id.tv_balance_money)).getText().toString()));
        assertEquals(View.VISIBLE, panel.requireView().findViewById(R.id.tv_charge_balance).getVisibility());
        panel.requireView().findViewById(R.id.tv_charge_balance).performClick();
        Intent topUpScreen = nextStarted(a);
        assertEquals(BuyDeductionActivity.class.getName(), topUpScreen.getComponent().getClassName());
        topUp(uid, 200);
        // Returning RESULT_OK for the top-up screen makes the panel read the new 200 and select
        // balance payment.
        shadowOf(a).receiveResult(topUpScreen, Activity.RESULT_OK, null);
        waitFor(() -> panel.requireView().findViewById(R.id.tv_balance_pay).isSelected());
        panel.requireView().findViewById(R.id.tv_pay).performClick();
        waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("ppd") != null);
        ((TextView) ((DialogFragment) panel.getChildFragmentManager().findFragmentByTag("ppd")).requireView().findViewById(R.id.et_pwd)).setText("123456");
        waitFor(() -> backend.order(id).get("state").getAsInt() == 9);
    }

    @Test
    public void noTradePasswordAsksToSetOne() {
        String uid = login("13955500003");
        // No trade password was set for this user.
        OrderPayActivity a = open(finishedOrder(uid));
        a.findViewById(R.id.btn_confirm_pay).performClick();
        assertEquals(SetTradePwd2Activity.class.getName(), nextStarted(a).getComponent().getClassName());
        // The password dialog is never shown; the screen goes straight to setting a password.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("ppd") == null);
    }
}
