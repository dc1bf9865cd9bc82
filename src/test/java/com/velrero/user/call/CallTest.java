/*
 * Drives the ordering screens end to end under Robolectric against the test backend. The flows are
 * calling now, calling for someone else, booking a time, choosing the driver by plate or QR scan,
 * and a special line with several riders. Each flow builds the screens, clicks their views and
 * hands activity results back by hand, because Robolectric never runs a started activity. It then
 * polls with waitFor until the bottom panel of the main fragment shows the expected fragment. It
 * checks the order the backend stored and may push it on with advanceOrder. The uid field links
 * login to the online check, and the saved time zone undoes localTime after each test.
 */
package com.velrero.user.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.amap.api.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.soltafen.user.models.CallOrderBody;
import com.soltafen.user.ui.ActivityScanerCode;
import com.soltafen.user.ui.CallCarFragment;
import com.soltafen.user.ui.CancelOrder2Activity;
import com.soltafen.user.ui.MainActivity;
import com.soltafen.user.ui.OrderServiceActivity;
import com.soltafen.user.ui.OrderServiceMainActivity;
import com.soltafen.user.ui.SelectAddressActivity;
import com.soltafen.user.ui.TripWaitFragment;
import com.soltafen.user.ui.common.Call4OtherActivity;
import com.soltafen.user.ui.special_line.SelectEndAddressActivity;
import com.soltafen.user.ui.special_line.SelectStartAddressActivity;
import com.soltafen.user.ui.taxi.ChooseTaxiActivity;
import com.soltafen.user.ui.user.EmptyEmergencyContactActivity;
import com.soltafen.user.ui.user.LoginActivity;
import com.velrero.user.AppTest;
import com.velrero.user.R;
import com.velrero.user.home.HomeTest;
import java.time.ZoneOffset;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-9: calling a car now, for someone else, at a time, for several riders, with a given driver, on a special line. */
public class CallTest extends AppTest {
    /**
     * Set by signIn or login. waitOnline reads it to ask the backend whether this user's socket is
     * bound.
     */
    private String uid;
    /**
     * JUnit makes a new instance per test, so this captures the zone as it was before any
     * localTime call in that test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void orderFormCallsAnExpressCarAndWaitsForTheDriver() {
        signIn();
        OrderServiceActivity form = Robolectric.buildActivity(OrderServiceActivity.class, startExtras(OrderServiceActivity.class)).setup().get();
        form.findViewById(R.id.tv_end_address).performClick();
        // The form already holds the pickup from startExtras. Answering the address picker with a
        // destination completes both ends.
        pick(form, SelectAddressActivity.class, new Intent().putExtra("name", "虹桥站").putExtra("cityId", "2").putExtra("latLng", new LatLng(31.19, 121.32)));
        // With both ends set, the form has started the main call screen; its intent builds the
        // next activity.
        Intent next = shadowOf(form).getNextStartedActivity();
        FragmentActivity a = Robolectric.buildActivity(OrderServiceMainActivity.class, next).setup().get();
        CallCarFragment call = carTypes(a);
        assertEquals(3, call.getCarTypes().size());
        // The price cell shows the raw cost through String.valueOf, not through formatMoney.
        assertEquals(String.valueOf(call.getCarTypes().get(0).getCost()), text(row(call.requireView().findViewById(R.id.rv_car_type), 0), R.id.tv_money_fee));
        String id = confirm(a, call);
        JsonObject order = backend.order(id);
        // An immediate call is stored in state 2; a booked one in
        // bookingTimeMakesAnAppointmentOrder is stored in state 0.
        assertEquals(2, order.get("state").getAsInt());
        assertEquals("虹桥站", order.get("destAddress").getAsString());
        // The order is advanced only once the user's socket is bound, so the change can reach the
        // screen.
        waitOnline();
        backend.advanceOrder(id);
        waitFor(() -> a.findViewById(R.id.tv_trip_alarm).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutEmergencyContactTheReminderComesFirstThenTheCallGoesOn() {
        // Logs in without adding an emergency contact, which signIn would add.
        uid = login(phone());
        FragmentActivity a = callScreen(shanghai());
        carTypes(a).requireView().findViewById(R.id.tv_confirm).performClick();
        Intent reminder = nextStarted(a);
        assertEquals(EmptyEmergencyContactActivity.class.getName(), reminder.getComponent().getClassName());
        // The reminder opens before the order exists, so the bottom panel still shows the car
        // types.
        assertTrue(bottom(a) instanceof CallCarFragment);
        EmptyEmergencyContactActivity r = Robolectric.buildActivity(EmptyEmergencyContactActivity.class, reminder).setup().get();
        // No result is handed back to the call screen, so the call goes on from this click alone.
        r.findViewById(R.id.tv_still_call).performClick();
        assertTrue(r.isFinishing());
        waitFor(() -> bottom(a) instanceof TripWaitFragment);
        assertEquals(2, backend.order(bottom(a).requireArguments().getString("id")).get("state").getAsInt());
    }

    @Test
    public void cancellingWhileWaitingGoesBackToTheCarTypes() {
        signIn();
        FragmentActivity a = callScreen(shanghai());
        String id = confirm(a, carTypes(a));
        bottom(a).requireView().findViewById(R.id.tv_order_cancel).performClick();
        // The cancel dialog lives in the child manager of the bottom panel's parent fragment,
        // under the tag "cancel".
        FragmentManager fm = bottom(a).getParentFragment().getChildFragmentManager();
        DialogFragment dialog = dialog(fm, "cancel");
        assertEquals("平台正在为您匹配优质司机，您确认要取消吗?", text(dialog.requireView(), R.id.tv_msg));
        dialog.requireView().findViewById(R.id.tv_right).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        CancelOrder2Activity reason = Robolectric.buildActivity(CancelOrder2Activity.class, started).setup().get();
        reason.findViewById(R.id.rb1).performClick();
        reason.findViewById(R.id.tv_submit).performClick();
        waitFor(reason::isFinishing);
        // The reason screen's result must be delivered by hand before the panel returns to the car
        // types.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> bottom(a) instanceof CallCarFragment);
        // The cancelled order ends in state 20.
        assertEquals(20, backend.order(id).get("state").getAsInt());
        // Once back on the car types, a back press closes the call screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void callRefusedWithoutLoginOrCarType() {
        FragmentActivity out = callScreen(shanghai());
        carTypes(out).requireView().findViewById(R.id.tv_confirm).performClick();
        // A guest's confirm starts the login screen instead of calling.
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        signIn();
        FragmentActivity a = callScreen(shanghai());
        CallCarFragment call = carTypes(a);
        RecyclerView types = call.requireView().findViewById(R.id.rv_car_type);
        // Each of the three rows is tapped once, and the confirm is then refused, so these taps
        // leave no type selected.
        for (int k = 0; k < 3; k++) row(types, k).performClick();
        call.requireView().findViewById(R.id.tv_confirm).performClick();
        assertEquals("请选择车型", ShadowToast.getTextOfLatestToast());
        // Built without the start extras, so the form has no pickup and refuses to choose a
        // destination first.
        OrderServiceActivity form = Robolectric.buildActivity(OrderServiceActivity.class).setup().get();
        form.findViewById(R.id.tv_end_address).performClick();
        assertEquals("请先选择出发地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingTimeMakesAnAppointmentOrder() {
        // Sets local time to noon so the day wheel's rows are predictable.
        localTime(12, 0);
        signIn();
        FragmentActivity a = callScreen(shanghai());
        CallCarFragment call = carTypes(a);
        call.requireView().findViewById(R.id.tv_time).performClick();
        View dialog = dialog(call.getChildFragmentManager(), "time").requireView();
        // One row below the middle picks the next day; the time stays at 00:00.
        tapRowsBelow(dialog.findViewById(R.id.wv_day), 1);
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("明天 00:00", text(call.requireView(), R.id.tv_time));
        JsonObject order = backend.order(confirm(a, call));
        assertEquals(0, order.get("state").getAsInt());
        // LocalDate.now() uses the default zone moved by localTime, so it shares the app's idea of
        // tomorrow.
        assertEquals(java.time.LocalDate.now().plusDays(1) + " 00:00", order.get("ridingTime").getAsString());
    }

    @Test
    public void bookingFrom2340OffersTomorrowFirst() {
        // At 23:50 nothing bookable is left today. Confirming the wheel untouched gives tomorrow's
        // first slot, and no login is needed because only the body is filled.
        localTime(23, 50);
        CallCarFragment call = carTypes(callScreen(shanghai()));
        call.requireView().findViewById(R.id.tv_time).performClick();
        dialog(call.getChildFragmentManager(), "time").requireView().findViewById(R.id.tv_sure).performClick();
        assertEquals("明天 00:00", text(call.requireView(), R.id.tv_time));
        assertEquals(java.time.LocalDate.now().plusDays(1) + " 00:00", call.getOrderBody().getRidingTime());
    }

    @Test
    public void callingForSomeoneElseReturnsThePassengerAndRemembersIt() {
        Call4OtherActivity a = Robolectric.buildActivity(Call4OtherActivity.class, startExtras(Call4OtherActivity.class)).setup().get();
        EditText phone = a.findViewById(R.id.et_phone);
        a.findViewById(R.id.tv_confirm).performClick();
        // The checks run in order: empty phone, then bad format, then missing destination.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        phone.setText("1380000");
        a.findViewById(R.id.tv_confirm).performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        phone.setText("13912345678");
        ((EditText) a.findViewById(R.id.et_name)).setText("王女士");
        a.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请选择目的地", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_end_address).performClick();
        pick(a, SelectAddressActivity.class, new Intent().putExtra("name", "虹桥站").putExtra("cityId", "2").putExtra("latLng", new LatLng(31.19, 121.32)));
        a.findViewById(R.id.tv_confirm).performClick();
        ShadowActivity done = shadowOf(a);
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // The passenger returns in the data_call_body extra, the same key callScreen uses to open
        // the call screen.
        CallOrderBody body = (CallOrderBody) done.getResultIntent().getSerializableExtra("data_call_body");
        assertEquals("13912345678", body.getLinkphone());
        assertEquals("王女士", body.getLinkman());
        // The pickup comes from startExtras, not from this screen.
        assertEquals("人民广场", body.getDepAddress());
        assertEquals("虹桥站", body.getDestAddress());
        // A new instance lists the earlier passenger as "name (phone)", so the history survives
        // the first activity.
        Call4OtherActivity again = Robolectric.buildActivity(Call4OtherActivity.class, startExtras(Call4OtherActivity.class)).setup().get();
        RecyclerView history = again.findViewById(R.id.rv_history);
        assertEquals("王女士 (13912345678)", text(row(history, 0), R.id.tv_content));
        row(history, 0).performClick();
        // Tapping a history row refills the phone field.
        assertEquals("13912345678", text(again.findViewById(android.R.id.content), R.id.et_phone));
    }

    @Test
    public void taxiChosenByPlateIsTheOrdersDriver() {
        signIn();
        FragmentActivity a = callScreen(shanghai());
        CallCarFragment call = carTypes(a);
        call.requireView().findViewById(R.id.tv_driver).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        ChooseTaxiActivity taxi = Robolectric.buildActivity(ChooseTaxiActivity.class, started).setup().get();
        taxi.findViewById(R.id.tvSearch).performClick();
        // An empty search is refused with a toast.
        assertEquals("请输入要搜索的车牌号", ShadowToast.getTextOfLatestToast());
        ((EditText) taxi.findViewById(R.id.etContent)).setText("沪B23456");
        RecyclerView cars = taxi.findViewById(R.id.mRecyclerView);
        // The list fills from the typed plate alone, with no search tap, and waits for exactly one
        // match.
        waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getItemCount() == 1);
        row(cars, 0).performClick();
        // Forwards the taxi screen's result, which carries the chosen car, back to the call
        // screen.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(taxi).getResultIntent());
        assertEquals("沪B23456", text(call.requireView(), R.id.tv_driver));
        String id = confirm(a, call);
        backend.advanceOrder(id);
        // After one advance the backend assigns the driver of the chosen plate.
        assertEquals("D2", backend.order(id).get("driverId").getAsString());
    }

    @Test
    public void scannedDriverIsCalledFromTheHomeMap() {
        signIn();
        // Camera permission is granted first so the scan button opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = HomeTest.openHome();
        waitFor(() -> "武林广场(地铁站)".equals(text(home, R.id.tv_start_address)));
        home.findViewById(R.id.img_home_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityScanerCode.class.getName(), scan.intent.getComponent().getClassName());
        // FragmentActivity packs a fragment's request index into the upper 16 bits of the request
        // code. Masking with 0xffff keeps the code the requester passed.
        assertEquals(0x00de, scan.requestCode & 0xffff);
        try {
            // The scanned text comes from the scanner.text property. A blank text gives the
            // no-driver toast, and the finally block clears the property so later tests start
            // without it.
            System.setProperty("scanner.text", " ");
            Robolectric.buildActivity(ActivityScanerCode.class, scan.intent).setup();
            waitFor(() -> "未识别到司机二维码".equals(ShadowToast.getTextOfLatestToast()));
            System.setProperty("scanner.text", "D3");
            ActivityScanerCode scanner = Robolectric.buildActivity(ActivityScanerCode.class, scan.intent).setup().get();
            waitFor(scanner::isFinishing);
            // Forwards the second scanner's result code and data to the home screen.
            shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        } finally {
            System.clearProperty("scanner.text");
        }
        home.findViewById(R.id.tv_end_address).performClick();
        pick(home, SelectAddressActivity.class, new Intent().putExtra("name", "杭州东站").putExtra("cityId", "5").putExtra("latLng", new LatLng(30.2908, 120.2130)));
        String id = confirm(home, carTypes(home));
        backend.advanceOrder(id);
        // The scanned driver becomes the order's driver once it is taken.
        assertEquals("D3", backend.order(id).get("driverId").getAsString());
    }

    @Test
    public void specialLineFromPickupPointToHotDropOffForThreeRiders() {
        signIn();
        OrderServiceActivity form = Robolectric.buildActivity(OrderServiceActivity.class, startExtras(OrderServiceActivity.class)).setup().get();
        // Switches the form to the special line before the ends are chosen, so both ends open the
        // line pickers.
        form.findViewById(R.id.tv_line).performClick();
        form.findViewById(R.id.tv_start_address).performClick();
        Intent toStart = shadowOf(form).getNextStartedActivity();
        SelectStartAddressActivity start = Robolectric.buildActivity(SelectStartAddressActivity.class, toStart).setup().get();
        RecyclerView points = outerList(start);
        // Waits for at more than one item and then takes the row at position 1.
        waitFor(() -> points.getAdapter() != null && points.getAdapter().getItemCount() > 1);
        row(points, 1).performClick();
        shadowOf(form).receiveResult(toStart, Activity.RESULT_OK, shadowOf(start).getResultIntent());
        form.findViewById(R.id.tv_end_address).performClick();
        Intent toEnd = shadowOf(form).getNextStartedActivity();
        SelectEndAddressActivity end = Robolectric.buildActivity(SelectEndAddressActivity.class, toEnd).setup().get();
        end.findViewById(R.id.tv_city).performClick();
        // The city picker of the drop-off screen is shown under the tag "socd" and offers one
        // city.
        DialogFragment cities = dialog(end.getSupportFragmentManager(), "socd");
        RecyclerView cityList = cities.requireView().findViewById(R.id.rv_city);
        waitFor(() -> cityList.getAdapter() != null && cityList.getAdapter().getItemCount() == 1);
        row(cityList, 0).performClick();
        assertEquals("杭州市", text(end, R.id.tv_city));
        RecyclerView outer = outerList(end);
        waitFor(() -> {
            // The hot drop-offs are a nested list inside the outer list's first row, so that row
            // has to exist and its inner adapter has to fill.
            RecyclerView hot = row(outer, 0).findViewById(R.id.mRecyclerView);
            return hot != null && hot.getAdapter().getItemCount() > 0;
        });
        row(row(outer, 0).findViewById(R.id.mRecyclerView), 0).performClick();
        shadowOf(form).receiveResult(toEnd, Activity.RESULT_OK, shadowOf(end).getResultIntent());
        FragmentActivity a = Robolectric.buildActivity(OrderServiceMainActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        CallCarFragment call = carTypes(a);
        row(call.requireView().findViewById(R.id.rv_car_type), 0).performClick();
        call.requireView().findViewById(R.id.tv_people).performClick();
        View dialog = dialog(call.getChildFragmentManager(), "people").requireView();
        // Two rows below the middle give "3人", so the wheel starts at one rider.
        tapRowsBelow(dialog.findViewById(R.id.wheelView), 2);
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("3人", text(call.requireView(), R.id.tv_people));
        JsonObject order = backend.order(confirm(a, call));
        // The stored order has module 1, three riders, and both ends flagged as fixed points on
        // line L25.
        assertEquals(1, order.get("serviceModuleId").getAsInt());
        assertEquals("3", order.get("ridingNum").getAsString());
        assertEquals(1, order.get("isDepPoint").getAsInt());
        assertEquals(1, order.get("isDestPoint").getAsInt());
        assertEquals("L25", order.get("serviceLineId").getAsString()); // the Shanghai→Hangzhou line
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in a user with an emergency contact, so calls go out without the reminder. */
    private void signIn() {
        // A fresh phone gives each test its own user. The contact added here skips the reminder
        // screen.
        uid = login(phone());
        api("userEmergencyContact/add", "userId", uid, "contactName", "张三", "contactPhone", "13900000000");
    }

