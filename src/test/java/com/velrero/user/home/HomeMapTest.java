/*
 * Checks the home map in MainActivity against the test backend and the test location source. It
 * covers locating the user, naming the city and pickup, showing nearby cars, moving the pickup by
 * drag, city choice or search, the advert, the message badge and resuming unfinished orders. The
 * home screen comes from HomeTest's openHome or launch. Each test waits with waitFor for the
 * address text, markers or dialogs that the location and network callbacks fill in later. Dialogs
 * and the bottom panel live in the child manager of the fragment tagged "main". The last tests
 * call through the map and advance the order on the backend, then follow the app into the order
 * screen.
 */
package com.velrero.user.home;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.activity.WebViewActivity;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.soltafen.user.dialog.ServiceOrderDialog;
import com.soltafen.user.application.CApplication;
import com.soltafen.user.ui.MainActivity;
import com.soltafen.user.ui.OrderDetailActivity;
import com.soltafen.user.ui.SelectAddressActivity;
import com.soltafen.user.ui.TripWaitFragment;
import com.velrero.user.R;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3 (and 31): the home map locates me, names the city and pickup, shows cars, the badge and unfinished orders. */
public class HomeMapTest extends HomeTest {

    @Test
    public void locatesMeWithCityPickupAndNearbyCars() {
        MainActivity main = openHome();
        // The pickup name is set only after the first fix and its place lookup, so every test
        // waits for it first.
        waitFor(() -> "武林广场(地铁站)".equals(text(main, R.id.tv_start_address)));
        assertEquals("杭州市", text(main, R.id.tv_title));
        MapView map = main.findViewById(R.id.mMapView);
        // the pin and at least three cars
        waitFor(() -> map.getMap().getMapScreenMarkers().size() >= 4);
        // the pickup's city code and area code go on to the order form
        main.findViewById(R.id.text_home_order).performClick();
        android.content.Intent form = nextStarted(main);
        // The city code and area code of the located pickup are passed on to the order form.
        assertEquals("0571", form.getStringExtra("startCode"));
        assertEquals("330105", form.getStringExtra("nowCode"));
    }

    @Test
    public void aFailedFixLeavesTheNextFixToPlaceThePickup() {
        MainActivity main = openHome();
        waitFor(() -> "武林广场(地铁站)".equals(text(main, R.id.tv_start_address)));
        // located again at 杭州东站, after the location service fails once
        System.setProperty("amap.location", "30.29085,120.21307");
        try {
            main.findViewById(R.id.tv_my_location).performClick();
            AMapLocation failed = new AMapLocation("lbs");
            // The failed fix is fed straight to the application's location listener. The pickup
            // only moves once the next good fix arrives.
            failed.setErrorCode(4);
            ((CApplication) main.getApplication()).onLocationChanged(failed);
            waitFor(() -> "杭州东站".equals(text(main, R.id.tv_start_address)));
        } finally {
            System.clearProperty("amap.location");
        }
        // The city title stays correct through the failure.
        assertEquals("杭州市", text(main, R.id.tv_title));
    }

    @Test
    public void draggingTheMapMovesThePickup() {
        MainActivity main = openHome();
        waitFor(() -> "武林广场(地铁站)".equals(text(main, R.id.tv_start_address)));
        // about 260 m to the north at the home zoom
        View map = main.findViewById(R.id.mMapView);
        long t = SystemClock.uptimeMillis();
        // The down event is at y 200. The moves run from 300 to 700 in steps of 100, and the up is
        // at 710, so the content is dragged 510 px downward.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int y = 300; y <= 710; y += 100) map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 710, 0));
        waitFor(() -> "杭州大厦购物城".equals(text(main, R.id.tv_start_address)));
    }

