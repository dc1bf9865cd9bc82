/*
 * Exercises the screens under com.soltafen.user.ui.main, ui.login and ui.order. These cover the
 * home menu, the update dialog and account data on load, the call-car panel and its back arrow,
 * the guide's hand-off, address search with sub-places and history, and the
 * OrderServiceMainActivity call host. Most tests build the activity directly with Robolectric and
 * then steer it. They poll UI state with waitFor and feed back results with receiveResult. bottom
 * and carTypesShown read the panel nested inside the "main" fragment, which the home and the call
 * host share.
 */
package com.velrero.user.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.amap.api.maps.model.LatLng;
import com.soltafen.user.fragments.MainFragment;
import com.soltafen.user.models.CallOrderBody;
import com.soltafen.user.ui.CallCarFragment;
import com.soltafen.user.ui.MainActivity;
import com.soltafen.user.ui.TripWaitFragment;
import com.soltafen.user.ui.login.GuideActivity;
import com.soltafen.user.ui.main.TipsActivity;
import com.soltafen.user.ui.order.OrderServiceMainActivity;
import com.soltafen.user.ui.order.SelectAddressActivity;
import com.tencent.mmkv.MMKV;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the other version: their home with its menu and update check, guide, address search and call host. */
public class OtherVersionScreensTest extends HomeTest {

    private static com.soltafen.user.ui.main.MainActivity otherHome() {
        // Permissions come first, as in launch, but the home is built directly rather than through
        // the launcher.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(com.soltafen.user.ui.main.MainActivity.class).setup().get();
    }

    private static Fragment bottom(FragmentActivity a) {
        // The panel is a child of the "main" fragment. If "main" is not yet added, this throws
        // instead of returning null.
        return a.getSupportFragmentManager().findFragmentByTag("main").getChildFragmentManager().findFragmentByTag("bottom");
    }

    private static boolean carTypesShown(FragmentActivity a) {
        // instanceof is false for a null panel, so this is simply false until a CallCarFragment
        // exists with at least one car type.
        return bottom(a) instanceof CallCarFragment && ((CallCarFragment) bottom(a)).getCarTypes().size() > 0;
    }

    @Test
    public void aMenuEntryOpensTheTipsPageWithItsTitle() {
        com.soltafen.user.ui.main.MainActivity home = otherHome();
        home.findViewById(R.id.tv_home_menu3).performClick();
        Intent tips = nextStarted(home);
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        TipsActivity page = Robolectric.buildActivity(TipsActivity.class, tips).setup().get();
        assertEquals("安全保障", text(page, R.id.tv_title));
    }

