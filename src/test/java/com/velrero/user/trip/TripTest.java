/*
 * Follows an express order through its life on the user's screens: the detail screen reacting to
 * state pushes and location fixes, cancelling before and after pickup, opening orders from My
 * trips and the consumption list, rating, complaining, and the safety centre. Each test signs in a
 * new user, places orders with callOrder, moves them on with backend.advanceOrder, and builds
 * screens from the backend's order JSON or from the Intent a tap started. Orders start in state 2,
 * and each advance moves them one step; paidOrder also pays, reaching state 9. Screen reads go
 * through text helpers that tolerate a missing view, so waitFor conditions can be polled before a
 * view exists.
 */
package com.velrero.user.trip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import cn.kt.baselib.fragment.RecyclerFragment;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltafen.user.application.CApplication;
import com.soltafen.user.models.Order;
import com.soltafen.user.ui.CancelOrder2Activity;
import com.soltafen.user.ui.CancelOrder4Activity;
import com.soltafen.user.ui.ComplaintActivity;
import com.soltafen.user.ui.EvaluateActivity;
import com.soltafen.user.ui.HeatMapFragment;
import com.soltafen.user.ui.OrderDetailActivity;
import com.soltafen.user.ui.OrderFinishActivity;
import com.soltafen.user.ui.TripCanceledFragment;
import com.soltafen.user.ui.TripFinishedFragment;
import com.soltafen.user.ui.express_car.OrderPriceDetailActivity;
import com.soltafen.user.ui.taxi.TripSafeCenterActivity;
import com.soltafen.user.ui.user.ConsumeRecordActivity;
import com.soltafen.user.ui.user.MyTripsActivity;
import com.velrero.user.AppTest;
import com.velrero.user.R;
import com.velrero.user.home.HomeTest;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-18, 29, 30: following, sharing, cancelling, rating and complaining about a trip; trip and consumption lists. */
public class TripTest extends AppTest {
    /**
     * Set by signIn and used by callOrder and paidOrder; each test must sign in first.
     */
    private String uid;

    // ------------------------------------------------------------------ jobs

    @Test
    public void orderDetailFollowsTheDriverThroughStatePushes() {
        signIn();
        HomeTest.openHome();
        String id = callOrder();
        backend.advanceOrder(id);
        OrderDetailActivity a = open(id);
        // Before the driver arrives the detail screen shows the HeatMapFragment panel.
        assertTrue(panel(a) instanceof HeatMapFragment);
        // The driver's name on screen comes from the driverInfo the backend attached on the first
        // advance.
        assertEquals(backend.order(id).getAsJsonObject("driverInfo").get("driverName").getAsString(), text(a, R.id.tv_driver_name));
        // The socket must be bound to the user before the next advances, or their pushes are not
        // delivered to the screen.
        waitOnline();
        backend.advanceOrder(id);
        backend.advanceOrder(id);
        // Two more advances bring the order to the arrived state, shown as the tip text.
        waitFor(() -> "司机已到达约定地点".equals(text(a, R.id.tv_home_tip)));
        // 2 plus 1, 2 and 3 advances reaches state 8, so the panel becomes TripFinishedFragment,
        // asking for a payment method.
        for (int k = 0; k < 3; k++) backend.advanceOrder(id);
        waitFor(() -> panel(a) instanceof TripFinishedFragment && a.findViewById(R.id.tv_state) != null);
        assertEquals("选择支付方式", text(a, R.id.tv_state));
    }

    @Test
    public void aFailedFixLeavesTheFollowedTripToTheNextFix() {
        signIn();
        String id = callOrder();
        backend.advanceOrder(id);
        OrderDetailActivity a = open(id);
        // Without the location permission the my-location button would not ask for a fix.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // located again at 杭州东站, after the location service fails once
        System.setProperty("amap.location", "30.29085,120.21307");
        try {
            a.findViewById(R.id.tv_my_location).performClick();
            AMapLocation failed = new AMapLocation("lbs");
            // Error code 4 marks the fix as failed; the screen must ignore it and still move the
            // camera to the next good fix.
            failed.setErrorCode(4);
            ((CApplication) a.getApplication()).onLocationChanged(failed);
            MapView map = a.findViewById(R.id.mMapView);
            waitFor(() -> Math.abs(map.getMap().getCameraPosition().target.latitude - 30.29085) < 1e-4);
        } finally {
            // Cleared in finally so a failed wait does not leave the location set for later tests.
            System.clearProperty("amap.location");
        }
    }

