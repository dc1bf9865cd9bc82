/*
 * Checks the shared rules of the cn.kt.baselib helpers that every screen uses. It covers money and
 * number text, phone checks, date parsing, password hashing, the paged list's empty view and
 * load-more footer, and how a loading dialog's cancel flag decides whether its screen closes.
 * Plain calls cover the pure functions. The list and dialog checks build real activities under
 * Robolectric, lay them out and drain the main looper so that posted work runs before each
 * assertion.
 */
package com.velrero.user.base;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.activity.BaseActivity;
import cn.kt.baselib.adapter.HFRecyclerAdapter;
import cn.kt.baselib.adapter.util.ViewHolder;
import cn.kt.baselib.fragment.RecyclerFragment;
import cn.kt.baselib.utils.CommonUtilsKt;
import cn.kt.baselib.utils.DateUtils;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.velrero.user.AppTest;
import com.velrero.user.R;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the base library cn.kt.baselib that every screen relies on. */
public class BaseRulesTest extends AppTest {

    @Test
    public void moneyHasTwoDecimalsHalfUpAndNumbersDropTrailingZeros() {
        // formatMoney always keeps two decimals and rounds half up, so 0.125 becomes "0.13" rather
        // than "0.12". A null amount reads "0.00" instead of failing.
        assertEquals("0.13", kotlinDefault("formatMoney", 0.125));
        assertEquals("12.00", kotlinDefault("formatMoney", 12.0));
        assertEquals("0.00", kotlinDefault("formatMoney", null));
        // formatNumber rounds the same way but drops trailing zeros, so 12.50 becomes "12.5" and
        // 12.0 becomes "12".
        assertEquals("12.5", kotlinDefault("formatNumber", 12.50));
        assertEquals("12", kotlinDefault("formatNumber", 12.0));
        assertEquals("0.13", kotlinDefault("formatNumber", 0.125));
        assertEquals("0", kotlinDefault("formatNumber", null));
    }

    /** The function as Kotlin callers use it, with its default pattern. */
    private static String kotlinDefault(String name, Double value) {
        try {
            // Kotlin compiles a function with default arguments into a static name$default method.
            // That method takes the normal arguments plus an int bitmask of omitted parameters and
            // an unused Object marker. The mask flags the pattern as omitted, so the null passed
            // for it is replaced by the default. getMethod throws NoSuchMethodException if no such
            // method exists.
            return (String) CommonUtilsKt.class.getMethod(name + "$default", Double.class, String.class, int.class, Object.class)
                    .invoke(null, value, null, 1, null);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or failing reflective call into a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPhoneIsElevenDigitsFrom13To19() {
        assertTrue(CommonUtilsKt.isPhone("13800000000"));
        assertTrue(CommonUtilsKt.isPhone("19912345678"));
        // The cases are null, empty, a second digit of 2 or 0, ten digits, twelve digits, a letter
        // and a +86 prefix. All of them return false; none throws.
        for (String no : new String[]{null, "", "12345678901", "10012345678", "1380000000", "138000000000", "1380000000a", "+8613800000000"}) {
            assertFalse(no, CommonUtilsKt.isPhone(no));
        }
    }

    @Test
    public void datesUseTheServerPatternAndUnreadableTextIsZero() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds as well, so the expected value matches a parse that has
        // only second precision.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 8, 9, 10);
        // Parsing and formatting both use the default time zone, so this round trip holds whatever
        // zone the machine has.
        assertEquals(c.getTimeInMillis(), DateUtils.INSTANCE.parseDate("2024-03-05 08:09:10", DateUtils.DEFAULT_PATTERN));
        assertEquals("2024-03-05 08:09:10", DateUtils.INSTANCE.formatDate(c.getTimeInMillis(), DateUtils.DEFAULT_PATTERN));
        // Text in another layout, or empty or null text, yields 0L rather than an exception.
        assertEquals(0L, DateUtils.INSTANCE.parseDate("2024/03/05", DateUtils.DEFAULT_PATTERN));
        assertEquals(0L, DateUtils.INSTANCE.parseDate("", DateUtils.DEFAULT_PATTERN));
        assertEquals(0L, DateUtils.INSTANCE.parseDate(null, DateUtils.DEFAULT_PATTERN));
    }

    @Test
    public void passwordsAreSentAsLowerCaseMd5() {
        // The digest is 32 lowercase hex characters.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtilsKt.encrypt("123456"));
        // A null password is still hashed to a fixed digest rather than rejected.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtilsKt.encrypt(null));
    }

    @Test
    public void listShowsTheEmptyViewAndAsksForOneMorePageAtTheEnd() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Page page = new Page();
        // Page sets its empty view only in onFirstVisibleToUser, so the hint is raised before the
        // fragment is added.
        page.setUserVisibleHint(true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        View empty = page.requireView().findViewById(R.id.base_empty_view);
        // A change notice with no rows is what shows the empty view.
        page.adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("无数据", ((TextView) page.requireView().findViewById(R.id.base_empty_text)).getText().toString());
        for (int k = 0; k < 30; k++) page.rows.add("row " + k);
        // Inserting 30 rows hides the empty view again.
        page.adapter.notifyItemRangeInserted(0, 30);
        assertEquals(View.GONE, empty.getVisibility());

        SwipeRefreshRecyclerLayout layout = page.getRecyclerLayout();
        RecyclerView rv = layout.getMRecyclerView();
        View root = page.requireView();
        // Drains pending posts, then lays the root out at 1000 by 600 so the list has a real
        // viewport to scroll.
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 600);
        rv.scrollBy(0, 100_000);
        // The second scroll lands at the end while the footer is still loading, and loads stays at
        // 1. A load already in progress is not requested again.
        rv.scrollBy(0, 100_000);
        assertEquals(1, page.loads);
        // Adapter position 30 is one past the 30 rows, which is the footer the adapter appends.
        TextView footer = (TextView) ((ViewGroup) rv.findViewHolderForAdapterPosition(30).itemView).getChildAt(0);
        assertEquals("加载中...", footer.getText().toString());
        // the page came back: the footer goes, and the end asks again
        page.onRequestFinish();
        assertEquals(View.GONE, footer.getVisibility());
        // Scrolling back 300 px and down again crosses the end anew, and that is what asks for
        // page two.
        rv.scrollBy(0, -300);
        rv.scrollBy(0, 100_000);
        assertEquals(2, page.loads);
        // a list that only refreshes never asks for more
        page.onRequestFinish();
        // In Top mode the list only refreshes, so reaching the end leaves loads at 2.
        layout.setMode(SwipeRefreshRecyclerLayout.Mode.Top);
        rv.scrollBy(0, -300);
        rv.scrollBy(0, 100_000);
        assertEquals(2, page.loads);
    }