    @Test
    public void pickingACityMovesTheMapThere() {
        MainActivity main = openHome();
        waitFor(() -> "杭州市".equals(text(main, R.id.tv_title)));
        main.findViewById(R.id.tv_title).performClick();
        RecyclerView cities = dialogView(main, "scd").findViewById(R.id.rv_city);
        // Waits for all five cities to load and for at least one to be laid out before searching
        // the children.
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getItemCount() == 5 && cities.getChildCount() > 0);
        for (int i = 0; i < cities.getChildCount(); i++) {
            // Finds the city by its text rather than its position.
            if ("北京市".equals(((TextView) cities.getChildAt(i)).getText().toString())) cities.getChildAt(i).performClick();
        }
        waitFor(() -> "北京饭店".equals(text(main, R.id.tv_start_address)));
        assertEquals("北京市", text(main, R.id.tv_title));
    }

    @Test
    public void theAdvertGreetsAndOpensItsPage() {
        MainActivity main = openHome();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("banner") != null
                && main.getSupportFragmentManager().findFragmentByTag("banner").getView() != null);
        RecyclerView pages = main.getSupportFragmentManager().findFragmentByTag("banner").getView().findViewById(R.id.rv_banner);
        waitFor(() -> pages.getChildCount() == 1);
        assertEquals("新用户出行优惠", ((TextView) pages.getChildAt(0).findViewById(R.id.tv_banner_title)).getText().toString());
        pages.getChildAt(0).performClick();
        android.content.Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is built from the backend's own HTTP port.
        assertEquals("http://127.0.0.1:" + backend.httpPort() + "/h5/notice/N1", page.getStringExtra("url"));
    }

    @Test
    public void aChosenStartPlaceMovesThePin() {
        MainActivity main = openHome();
        waitFor(() -> "武林广场(地铁站)".equals(text(main, R.id.tv_start_address)));
        main.findViewById(R.id.tv_start_address).performClick();
        android.content.Intent ask = nextStarted(main);
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class, ask).setup().get();
        ((EditText) select.findViewById(R.id.et_content)).setText("东站");
        RecyclerView rows = ((SwipeRefreshRecyclerLayout) select.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
        waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.tv_name) != null);
        rows.getChildAt(0).performClick();
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitFor(() -> "杭州东站".equals(text(main, R.id.tv_start_address)));
        // cars of its city are shown around it
        MapView map = main.findViewById(R.id.mMapView);
        // Counts markers within 0.02 degrees of longitude of the new pickup. Four means the pin
        // plus at least three cars of that city.
        waitFor(() -> map.getMap().getMapScreenMarkers().stream().filter(m -> Math.abs(m.getPosition().longitude - 120.2131) < 0.02).count() >= 4);
        // the destination is asked for in the start's city
        main.findViewById(R.id.tv_end_address).performClick();
        android.content.Intent dest = nextStarted(main);
        // The destination picker is opened with type 1 and the start's city name and id.
        assertEquals(1, dest.getIntExtra("type", 0));
        assertEquals("杭州市", dest.getStringExtra("endCity"));
        assertEquals("5", dest.getStringExtra("endCityId"));
    }

    @Test
    public void unreadMessagesShowTheBadge() {
        MainActivity guest = openHome();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // As a guest the badge may be gone or invisible, only not visible.
        assertNotEquals(View.VISIBLE, guest.findViewById(R.id.tv_msg_state).getVisibility());
        login("13800000301");
        // The screen is relaunched after login because the guest screen does not pick up the new
        // user.
        FragmentActivity main = launch();
        waitFor(() -> main.findViewById(R.id.tv_msg_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anUnfinishedOrderIsOfferedToResume() throws Exception {
        openHome();
        String uid = login("13800000302");
        // Places the order over HTTP, so it is waiting before the home screen opens.
        String orderNo = call(uid);
        FragmentActivity main = launch();
        // On launch, the "sod" dialog lists the user's unfinished orders.
        RecyclerView orders = dialogView(main, "sod").findViewById(R.id.mRecyclerView);
        waitFor(() -> orders.getChildCount() == 1);
        assertEquals(View.VISIBLE, orders.getChildAt(0).findViewById(R.id.iv_check).getVisibility());
        orders.getChildAt(0).performClick();
        android.content.Intent open = nextStarted(main);
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(orderNo, ((com.soltafen.user.models.Order) open.getSerializableExtra("data")).getOrderNo());
        // opened with no order to preselect, the sheet lists the order all the same
        ServiceOrderDialog sheet = new ServiceOrderDialog();
        sheet.showNow(main.getSupportFragmentManager(), "sheet");
        RecyclerView all = sheet.requireView().findViewById(R.id.mRecyclerView);
        waitFor(() -> all.getChildCount() == 1);
        assertEquals(View.VISIBLE, sheet.requireView().findViewById(R.id.ll_top_view).getVisibility());
    }

    @Test
    public void aDriverTakingTheOrderClearsTheRouteToThePickup() {
        MainActivity main = openHome();
        String id = callFromHome(main, login("13800000303"));
        MapView map = main.findViewById(R.id.mMapView);
        backend.advanceOrder(id);
        // only the pickup stays on the map, and the camera goes there
        waitFor(() -> map.getMap().getMapScreenMarkers().size() == 1);
        List<Marker> left = map.getMap().getMapScreenMarkers();
        // The one marker left sits at the order's pickup latitude, and the camera is centred on
        // it.
        assertEquals(backend.order(id).get("depLat").getAsDouble(), left.get(0).getPosition().latitude, 1e-6);
        assertEquals(left.get(0).getPosition().latitude, map.getMap().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void theTripCalledFromHomeGoesOnInTheOrderScreenToPaying() {
        MainActivity main = openHome();
        String id = callFromHome(main, login("13800000304"));
        backend.advanceOrder(id);
        // After the first advance the home screen opens the order screen, with the order in state
        // 3.
        android.content.Intent follow = nextStarted(main);
        assertEquals(OrderDetailActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals(3, (int) ((com.soltafen.user.models.Order) follow.getSerializableExtra("data")).getState());
        // Five more advances, states 4 to 8, bring the trip to its end. The order screen started
        // next shows the finished-trip fragment.
        for (int k = 4; k <= 8; k++) backend.advanceOrder(id);
        OrderDetailActivity end = Robolectric.buildActivity(OrderDetailActivity.class, nextStarted(main)).setup().get();
        assertTrue(end.getSupportFragmentManager().findFragmentByTag("order") instanceof com.soltafen.user.ui.TripFinishedFragment);
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("main");
        // Meanwhile the home panel goes back to setting addresses.
        assertTrue(home.getChildFragmentManager().findFragmentByTag("bottom") instanceof com.soltafen.user.ui.SetAddressFragment);
    }

    /** Calls an express car from the home map to 杭州东站 for a user with an emergency contact; returns the order id once the socket is bound. */
    private String callFromHome(MainActivity main, String uid) {
        // An emergency contact skips the reminder screen so the confirm goes straight through.
        api("userEmergencyContact/add", "userId", uid, "contactName", "张三", "contactPhone", "13900000000");
        waitFor(() -> "武林广场(地铁站)".equals(text(main, R.id.tv_start_address)));
        main.findViewById(R.id.tv_end_address).performClick();
        android.content.Intent ask = nextStarted(main);
        // Answers the destination picker directly, without running it.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new android.content.Intent().putExtra("name", "杭州东站")
                .putExtra("cityId", "5").putExtra("latLng", new LatLng(30.2908, 120.2130)));
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("main");
        waitFor(() -> home.getChildFragmentManager().findFragmentByTag("bottom") instanceof com.soltafen.user.ui.CallCarFragment
                && ((com.soltafen.user.ui.CallCarFragment) home.getChildFragmentManager().findFragmentByTag("bottom")).getCarTypes().size() > 0);
        home.getChildFragmentManager().findFragmentByTag("bottom").requireView().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> home.getChildFragmentManager().findFragmentByTag("bottom") instanceof TripWaitFragment);
        String id = home.getChildFragmentManager().findFragmentByTag("bottom").requireArguments().getString("id");
        // The waiting map shows at least two markers before the socket check.
        assertTrue(((MapView) main.findViewById(R.id.mMapView)).getMap().getMapScreenMarkers().size() >= 2);
        // the socket binds the user at its first heartbeat, after about 10 idle seconds
        for (int k = 0; !backend.online(uid); k++) {
            try {
                waitFor(() -> backend.online(uid));
            } catch (AssertionError e) {
                if (k == 2) throw e;
            }
        }
        return id;
    }

    /** The view of the dialog shown by the home map under this tag. */
    private static View dialogView(FragmentActivity a, String tag) {
        Fragment home = a.getSupportFragmentManager().findFragmentByTag("main");
        // The home map's dialogs are in the "main" fragment's child manager, and their views
        // appear only after the commit runs.
        waitFor(() -> home.getChildFragmentManager().findFragmentByTag(tag) != null
                && home.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return home.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** An express-car order for the user, as the call screen sends it; returns its order number. */
    private String call(String uid) throws Exception {
        // A JSON body with the user's pickup, destination and module ids, written out by hand.
        String body = "{\"userId\":\"" + uid + "\",\"depAddress\":\"武林广场\",\"depLat\":30.2744,\"depLon\":120.1641,"
                + "\"destAddress\":\"杭州东站\",\"destLat\":30.2908,\"destLon\":120.2130,\"moduleIds\":[\"2,1\"]}";
        // Posts straight to the backend's HTTP port, bypassing the app's client.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.httpPort() + "/order/userOrder/comfirmCall").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, which fails the test through the throws
        // clause.
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The order number is read from data.orderNo of the reply.
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("orderNo").getAsString();
    }
}