    @Test
    public void cancellingAfterPickupShowsTheFeeAndLeavesItToPay() {
        signIn();
        String id = callOrder();
        backend.advanceOrder(id);
        OrderDetailActivity a = open(id);
        a.findViewById(R.id.text_trip_cancel).performClick();
        // waitForDialog waits only for the fragment, so requireView is called on an already
        // attached dialog.
        DialogFragment dialog = waitForDialog(a, "cd");
        // After pickup (one advance) the cancel dialog names a fee of 5.
        assertTrue(text(dialog.requireView(), R.id.tv_msg).contains("￥5"));
        dialog.requireView().findViewById(R.id.tv_right).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(id, next.getStringExtra("id"));
        CancelOrder2Activity form = Robolectric.buildActivity(CancelOrder2Activity.class, next).setup().get();
        form.findViewById(R.id.tv_submit).performClick();
        // Submitting with no reason selected is refused with a toast.
        assertEquals("请选择取消原因", ShadowToast.getTextOfLatestToast());
        ((RadioButton) form.findViewById(R.id.rb8)).setChecked(true);
        form.findViewById(R.id.tv_submit).performClick();
        // Reason rb8 needs free text; without it the form asks for a description.
        assertEquals("请输入具体描述", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_content)).setText("临时有事");
        form.findViewById(R.id.tv_submit).performClick();
        waitFor(form::isFinishing);
        // A cancel after pickup goes to state 15, not the 20 of a free cancel, and keeps the typed
        // text as reasonMark.
        assertEquals(15, backend.order(id).get("state").getAsInt());
        assertEquals("临时有事", backend.order(id).get("reasonMark").getAsString());
        // The detail screen refreshes only when the form's RESULT_OK is delivered back to it.
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
        waitFor(() -> panel(a) instanceof TripFinishedFragment && a.findViewById(R.id.tv_cancel_detail) != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_cancel_detail).getVisibility());
    }

    @Test
    public void freeCancelBeforePickupShowsTheCancelledOrder() {
        signIn();
        String id = callOrder();
        OrderDetailActivity a = open(id);
        a.findViewById(R.id.text_trip_cancel).performClick();
        DialogFragment dialog = waitForDialog(a, "cd");
        // With no advance yet, the dialog only asks for confirmation and names no fee.
        assertEquals("平台正在为您匹配优质司机，您确认要取消吗?", text(dialog.requireView(), R.id.tv_msg));
        dialog.requireView().findViewById(R.id.tv_right).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        CancelOrder2Activity form = Robolectric.buildActivity(CancelOrder2Activity.class, next).setup().get();
        ((RadioButton) form.findViewById(R.id.rb1)).setChecked(true);
        form.findViewById(R.id.tv_submit).performClick();
        waitFor(form::isFinishing);
        // A cancel before pickup is free and goes straight to state 20.
        assertEquals(20, backend.order(id).get("state").getAsInt());
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
        waitFor(() -> panel(a) instanceof TripCanceledFragment && a.findViewById(R.id.tv_cancel_by) != null);
        assertEquals("用户取消", text(a, R.id.tv_cancel_by));
        assertEquals("行程有变，不需要用车", text(a, R.id.tv_reason));
    }

    @Test
    public void myTripsOpensEachOrderByItsState() {
        signIn();
        String cancelled = callOrder();
        // One order is cancelled and the other is advanced once, so the in-progress and cancelled
        // tabs each have a row.
        api("order/userOrder/cancelOrder", "orderId", cancelled, "reason", "行程有变，不需要用车", "reasonMark", "");
        backend.advanceOrder(callOrder());
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        ViewPager pager = trips.findViewById(R.id.mViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(OrderDetailActivity.class.getName(), tapFirstRow(trips, 0).getComponent().getClassName());
        pager.setCurrentItem(2);
        Intent opened = tapFirstRow(trips, 2);
        // A cancelled order opens CancelOrder4Activity, whereas an ongoing one opens the detail
        // screen.
        assertEquals(CancelOrder4Activity.class.getName(), opened.getComponent().getClassName());
        CancelOrder4Activity view = Robolectric.buildActivity(CancelOrder4Activity.class, opened).setup().get();
        assertEquals("订单详情", text(view, R.id.text_title));
        assertEquals(backend.order(cancelled).get("depAddress").getAsString(), text(view, R.id.text_order_start_address));
    }

    @Test
    public void myTripsTabTitlesShowOnTheWhiteStrip() {
        signIn();
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        ViewGroup tabs = trips.findViewById(R.id.mTabLayout);
        assertTrue(tabs.getChildCount() > 1);
        for (int k = 0; k < tabs.getChildCount(); k++)
            assertNotEquals(Color.WHITE, ((TextView) tabs.getChildAt(k)).getCurrentTextColor() | Color.BLACK);
    }

    @Test
    public void ratingAPaidTripSavesTheEvaluation() {
        signIn();
        String id = paidOrder();
        MyTripsActivity trips = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        ((ViewPager) trips.findViewById(R.id.mViewPager)).setCurrentItem(1);
        Intent opened = tapFirstRow(trips, 1);
        assertEquals(EvaluateActivity.class.getName(), opened.getComponent().getClassName());
        EvaluateActivity a = Robolectric.buildActivity(EvaluateActivity.class, opened).setup().get();
        // The score bar appears once the order is loaded, so clicks wait for it.
        waitFor(() -> a.findViewById(R.id.rb_score) != null);
        a.findViewById(R.id.tv_price_detail).performClick();
        OrderPriceDetailActivity fare = Robolectric.buildActivity(OrderPriceDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The fare screen's total, without its 元 unit, matches the order's money field.
        assertEquals(backend.order(id).get("money").getAsDouble(), Double.parseDouble(text(fare, R.id.tv_order_money).replace("元", "")), 0.001);
        RatingBar score = a.findViewById(R.id.rb_score);
        // A score of 0 is refused first; with 5 the missing text is refused next.
        score.setRating(0f);
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals("请先给此次服务打分", ShadowToast.getTextOfLatestToast());
        score.setRating(5f);
        a.findViewById(R.id.tv_submit).performClick();
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
        RecyclerView tags = a.findViewById(R.id.mRecyclerView);
        // Specs of 0 are UNSPECIFIED, which is enough for the tags to get child views to click.
        tags.measure(0, 0);
        tags.layout(0, 0, 1000, 1000);
        // The first tag's text becomes the evaluation content the backend stores.
        tags.getChildAt(0).performClick();
        a.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> backend.order(id).get("isEvaluate").getAsInt() == 1);
        assertEquals("车内整洁", backend.order(id).getAsJsonObject("userEvaluation").get("templateContent").getAsString());
    }

    @Test
    public void complainingFromTheFinishedOrder() {
        signIn();
        String id = paidOrder();
        // The order is rated through the api before the list opens; the row then leads to
        // OrderFinishActivity.
        api("evaluationComplaint/evaluation", "userId", uid, "orderId", id, "serviceScore", "5.0", "detail", "好");
        ConsumeRecordActivity records = Robolectric.buildActivity(ConsumeRecordActivity.class).setup().get();
        Intent opened = tapFirstRow(records, -1);
        assertEquals(OrderFinishActivity.class.getName(), opened.getComponent().getClassName());
        OrderFinishActivity finish = Robolectric.buildActivity(OrderFinishActivity.class, opened).setup().get();
        assertEquals(backend.order(id).get("payMoney").getAsDouble(), Double.parseDouble(text(finish, R.id.text_order_total_price).replace("元", "")), 0.001);
        finish.findViewById(R.id.text_complain).performClick();
        ComplaintActivity c = Robolectric.buildActivity(ComplaintActivity.class, shadowOf(finish).getNextStartedActivity()).setup().get();
        c.findViewById(R.id.tv_submit).performClick();
        // Submitting with no reason selected is refused with a toast.
        assertEquals("请选择投诉原因", ShadowToast.getTextOfLatestToast());
        ((RadioButton) c.findViewById(R.id.rb2)).setChecked(true);
        c.findViewById(R.id.tv_submit).performClick();
        waitFor(c::isFinishing);
        assertEquals(1, backend.order(id).get("isComplaint").getAsInt());
    }

    /** Back on My trips or the consumption list after its second page loaded: each row shows once, none goes. */
    @Test
    public void returningToASecondPageKeepsEachRowOnce() {
        signIn();
        // 21 paid orders make one more than a page of 20.
        for (int k = 0; k < 21; k++) paidOrder();
        ActivityController<MyTripsActivity> trips = Robolectric.buildActivity(MyTripsActivity.class).setup();
        ((ViewPager) trips.get().findViewById(R.id.mViewPager)).setCurrentItem(1);
        secondPageKeptOnReturn(trips, 1);
        secondPageKeptOnReturn(Robolectric.buildActivity(ConsumeRecordActivity.class).setup(), -1);
    }

    @Test
    public void safetyCentreSharesTheTripAndCalls110() {
        signIn();
        String id = callOrder();
        backend.advanceOrder(id);
        TripSafeCenterActivity a = Robolectric.buildActivity(TripSafeCenterActivity.class, new Intent().putExtra("id", id)).setup().get();
        a.findViewById(R.id.flAlarm).performClick();
        assertEquals("tel:110", shadowOf(a).getNextStartedActivity().getData().toString());
        a.findViewById(R.id.flShareTrip).performClick();
        DialogFragment share = waitForDialog(a, "std");
        share.requireView().findViewById(R.id.fl_wechat).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("std") == null);
    }

    // ------------------------------------------------------------------ helpers

    private void signIn() {
        // "137" plus the last 8 digits of nanoTime, zero-padded, so each test gets its own phone
        // number and user.
        String phone = String.format("137%08d", System.nanoTime() % 100_000_000L);
        uid = login(phone);
    }

    /** An express order called by this user (state 2), as the call screen would place it. */
    private String callOrder() {
        return api("order/userOrder/comfirmCall", "userId", uid, "depAddress", "人民广场", "depLat", 31.23, "depLon", 121.47,
                "destAddress", "虹桥站", "destLat", 31.19, "destLon", 121.32, "moduleIds", List.of("2,1"))
                .getAsJsonObject().get("orderId").getAsString();
    }

    /** An order driven to its end and paid from a topped-up wallet (state 9). */
    private String paidOrder() {
        // Six advances take the order from state 2 to 8, awaiting payment.
        String id = callOrder();
        for (int k = 0; k < 6; k++) backend.advanceOrder(id);
        // Sets a hashed pay password; the same hash is sent with the payment below.
        api("wallet/bindBank", "userId", uid, "payPwd", "e10adc3949ba59abbe56e057f20f883e");
        String token = api("wallet/rechargeAuth", "userId", uid).getAsString();
        api("wallet/userWalletcharge", "userId", uid, "token", token, "chargeMoney", 500);
        // Pays by orderNo, read from the backend after the advances.
        api("ec/userOrder/payOrderBalance", "orderNo", backend.order(id).get("orderNo").getAsString(), "payPwd", "e10adc3949ba59abbe56e057f20f883e");
        return id;
    }

    /** The socket binds to the user at its first heartbeat, sent after 10 idle seconds. */
    private void waitOnline() {
        // Up to three waits: an AssertionError from the first two is swallowed and the wait
        // repeats, and the third is rethrown.
        for (int k = 0; ; k++) {
            try {
                waitFor(() -> backend.online(uid));
                return;
            } catch (AssertionError e) {
                if (k == 2) throw e;
            }
        }
    }

    private OrderDetailActivity open(String id) {
        Order order = new Gson().fromJson(backend.order(id), Order.class);
        return Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("data", order)).setup().get();
    }

    /** Loads the second page of the list (on the given pager page, -1: the only list), leaves the screen and comes back. */
    private static void secondPageKeptOnReturn(ActivityController<? extends FragmentActivity> screen, int page) {
        // page -1 takes the first RecyclerFragment; otherwise pager page p matches the fragment
        // whose type argument is p + 1, so page 1 means type 2.
        RecyclerFragment list = (RecyclerFragment) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecyclerFragment && (page < 0 || f.getArguments().getInt("type") == page + 1)).findFirst().get();
        waitFor(() -> list.getView() != null && list.getRecyclerLayout().getMRecyclerView().getAdapter().getItemCount() == 21); // 20 rows and the footer
        RecyclerView rows = list.getRecyclerLayout().getMRecyclerView();
        // A fixed 1000 by 800 layout gives the list a size, so scrollBy can reach the end and
        // trigger load-more.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 800);
        rows.scrollBy(0, 100_000);
        // 20 rows, plus the 21st, plus the footer, make 22 once the second page arrives.
        waitFor(() -> rows.getAdapter().getItemCount() == 22);
        // pause then resume stands for leaving the screen and coming back, which may reload the
        // list.
        screen.pause().resume();
        long back = System.currentTimeMillis();
        // Gives any reload started by resume 1.5 seconds to land before counting.
        waitFor(() -> System.currentTimeMillis() - back > 1500);
        // Still 22: the reload neither repeats rows nor drops the second page.
        assertEquals(22, rows.getAdapter().getItemCount());
    }

    private static Fragment panel(FragmentActivity a) {
        // The order screens keep their current panel under the tag "order", so its class tells
        // which state is shown.
        return a.getSupportFragmentManager().findFragmentByTag("order");
    }

    private static DialogFragment waitForDialog(FragmentActivity a, String tag) {
        // Waits only until the fragment is attached, not for its view.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Returns null when the view is not there yet, so conditions such as a literal's
        // equals(text(...)) can be polled without throwing.
        return v == null ? null : v.getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
