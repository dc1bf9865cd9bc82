/*
 * Checks screens from the ui.order, ui.taxi and ui.user.wallet packages: cancelling with a reason,
 * the finished-order fares and complaint, a prepaid order's rows, paged withdrawal records and a
 * taxi order's fare detail. Each test signs in a new user, places and advances orders through the
 * api and backend, then builds the screen from an Order that Gson decodes from the backend's order
 * JSON. Paging is driven by hand: the list is measured and laid out at a fixed size, then scrolled
 * far down to trigger load-more, and the footer text is read from the last laid-out item.
 */
package com.velrero.user.trip;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.activity.WebViewActivity;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soltafen.user.models.Order;
import com.soltafen.user.ui.ComplaintActivity;
import com.soltafen.user.ui.OrderDetailActivity;
import com.soltafen.user.ui.order.CancelOrder2Activity;
import com.soltafen.user.ui.order.OrderFinishActivity;
import com.soltafen.user.ui.taxi.TCOrderPriceDetailActivity;
import com.soltafen.user.ui.user.wallet.WithdrawRecordsActivity;
import com.velrero.user.AppTest;
import com.velrero.user.R;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other version's cancel-reason, finished-order and withdraw-records screens, and the fare screen of a taxi order. */
public class OtherVersionScreensTest extends AppTest {
    /**
     * Set by signIn; callOrder and the top-ups use it, so every test calls signIn first.
     */
    private String uid;