    /** Moves the default time zone so that the local time is now hour:minute. */
    private static void localTime(int hour, int minute) {
        // Minutes past midnight in UTC, 0 to 1439.
        long utc = System.currentTimeMillis() / 60_000 % 1440;
        // The shift from UTC to the wanted time, folded into [-720, 720) minutes. Java's % keeps
        // the sign, hence the added 1440. For example, UTC 15:30 gives 930; 720 - 930 = -210;
        // (-210 + 1440 + 720) % 1440 = 510; 510 - 720 = -210. The zone is then UTC-03:30, which
        // makes it 12:00 locally.
        long offset = ((hour * 60 + minute - utc) % 1440 + 1440 + 720) % 1440 - 720;
        // Seconds are not set, so local time is hour:minute plus the current seconds and keeps
        // running from there.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) offset * 60)));
    }

    private static String phone() {
        // 136 followed by eight digits from nanoTime, so repeated runs give fresh numbers.
        return String.format("136%08d", System.nanoTime() % 100_000_000L);
    }

    private void waitOnline() {
        // Allows up to three waits and rethrows the last failure.
        for (int k = 0; ; k++) {
            try {
                waitFor(() -> backend.online(uid));
                return;
            } catch (AssertionError e) {
                if (k == 2) throw e;
            }
        }
    }