    @Test
    public void cancellingALoadingDialogClosesTheScreenOnlyWhenItMayBeCancelled() {
        Screen a = Robolectric.buildActivity(Screen.class).setup().get();
        // The later call's flag wins. Here it is true, so cancelling finishes the screen.
        a.showDialog("加载中...", false);
        a.showDialog("加载中...", true);
        // Dialog.cancel() runs the cancel listener whatever setCancelable says, so the screen's
        // own flag is what the test checks.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        Screen b = Robolectric.buildActivity(Screen.class).setup().get();
        b.showDialog("加载中...", true);
        // Here the last flag is false, so the same cancel leaves the screen open.
        b.showDialog("加载中...", false);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.isFinishing());
    }

    /**
     * A bare subclass gives Robolectric a concrete activity that carries BaseActivity's dialog
     * handling.
     */
    public static class Screen extends BaseActivity {
    }

    /**
     * Test list fragment. It counts load-more requests and shares its rows list with its adapter.
     */
    public static class Page extends RecyclerFragment {
        /**
         * The test adds rows here and then notifies the adapter, so it relies on the adapter
         * reading this same list.
         */
        final ArrayList<String> rows = new ArrayList<>();
        /**
         * Incremented by every loadMore call; the list test asserts on it.
         */
        int loads;
        /**
         * The root of simple_list_item_1 is a TextView, which is why onBind can cast itemView
         * directly.
         */
        final HFRecyclerAdapter<String> adapter = new HFRecyclerAdapter<String>(rows, android.R.layout.simple_list_item_1) {
            @Override
            public void onBind(ViewHolder holder, int position, String data) {
                ((TextView) holder.itemView).setText(data);
            }
        };

        @Override
        public HFRecyclerAdapter<?> setAdapter() {
            // Returns the same instance the test notifies, so those notices reach the list the
            // fragment shows.
            return adapter;
        }

        @Override
        public void onFirstVisibleToUser() {
            setEmptyView("无数据", R.mipmap.home_empty);
        }

        @Override
        public void loadMore() {
            loads++;
        }
    }
}