    @Test
    public void cancelWithAReason() {
        signIn();
        String id = callOrder("2,1");
        CancelOrder2Activity form = Robolectric.buildActivity(CancelOrder2Activity.class, new Intent().putExtra("id", id)).setup().get();
        ((RadioButton) form.findViewById(R.id.rb1)).setChecked(true);
        form.findViewById(R.id.tv_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Cancelling a called order that has not been advanced puts it in state 20.
        assertEquals(20, backend.order(id).get("state").getAsInt());
        assertEquals("行程有变，不需要用车", backend.order(id).get("reason").getAsString());
    }

    @Test
    public void finishedOrderShowsItsFaresAndTakesAComplaint() {
        signIn();
        String id = callOrder("2,1");
        // Six steps take the order from state 2 to the finished state whose fares are shown.
        for (int k = 0; k < 6; k++) backend.advanceOrder(id);
        OrderFinishActivity a = Robolectric.buildActivity(OrderFinishActivity.class, new Intent().putExtra("data_order", order(id))).setup().get();
        // The screen appends the 元 unit; it is stripped so the number can be compared with the
        // backend's payMoney.
        assertEquals(backend.order(id).get("payMoney").getAsDouble(), Double.parseDouble(text(a, R.id.text_order_total_price).replace("元", "")), 0.001);
        assertEquals(backend.order(id).get("orderFee").getAsDouble(), Double.parseDouble(text(a, R.id.tv_mile_fee).replace("元", "")), 0.001);
        a.findViewById(R.id.tv_car_rules_f).performClick();
        Intent rules = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), rules.getComponent().getClassName());
        assertTrue(rules.getStringExtra("url").endsWith("h5/carRules.html"));
        a.findViewById(R.id.text_complain).performClick();
        ComplaintActivity c = Robolectric.buildActivity(ComplaintActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((RadioButton) c.findViewById(R.id.rb2)).setChecked(true);
        c.findViewById(R.id.tv_submit).performClick();
        waitFor(c::isFinishing);
        // The screen is opened again with a fresh copy of the order, because the Intent's Order is
        // a snapshot taken before the complaint.
        OrderFinishActivity again = Robolectric.buildActivity(OrderFinishActivity.class, new Intent().putExtra("data_order", order(id))).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.text_complain).getVisibility());
    }

    /** A prepaid order (30 paid ahead, 5 refunded) shows each amount in its own row. */
    @Test
    public void finishedPrepaidOrderShowsTheAdvancePayment() {
        signIn();
        String id = callOrder("2,1");
        for (int k = 0; k < 6; k++) backend.advanceOrder(id);
        // Copied so the extra fields change only this screen's Order, not the backend's record.
        JsonObject prepaid = backend.order(id).deepCopy();
        // The flags are added as JSON strings and a number; Gson turns them into the Order's
        // fields when decoding.
        prepaid.addProperty("isAdvanceMoneyOrder", "1");
        prepaid.addProperty("advancePayMoney", "30");
        prepaid.addProperty("refundMoney", 5.0);
        Intent i = new Intent().putExtra("data_order", new Gson().fromJson(prepaid, Order.class));
        OrderFinishActivity a = Robolectric.buildActivity(OrderFinishActivity.class, i).setup().get();
        assertEquals("30元", text(a, R.id.tv_yf_price));
        assertEquals("5元", text(a, R.id.tv_refund_price));
    }

    @Test
    public void withdrawRecordsPageByPage() {
        signIn();
        // 21 top-ups of 10 make 210, the same balance passed in the extra below.
        for (int k = 0; k < 21; k++) {
            String token = api("wallet/rechargeAuth", "userId", uid).getAsString();
            api("wallet/userWalletcharge", "userId", uid, "token", token, "chargeMoney", 10);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WithdrawRecordsActivity.class).putExtra("balanceMoney", 210.0);
        WithdrawRecordsActivity a = Robolectric.buildActivity(WithdrawRecordsActivity.class, i).setup().get();
        // The balance comes from the extra and is shown with two decimals.
        assertEquals("210.00", text(a, R.id.tv_balance));
        RecyclerView rows = ((SwipeRefreshRecyclerLayout) a.findViewById(R.id.rv_list)).getMRecyclerView();
        waitFor(() -> rows.getAdapter().getItemCount() == 21); // 20 rows and the footer
        // The first page holds 20 rows; scrolling to the end loads the 21st, giving 22 items with
        // the footer.
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 22);
        scrollToEnd(rows);
        // A second scroll finds nothing more, and the footer switches to its end-of-list text
        // without adding rows.
        waitFor(() -> "没有更多了".equals(footer(rows)));
        assertEquals(22, rows.getAdapter().getItemCount());
    }

    @Test
    public void fareDetailOfATaxiOrder() {
        signIn();
        String id = callOrder("3,1");
        while (backend.order(id).get("state").getAsInt() != 8) backend.advanceOrder(id);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("data", order(id))).setup().get();
        // The price-detail view appears only once the order panel has been added.
        waitFor(() -> a.findViewById(R.id.tv_price_detail) != null);
        a.findViewById(R.id.tv_price_detail).performClick();
        Intent next = nextStarted(a);
        assertEquals(TCOrderPriceDetailActivity.class.getName(), next.getComponent().getClassName());
        TCOrderPriceDetailActivity fare = Robolectric.buildActivity(TCOrderPriceDetailActivity.class, next).setup().get();
        assertEquals(backend.order(id).get("payMoney").getAsDouble(), Double.parseDouble(text(fare, R.id.tv_order_money).replace("元", "")), 0.001);
        // With no discounts on the order, both discount rows stay hidden.
        assertEquals(View.GONE, fare.findViewById(R.id.llDiscountFee).getVisibility());
        assertEquals(View.GONE, fare.findViewById(R.id.llFeeDiscount).getVisibility());
    }

    private void signIn() {
        // "136" plus the last 8 digits of nanoTime, zero-padded to 8 places, gives each test its
        // own number, so tests seldom share a user.
        uid = login(String.format("136%08d", System.nanoTime() % 100_000_000L));
    }

    /** An order of the given "module,type" called by this user (state 2), as the call screen would place it. */
    private String callOrder(String moduleType) {
        // moduleIds carries one "module,type" string; "2,1" and "3,1" are the two kinds used in
        // these tests.
        return api("order/userOrder/comfirmCall", "userId", uid, "depAddress", "人民广场", "depLat", 31.23, "depLon", 121.47,
                "destAddress", "虹桥站", "destLat", 31.19, "destLon", 121.32, "moduleIds", List.of(moduleType))
                .getAsJsonObject().get("orderId").getAsString();
    }

    private Order order(String id) {
        // A fresh decode of the backend's current order JSON, so it reflects every advance made so
        // far.
        return new Gson().fromJson(backend.order(id), Order.class);
    }

    private static void scrollToEnd(RecyclerView rv) {
        // scrollBy does nothing on a RecyclerView that has no size, so it is laid out first.
        layout(rv);
        // A scroll far beyond the content reaches the last row, which triggers load-more.
        rv.scrollBy(0, 100_000);
    }

    private static void layout(RecyclerView rv) {
        // A fixed 1000 by 800 area with EXACTLY specs, so the layout manager creates views for the
        // visible rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 800);
    }

    private static String footer(RecyclerView rv) {
        // Moves to the last position and lays out again, so findViewByPosition can return the
        // footer's view.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        layout(rv);
        View last = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1); // the frame holding the footer
        // Null when the footer is not laid out; otherwise the text of the first child of the
        // footer's frame.
        return last == null ? null : ((TextView) ((ViewGroup) last).getChildAt(0)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