    /** What the home panel hands to the order forms: the map pin at 人民广场, Shanghai. */
    private static Intent startExtras(Class<?> screen) {
        // The intent names the target screen, so getComponent is set. It carries the pickup the
        // home panel would pass.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("startName", "人民广场")
                .putExtra("startLatLng", new LatLng(31.23, 121.47)).putExtra("startCity", "上海市").putExtra("startCityId", "2")
                .putExtra("startCode", "310000").putExtra("nowCode", "310101");
    }

    private static CallOrderBody shanghai() {
        // A ready body with both ends set, so the call screen skips the address pickers.
        CallOrderBody b = new CallOrderBody("");
        b.setDepAddress("人民广场");
        b.setDepLat(31.23);
        b.setDepLon(121.47);
        b.setDepCityId("2");
        b.setDestAddress("虹桥站");
        b.setDestLat(31.19);
        b.setDestLon(121.32);
        b.setDestCityId("2");
        return b;
    }

    private static FragmentActivity callScreen(CallOrderBody body) {
        // Builds the screen without a component; only the data_call_body extra matters to it.
        return Robolectric.buildActivity(OrderServiceMainActivity.class, new Intent().putExtra("data_call_body", body)).setup().get();
    }

    /** The address screen opened last answers with the given result. */
    private static void pick(Activity from, Class<?> screen, Intent result) {
        // The picker is never run. The test checks which screen was asked for and answers in its
        // place.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, result);
    }

