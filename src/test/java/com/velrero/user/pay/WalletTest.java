/*
 * Covers the wallet screens end to end against the backend: the overview balance and its hiding, a
 * top-up with a preset amount, withdrawal amount checks, the withdrawal records and the finance
 * detail with its date filter, and the retry of a failed load-more page. Balances are set up with
 * topUp and bindCard, screens are built with Robolectric, and results are checked both on screen
 * and through backend.balance and backend.wallet. The last test runs the same load-more check on
 * two WithdrawRecordsActivity classes from different packages.
 */
package com.velrero.user.pay;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.soltafen.user.ui.user.FinanceDetailActivity;
import com.soltafen.user.ui.user.WithdrawActivity;
import com.soltafen.user.ui.user.WithdrawRecordsActivity;
import com.soltafen.user.ui.user.WithdrawSuccessActivity;
import com.soltafen.user.ui.user.wallet.MyWalletActivity;
import com.soltafen.user.ui.user.wallet.RechargeActivity;
import com.velrero.user.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 32, 33, 38, 39: wallet overview, top up, withdraw, statements. */
public class WalletTest extends PayFixture {

    @Test
    public void overviewShowsBackendBalance() {
        String uid = login("13955500011");
        topUp(uid, 100);
        MyWalletActivity a = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // The balance is shown with two decimals, so a top-up of 100 reads "100.00" once loaded.
        waitFor(() -> text(a, R.id.tv_balance).equals("100.00"));
        // The second figure is 5.00 after a 100 top-up, matching the presentMoney the backend
        // records for a 100 top-up in the next test.
        assertEquals("5.00", text(a, R.id.tv_balances));
        a.findViewById(R.id.ll_look_content).performClick();
        // Tapping the eye area masks the figure.
        assertEquals("***.**", text(a, R.id.tv_balance));
        // no card yet: top-up asks to bind one first
        a.findViewById(R.id.tv_recharge).performClick();
        // dialog returns only once the tagged dialog's view exists, so reaching the next line is
        // the check.
        dialog(a, "cds");
    }

    @Test
    public void topUpWithPresetAmount() {
        String uid = login("13955500012");
        RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rv_list);
        // Four preset amounts; the one at position 1 fills in 100.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("100", text(a, R.id.et_moneys));
        a.findViewById(R.id.tv_recharge).performClick();
        // The top-up is refused with a toast until the agreement is ticked.
        waitForToast("请确定阅读并同意充值协议");
        a.findViewById(R.id.tv_recharge_agree).performClick();
        a.findViewById(R.id.tv_recharge).performClick();
        // Confirming in the dialog tagged "rmd" performs the top-up and closes the screen.
        dialog(a, "rmd").requireView().findViewById(R.id.tv_right).performClick();
        waitFor(a::isFinishing);
        assertEquals(100, backend.balance(uid), 0.001);
        // A 100 top-up brings a present of 5 recorded alongside the balance.
        assertEquals(5, backend.wallet(uid).get("presentMoney").getAsDouble(), 0.001);
    }

    @Test
    public void withdrawThenStatements() {
        String uid = login("13955500013");
        bindCard(uid);
        topUp(uid, 50);
        // The screen takes the withdrawable amount from the balanceMoney extra, not from the
        // backend.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class).putExtra("balanceMoney", 50.0);
        WithdrawActivity w = Robolectric.buildActivity(WithdrawActivity.class, i).setup().get();
        TextView money = w.findViewById(R.id.et_money);
        money.setText("60");
        // 60 is more than the 50 allowed, so the screen shows a toast, clears the field and keeps
        // the button disabled.
        waitForToast("无效金额");
        assertEquals("", money.getText().toString());
        assertFalse(w.findViewById(R.id.tv_recharge).isEnabled());
        // a leading decimal point is not an amount yet
        money.setText(".");
        assertFalse(w.findViewById(R.id.tv_recharge).isEnabled());
        // 30 is within the 50 allowed, so the button works.
        money.setText("30");
        w.findViewById(R.id.tv_recharge).performClick();
        assertEquals(WithdrawSuccessActivity.class.getName(), nextStarted(w).getComponent().getClassName());
        // 50 topped up minus 30 withdrawn leaves 20.
        assertEquals(20, backend.balance(uid), 0.001);

        Intent r = new Intent(RuntimeEnvironment.getApplication(), WithdrawRecordsActivity.class).putExtra("balanceMoney", 20.0);
        WithdrawRecordsActivity records = Robolectric.buildActivity(WithdrawRecordsActivity.class, r).setup().get();
        RecyclerView rows = ((SwipeRefreshRecyclerLayout) records.findViewById(R.id.rv_list)).getMRecyclerView();
        // Waits for three adapter items with row 0 bound, since rows load asynchronously.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3 && rows.findViewHolderForAdapterPosition(0) != null);
        // The newest entry, the withdrawal, comes first.
        assertEquals("余额提现", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_type)).getText().toString());

        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        wallet.findViewById(R.id.tv_finance_detail).performClick();
        FinanceDetailActivity f = Robolectric.buildActivity(FinanceDetailActivity.class, nextStarted(wallet)).setup().get();
        RecyclerView detail = ((SwipeRefreshRecyclerLayout) f.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
        // Row 0 is the later withdrawal, so the 50 top-up sits at row 1.
        waitFor(() -> detail.getAdapter() != null && detail.getAdapter().getItemCount() == 3 && detail.findViewHolderForAdapterPosition(1) != null);
        assertEquals("+¥50", ((TextView) detail.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_price)).getText().toString());
        // a date range after today leaves nothing
        f.findViewById(R.id.tv_right).performClick();
        android.view.View filter = dialog(f, "sttd").requireView();
        ((TextView) filter.findViewById(R.id.tv_start)).setText("2999-01-01");
        filter.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> detail.getAdapter() != null && detail.getAdapter().getItemCount() == 1); // the footer alone
    }

    @Test
    public void recordsLoadMoreAsksAgainForAFailedPage() {
        String uid = login("13955500014");
        // 21 one-unit top-ups make 21 records, one more than the first page of 20.
        for (int k = 0; k < 21; k++) topUp(uid, 1);
        for (Class<? extends Activity> c : Arrays.asList(WithdrawRecordsActivity.class, com.soltafen.user.ui.user.wallet.WithdrawRecordsActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            // The activity itself listens for refresh and load-more, so the test calls onLoadMore
            // directly instead of scrolling.
            SwipeRefreshRecyclerLayout.OnRefreshListener list = (SwipeRefreshRecyclerLayout.OnRefreshListener) a;
            RecyclerView rows = ((SwipeRefreshRecyclerLayout) a.findViewById(R.id.rv_list)).getMRecyclerView();
            waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 21); // a page of 20 and the footer
            // Each class loads from its own endpoint, so the failure is armed on the one this
            // screen calls.
            backend.failNext(c == WithdrawRecordsActivity.class ? "wallet/walletDetail" : "base/bizUserWallet/detail");
            // Cleared so an earlier toast with the same text cannot end the wait.
            ShadowToast.reset();
            list.onLoadMore();
            waitForToast("服务器异常(503)");
            // A second request after the failure must ask for the same page again: 20 rows, plus
            // the 21st record, plus the footer, make 22.
            list.onLoadMore();
            waitFor(() -> rows.getAdapter().getItemCount() == 22);
        }
    }
}
