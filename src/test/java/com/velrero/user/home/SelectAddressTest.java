/*
 * Checks destination choice through SelectAddressActivity, opened as a picker for one end city.
 * open builds it with that city. rows flattens the visible result names into one "name;" string,
 * and choose clicks a row by its exact name. Tests cover the returned result, history kept
 * separately per cityId, and the home and company shortcuts for guests and signed-in users.
 * Picking a row finishes the activity with its result.
 */
package com.velrero.user.home;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.amap.api.maps.model.LatLng;
import com.soltafen.user.ui.SelectAddressActivity;
import com.soltafen.user.ui.user.LoginActivity;
import com.soltafen.user.ui.user.SetUsualAddressActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: choosing a destination by search, with a history per city and the home/company shortcuts. */
public class SelectAddressTest extends HomeTest {

    /**
     * type 1 and the endCity/endCityId extras select the city that both search and history are
     * tied to.
     */
    private static SelectAddressActivity open(String city, String cityId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class)
                .putExtra("type", 1).putExtra("endCity", city).putExtra("endCityId", cityId);
        return Robolectric.buildActivity(SelectAddressActivity.class, i).setup().get();
    }

    private static RecyclerView list(SelectAddressActivity a) {
        return ((SwipeRefreshRecyclerLayout) a.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
    }

    /** Names in the result rows (headers and footer left out). */
    private static String rows(SelectAddressActivity a) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < list(a).getChildCount(); k++) {
            TextView name = list(a).getChildAt(k).findViewById(R.id.tv_name);
            if (name != null) b.append(name.getText()).append(';');
        }
        return b.toString();
    }

    /**
     * contentEquals compares against the CharSequence directly. The first exact match is clicked,
     * and an AssertionError is raised if there is none.
     */
    private static void choose(SelectAddressActivity a, String name) {
        RecyclerView rv = list(a);
        for (int k = 0; k < rv.getChildCount(); k++) {
            TextView t = rv.getChildAt(k).findViewById(R.id.tv_name);
            if (t != null && name.contentEquals(t.getText())) {
                rv.getChildAt(k).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void searchingReturnsThePlaceToTheCaller() {
        SelectAddressActivity a = open("杭州市", "5");
        ((EditText) a.findViewById(R.id.et_content)).setText("东站");
        // The trailing ';' requires a whole name. "杭州东站西广场;" does not contain "杭州东站;", so only the
        // plain station matches.
        waitFor(() -> rows(a).contains("杭州东站;"));
        choose(a, "杭州东站");
        assertTrue(a.isFinishing());
        Intent back = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("杭州东站", back.getStringExtra("name"));
        assertEquals("5", back.getStringExtra("cityId"));
        // The coordinate is checked to within 1e-6 of 30.29085.
        assertEquals(30.29085, ((LatLng) back.getParcelableExtra("latLng")).latitude, 1e-6);
    }

    @Test
    public void historyIsKeptPerCity() {
        SelectAddressActivity a = open("杭州市", "5");
        ((EditText) a.findViewById(R.id.et_content)).setText("东站");
        waitFor(() -> rows(a).contains("杭州东站;"));
        choose(a, "杭州东站");
        SelectAddressActivity again = open("杭州市", "5");
        // equals, not contains: history for city 5 must hold exactly the one chosen place.
        waitFor(() -> rows(again).equals("杭州东站;"));
        SelectAddressActivity elsewhere = open("北京市", "1");
        // There is no positive condition to wait for, so the looper is drained once. An empty
        // result is then final rather than simply early.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // City "1" has no history, so no named rows show.
        assertEquals("", rows(elsewhere));
    }

    @Test
    public void homeShortcutAsksAGuestToSignIn() {
        SelectAddressActivity a = open("杭州市", "5");
        // The shortcut rows are inside the list, so they are looked up there and only after it has
        // rendered.
        waitFor(() -> list(a).findViewById(R.id.rl_home) != null);
        list(a).findViewById(R.id.rl_home).performClick();
        // With no one signed in, the home shortcut goes to LoginActivity instead of returning a
        // place.
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void companyShortcutSavesTheCompanyInTheScreensCity() {
        // Builds "137" plus eight zero-padded digits from nanoTime. A remainder of 1234 gives
        // "13700001234". This gives a user with no saved addresses in most runs.
        login(String.format("137%08d", System.nanoTime() % 100_000_000L));
        SelectAddressActivity a = open("杭州市", "5");
        waitFor(() -> list(a).findViewById(R.id.rl_company) != null);
        list(a).findViewById(R.id.rl_company).performClick();
        Intent started = nextStarted(a);
        SetUsualAddressActivity set = Robolectric.buildActivity(SetUsualAddressActivity.class, started).setup().get();
        ((EditText) set.findViewById(R.id.et_content)).setText("东站");
        RecyclerView found = ((SwipeRefreshRecyclerLayout) set.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
        // The adapter must hold more than one item before a click is attempted.
        waitFor(() -> found.getAdapter().getItemCount() > 1);
        found.measure(0, 0);
        // Measuring and laying out gives the list a size, so it creates child views. Without this,
        // getChildAt(0) would be null.
        found.layout(0, 0, 1080, 4000);
        found.getChildAt(0).performClick();
        waitFor(set::isFinishing);
        // Passes the setter's result back into the picker as its activity result, completing the
        // hand-off.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        SelectAddressActivity again = open("杭州市", "5");
        // startsWith allows extra text after the place name in the saved company address.
        waitFor(() -> ((TextView) list(again).findViewById(R.id.tv_company_address)).getText().toString().startsWith("杭州东站"));
        // Home was never set, so its placeholder text stays.
        assertEquals("设置家的地址", ((TextView) list(again).findViewById(R.id.tv_home_address)).getText().toString());
        list(again).findViewById(R.id.rl_company).performClick();
        // With a company saved, the shortcut returns it directly, under the screen's city id "5".
        assertEquals("5", shadowOf(again).getResultIntent().getStringExtra("cityId"));
    }
}