    private static Fragment bottom(FragmentActivity a) {
        // The call screen swaps its panel in the child fragment manager of the "main" fragment.
        // The tag "bottom" holds car types, the waiting panel and so on.
        return a.getSupportFragmentManager().findFragmentByTag("main").getChildFragmentManager().findFragmentByTag("bottom");
    }

    private static CallCarFragment carTypes(FragmentActivity a) {
        // Waits for both the panel and its car types from the backend, because confirm and the
        // price checks need loaded rows.
        waitFor(() -> bottom(a) instanceof CallCarFragment && ((CallCarFragment) bottom(a)).getCarTypes().size() > 0);
        return (CallCarFragment) bottom(a);
    }

    /** Confirms the call and returns the order id the waiting panel shows. */
    private static String confirm(FragmentActivity a, CallCarFragment call) {
        call.requireView().findViewById(R.id.tv_confirm).performClick();
        // The waiting panel receives the new order id in its arguments once the backend accepts
        // the call.
        waitFor(() -> bottom(a) instanceof TripWaitFragment);
        return bottom(a).requireArguments().getString("id");
    }

    private static DialogFragment dialog(FragmentManager fm, String tag) {
        // Showing a dialog commits asynchronously, so this waits for the fragment and its view to
        // exist.
        waitFor(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    private static RecyclerView outerList(Activity a) {
        return ((SwipeRefreshRecyclerLayout) a.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
    }

    /** Lays the list out and returns the row at an adapter position. */
    private static View row(RecyclerView rv, int position) {
        // Lays out 1000 px wide and up to 4000 px tall. findViewHolderForAdapterPosition returns
        // null for rows that are not laid out, and itemView would then fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on the wheel n rows below the middle one (rows are 2.4 times its 16sp text). */
    private static void tapRowsBelow(View wheel, int n) {
        // Row height is 2.4 times 16sp in pixels. At density 1 and font scale 1 that is 38.4 px,
        // so n = 2 taps 76.8 px below the centre.
        float y = wheel.getHeight() / 2f + n * 2.4f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, wheel.getResources().getDisplayMetrics());
        // A down and an up at the same point make a tap rather than a fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