    @Test
    public void theOtherHomeLoadsUserBannerAndVersionAndCalls() {
        // A fresh login makes the account data below belong to this user.
        String uid = login("13800000401");
        // WeChat bound meanwhile on another phone
        api("user/updateBindOpenId", "userId", uid, "openId", "wx-401", "unionId", "u-401");
        api("userEmergencyContact/add", "userId", uid, "contactName", "张三", "contactPhone", "13900000000");
        // Raises the served version so the home finds an update at start. The finally block
        // restores 2001 and "1.0.0" even if the wait fails, so later tests do not see an update
        // dialog.
        backend.appVersion.addProperty("code", 2002);
        backend.appVersion.addProperty("version", "1.0.1");
        com.soltafen.user.ui.main.MainActivity home;
        try {
            home = otherHome();
            // Waiting inside the try makes the dialog appear before the version is restored.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            backend.appVersion.addProperty("code", 2001);
            backend.appVersion.addProperty("version", "1.0.0");
        }
        // The title carries the served version name, here "1.0.1".
        assertEquals("发现新版本 1.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The openId bound on the server above must end up in the local MMKV store.
        waitFor(() -> "wx-401".equals(MMKV.defaultMMKV().decodeString("wx_openId")));
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("banner") != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_bottom).getVisibility());
        // The start address fills in on its own once the location arrives.
        waitFor(() -> "武林广场(地铁站)".equals(text(home, R.id.tv_start_address)));
        home.findViewById(R.id.tv_end_address).performClick();
        // Delivers the result the address picker would return, using the same extras
        // SelectAddressTest reads back: name, cityId and a LatLng.
        shadowOf(home).receiveResult(nextStarted(home), Activity.RESULT_OK, new Intent().putExtra("name", "杭州东站")
                .putExtra("cityId", "5").putExtra("latLng", new LatLng(30.2908, 120.2130)));
        waitFor(() -> carTypesShown(home));
        // The home's bottom bar stays hidden while the car-type panel is up.
        assertEquals(View.GONE, home.findViewById(R.id.ll_home_bottom).getVisibility());
        bottom(home).requireView().findViewById(R.id.tv_confirm).performClick();
        // Confirming swaps the panel for TripWaitFragment. Its "id" argument is the new order,
        // which the server must hold under this user.
        waitFor(() -> bottom(home) instanceof TripWaitFragment);
        assertEquals(View.GONE, home.findViewById(R.id.ll_home_bottom).getVisibility());
        assertEquals(uid, backend.order(bottom(home).requireArguments().getString("id")).get("userId").getAsString());
    }

    @Test
    public void theBackArrowOnTheOtherHomesCallPanelReturnsToTheAddresses() {
        com.soltafen.user.ui.main.MainActivity home = otherHome();
        waitFor(() -> "武林广场(地铁站)".equals(text(home, R.id.tv_start_address)));
        home.findViewById(R.id.tv_end_address).performClick();
        shadowOf(home).receiveResult(nextStarted(home), Activity.RESULT_OK, new Intent().putExtra("name", "杭州东站")
                .putExtra("cityId", "5").putExtra("latLng", new LatLng(30.2908, 120.2130)));
        waitFor(() -> carTypesShown(home));
        // Uses the back arrow inside "main", not the system back.
        home.getSupportFragmentManager().findFragmentByTag("main").requireView().findViewById(R.id.img_back).performClick();
        // The click must leave back mode at once.
        assertFalse(((MainFragment) home.getSupportFragmentManager().findFragmentByTag("main")).isBackMode());
        waitFor(() -> !(bottom(home) instanceof CallCarFragment));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_bottom).getVisibility());
        // Here the arrow only clears the panel and the bottom bar returns. In the call host below,
        // the same arrow finishes the activity.
        assertFalse(home.isFinishing());
    }

    @Test
    public void theGuideLeadsToTheHome() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.mViewPager)).setCurrentItem(2, false);
        // A one-slot array lets the lambda hand the found view out. Unlike visibleEnter, this loop
        // keeps the last visible match rather than the first.
        View[] enter = new View[1];
        waitFor(() -> {
            for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
                View v = f.getView() == null ? null : f.getView().findViewById(R.id.tv_enter);
                if (v != null && v.getVisibility() == View.VISIBLE) enter[0] = v;
            }
            return enter[0] != null;
        });
        enter[0].performClick();
        // This guide hands off to com.soltafen.user.ui.MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void searchingOffersSubPlacesAndKeepsTheChoiceInHistory() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class)
                .putExtra("type", 1).putExtra("endCity", "杭州市").putExtra("endCityId", "5");
        SelectAddressActivity a = Robolectric.buildActivity(SelectAddressActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.et_content)).setText("东站");
        RecyclerView rows = ((SwipeRefreshRecyclerLayout) a.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
        // Polls until the first row has rendered its sub-place strip with exactly two entries.
        waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.ll_sub) != null
                && ((ViewGroup) rows.getChildAt(0).findViewById(R.id.ll_sub)).getChildCount() == 2);
        assertEquals("杭州东站", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Index 1 is the second sub-place.
        TextView west = (TextView) ((ViewGroup) rows.getChildAt(0).findViewById(R.id.ll_sub)).getChildAt(1);
        assertEquals("西广场", west.getText().toString());
        west.performClick();
        assertTrue(a.isFinishing());
        // The returned name joins place and sub-place: "杭州东站" + "西广场" gives "杭州东站西广场".
        assertEquals("杭州东站西广场", shadowOf(a).getResultIntent().getStringExtra("name"));
        // Reopening with the same intent shows history instead of search results. The test expects
        // the chosen place at child index 1.
        SelectAddressActivity again = Robolectric.buildActivity(SelectAddressActivity.class, i).setup().get();
        RecyclerView history = ((SwipeRefreshRecyclerLayout) again.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
        waitFor(() -> history.getChildCount() > 1 && history.getChildAt(1).findViewById(R.id.tv_name) != null);
        assertEquals("杭州东站", ((TextView) history.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        history.getChildAt(1).performClick();
        // The cityId comes back as the "5" passed in as endCityId.
        assertEquals("5", shadowOf(again).getResultIntent().getStringExtra("cityId"));
    }

    @Test
    public void theCallHostShowsTheCarTypesForTheRoute() {
        // Both ends lie in city "2". The route is fixed so that exactly three car types are
        // expected.
        CallOrderBody body = new CallOrderBody("");
        body.setDepAddress("人民广场");
        body.setDepLat(31.23);
        body.setDepLon(121.47);
        body.setDepCityId("2");
        body.setDestAddress("虹桥站");
        body.setDestLat(31.19);
        body.setDestLon(121.32);
        body.setDestCityId("2");
        OrderServiceMainActivity a = Robolectric.buildActivity(OrderServiceMainActivity.class,
                new Intent().putExtra("data_call_body", body)).setup().get();
        waitFor(() -> carTypesShown(a));
        // Exactly three car types are expected for this fixed route.
        assertEquals(3, ((CallCarFragment) bottom(a)).getCarTypes().size());
        assertEquals(View.GONE, a.findViewById(R.id.ll_home_bottom).getVisibility());
        // In the call host, the back arrow finishes the activity rather than returning to an
        // address view.
        a.getSupportFragmentManager().findFragmentByTag("main").requireView().findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
    }
}
