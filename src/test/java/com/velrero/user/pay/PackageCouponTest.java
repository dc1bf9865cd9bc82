/*
 * Drives the ride-credit package screen and the coupon list through Robolectric against the test
 * backend, checking what each screen shows after it loads. Steps no screen offers, such as paying
 * a package from the balance or marking a coupon used, are done directly through api calls before
 * the next screen opens. The two helpers read bound rows: they unwrap the RecyclerView inside a
 * SwipeRefreshRecyclerLayout and read one TextView from a row. Because
 * findViewHolderForAdapterPosition is null until a row is bound, every read is preceded by a
 * waitFor on that holder.
 */
package com.velrero.user.pay;

import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import cn.kt.baselib.utils.CommonUtils;
import com.soltafen.user.ui.user.BuyDeductionActivity;
import com.soltafen.user.ui.user.BuyRecordsActivity;
import com.soltafen.user.ui.user.MyCouponsActivity;
import com.soltafen.user.ui.user.fragments.CouponsFragment;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Jobs 34, 40: ride-credit packages and their records; my coupons by state with delete. */
public class PackageCouponTest extends PayFixture {

    /**
     * The list screens here wrap their RecyclerView in a SwipeRefreshRecyclerLayout, so rows are
     * reached through getMRecyclerView.
     */
    private static RecyclerView rows(SwipeRefreshRecyclerLayout l) {
        return l.getMRecyclerView();
    }

    /**
     * Throws a NullPointerException if the row at pos is not bound yet, so callers must first wait
     * for its view holder.
     */
    private static String cell(RecyclerView list, int pos, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void packagesAndRecords() {
        String uid = login("13955500041");
        BuyDeductionActivity a = Robolectric.buildActivity(BuyDeductionActivity.class).setup().get();
        // The tip is filled only after the package rules arrive, so waiting for the first
        // package's text also means the grid has data.
        waitFor(() -> text(a, R.id.tv_tip).equals("送10元，可得110元余额"));
        RecyclerView grid = a.findViewById(R.id.mRecyclerView);
        // Row 1 must be bound before it is clicked, or findViewHolderForAdapterPosition returns
        // null.
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        // Selecting the second package switches the tip to its numbers: 200 paid plus 30 given
        // makes 230 of balance.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_content).performClick();
        assertEquals("送30元，可得230元余额", text(a, R.id.tv_tip));
        a.findViewById(R.id.tv_buy_now).performClick();
        // The buy button goes only to WeChat pay, which in the test run stops at the install
        // toast.
        waitForToast("请先安装微信");
        // no screen pays a package by balance: bought through the server, it shows in the records
        setPayPwd(uid, "123456");
        // A top-up of exactly 200 covers the price of rule 2, the package selected above.
        topUp(uid, 200);
        // Rule id "2" is the second package, so the record checked below shows a 200 purchase with
        // a 30 rebate.
        String no = api("expenseMoney/order", "userId", uid, "expenseMoneyRuleId", "2").getAsJsonObject().get("orderNo").getAsString();
        // The password is sent as the same md5 hash that setPayPwd stored, so the balance payment
        // is accepted.
        api("ec/userOrder/payOrderBalance", "userId", uid, "orderNo", no, "payPwd", CommonUtils.INSTANCE.md5("123456"));
        a.findViewById(R.id.tvRight).performClick();
        // The records screen is built from the Intent the click started, so it gets whatever
        // extras the package screen passes.
        BuyRecordsActivity r = Robolectric.buildActivity(BuyRecordsActivity.class, nextStarted(a)).setup().get();
        RecyclerView list = rows(r.findViewById(R.id.mSwipeRefreshLayout));
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && list.getAdapter().getItemCount() == 2);
        assertEquals("购买¥200，返利¥30", cell(list, 0, R.id.tv_type));
    }

    @Test
    public void couponsByStateAndDelete() {
        String uid = login("13955500042");
        // Takes the first coupon in state 0. A fresh login must already own one, or get(0) throws.
        String used = api("coupon/list", "userId", uid, "state", 0).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        // Calling a trip with the coupon moves it to state 1, the state the used tab (type 1)
        // lists.
        api("order/userOrder/comfirmCall", "userId", uid, "couponId", used, "depLat", 39.90, "depLon", 116.40, "depAddress", "天安门",
                "destLat", 39.95, "destLon", 116.45, "destAddress", "国贸");
        MyCouponsActivity a = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.mViewPager)).setCurrentItem(1);
        // Stays null if no CouponsFragment has type 1, and the next step then fails with a
        // NullPointerException.
        CouponsFragment usedTab = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof CouponsFragment && f.requireArguments().getInt("type") == 1) usedTab = (CouponsFragment) f;
        RecyclerView list = rows(usedTab.getRecyclerLayout());
        // Waits for the adapter, for two items and for row 0 to be bound, since the list loads
        // asynchronously.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("通用优惠券", cell(list, 0, R.id.tv_name));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_delete).performClick();
        waitForToast("删除成功");
        // The delete goes through to the server: the state-1 list comes back empty afterwards.
        assertEquals(0, api("coupon/list", "userId", uid, "state", 1).getAsJsonArray().size());
    }
}
