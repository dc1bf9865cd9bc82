/*
 * Drives the invoice, message-centre, invite and feedback screens under Robolectric against the
 * backend that AppTest provides, checking both what the screen shows (toasts, started intents, row
 * visibility) and what the backend stored. Most tests start with paidOrder, which signs in a fresh
 * user and leaves one finished express order paid from the wallet. paperInvoiceForm then walks
 * from the invoice hub through the trip chooser to a filled paper-invoice form. Each screen
 * reached through nextStarted is rebuilt as a new activity from the captured intent. The uid field
 * is written by signIn and read by every later api or backend call, so signIn or paidOrder must
 * run first in each test.
 */
package com.velrero.user.invoice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.activity.WebViewActivity;
import cn.kt.baselib.fragment.RecyclerFragment;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltafen.user.ui.user.FeedBackActivity;
import com.soltafen.user.ui.user.InviteRecordsActivity;
import com.soltafen.user.ui.user.InvoiceActivity;
import com.soltafen.user.ui.user.InvoiceChooseTripActivity;
import com.soltafen.user.ui.user.InvoiceDetailActivity;
import com.soltafen.user.ui.user.InvoiceHistoryActivity;
import com.soltafen.user.ui.user.InvoiceSuccessActivity;
import com.soltafen.user.ui.user.MessageCenterActivity;
import com.soltafen.user.ui.user.PerfectInvoiceInfoActivity;
import com.soltafen.user.ui.user.RecommendFriendsActivity;
import com.soltafen.user.ui.user.ViewInvoiceTripActivity;
import com.soltafen.user.ui.user.fragments.InviteFragments;
import com.soltafen.user.ui.user.fragments.NoticeMessageFragment;
import com.velrero.user.AppTest;
import com.velrero.user.R;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 41-45: applying for an invoice, invoice history, message centre, inviting friends, feedback. */
public class InvoiceTest extends AppTest {
    /**
     * Sent as payPwd both when binding the wallet in paidOrder and when paying the order from the
     * balance.
     */
    private static final String PWD = "e14fcd72fc01736928c70c08a0328de5"; // md5 of the trade password 123456
    /**
     * Null until signIn runs; every backend query and api call in a test uses it.
     */
    private String uid;

    @Test
    public void applyForPaperInvoiceAndPayPostageFromBalance() {
        // After paidOrder the wallet holds 500, which the balance assertion at the end relies on.
        String order = paidOrder();
        PerfectInvoiceInfoActivity info = paperInvoiceForm();
        info.findViewById(R.id.tv_submit).performClick();
        // The trade-password dialog is registered under the empty tag, so dialog(info, "") finds
        // it.
        DialogFragment pwd = dialog(info, "");
        ((TextView) pwd.requireView().findViewById(R.id.et_pwd)).setText("123456");
        // Nothing is clicked after typing the six digits: the test relies on the text change alone
        // to submit the payment and start the next screen.
        Intent success = nextStarted(info);
        assertEquals(InvoiceSuccessActivity.class.getName(), success.getComponent().getClassName());
        JsonObject invoice = backend.invoices(uid).get(0);
        assertEquals(order, invoice.get("orderIds").getAsString());
        assertEquals("杭州某某科技有限公司", invoice.get("title").getAsString());
        assertEquals(1, invoice.get("state").getAsInt()); // postage paid
        // paidOrder leaves 500 in the wallet, so 490 means exactly 10 was taken as postage and
        // nothing else.
        assertEquals(490.0, backend.balance(uid), 0.001);
    }

    @Test
    public void submitAgainAfterClosingPasswordDialogPaysTheInvoiceApplied() {
        paidOrder();
        PerfectInvoiceInfoActivity info = paperInvoiceForm();
        info.findViewById(R.id.tv_submit).performClick();
        // Closes the password dialog without paying, after the invoice was already applied for by
        // the first submit.
        dialog(info, "").requireView().findViewById(R.id.iv_close).performClick();
        // Waits until the closed dialog has left the fragment manager, so the next dialog lookup
        // cannot return the one being dismissed.
        waitFor(() -> info.getSupportFragmentManager().findFragmentByTag("") == null);
        info.findViewById(R.id.tv_submit).performClick();
        ((TextView) dialog(info, "").requireView().findViewById(R.id.et_pwd)).setText("123456");
        assertEquals(InvoiceSuccessActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        // A second submit must reuse the invoice applied for first rather than create another, and
        // that invoice is the one paid.
        assertEquals(1, backend.invoices(uid).size());
        assertEquals(1, backend.invoices(uid).get(0).get("state").getAsInt());
    }

    @Test
    public void backFromTheTopUpLinkTheNewBalancePaysThePostage() {
        signIn();
        // Nothing has been topped up for this user, and the postFee of 10 is more than the wallet
        // holds, so the form shows its top-up link.
        PerfectInvoiceInfoActivity info = Robolectric.buildActivity(PerfectInvoiceInfoActivity.class, new Intent().putExtra("ids", "x")
                .putExtra("money", 20.0).putExtra("postFee", 10.0).putExtra("data", new com.soltafen.user.models.Invoice())).setup().get();
        waitFor(() -> info.findViewById(R.id.tv_charge_balance).getVisibility() == View.VISIBLE);
        info.findViewById(R.id.tv_charge_balance).performClick();
        Intent topUp = nextStarted(info);
        // The top-up is done through the API, not on the screen that was started; rechargeAuth
        // must be called first because its answer is the token userWalletcharge needs.
        api("wallet/userWalletcharge", "userId", uid, "token", api("wallet/rechargeAuth", "userId", uid).getAsString(), "chargeMoney", 50);
        // Returning RESULT_OK for the top-up intent is what makes the form read the balance again.
        shadowOf(info).receiveResult(topUp, Activity.RESULT_OK, null);
        // The test reads a payType of 0 as the balance having been chosen to pay, as
        // paperInvoiceForm does.
        waitFor(() -> info.getPayType() == 0);
    }

    @Test
    public void invoiceFormRefusesBadTaxNumberAndEmail() {
        signIn();
        PerfectInvoiceInfoActivity info = Robolectric.buildActivity(PerfectInvoiceInfoActivity.class,
                new Intent().putExtra("ids", "x").putExtra("money", 20.0).putExtra("data", new com.soltafen.user.models.Invoice())).setup().get();
        // Without a postFee extra, only the title, tax number and email are checked here; a
        // three-digit tax number fails first.
        fill(info, "某公司", "123", "");
        info.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入正确的税号", ShadowToast.getTextOfLatestToast());
        // A fifteen-digit tax number passes the tax check, so the empty email is what is refused
        // next.
        fill(info, "某公司", "123456789012345", "");
        info.findViewById(R.id.tv_submit).performClick();
        assertEquals("邮箱地址不能为空", ShadowToast.getTextOfLatestToast());
        fill(info, "某公司", "123456789012345", "not-an-email");
        info.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        // None of the three refused submits reached the backend.
        assertTrue(backend.invoices(uid).isEmpty());
    }

    @Test
    public void chooseTripsRefusesNextWithNothingSelected() {
        paidOrder();
        // The chooser loads the user's paid trips; paidOrder gave it exactly one.
        InvoiceChooseTripActivity choose = Robolectric.buildActivity(InvoiceChooseTripActivity.class).setup().get();
        // More than one item means at least one trip has loaded, since the adapter also holds a
        // footer row.
        waitFor(() -> list(choose).getMRecyclerView().getAdapter() != null
                && list(choose).getMRecyclerView().getAdapter().getItemCount() > 1);
        choose.findViewById(R.id.tv_next).performClick();
        assertEquals("请选择开票行程", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyOpensDetailAndItsTrips() {
        String order = paidOrder();
        // The invoice is applied for straight through the API, so the test starts from the hub
        // with a record already present.
        api("invoice/apply", "userId", uid, "orderIds", order, "type", "0", "titleType", "1", "title", "张三", "email", "z@example.com");
        InvoiceActivity hub = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        hub.findViewById(R.id.tv_invoice_history).performClick();
        // The history screen is built from the intent the hub started, so it gets whatever extras
        // the hub passed.
        InvoiceHistoryActivity history = Robolectric.buildActivity(InvoiceHistoryActivity.class, nextStarted(hub)).setup().get();
        tapRow(list(history), 0);
        InvoiceDetailActivity detail = Robolectric.buildActivity(InvoiceDetailActivity.class, nextStarted(history)).setup().get();
        // The detail screen loads asynchronously; its title matching the applied title marks the
        // load as done.
        waitFor(() -> "张三".equals(text(detail, R.id.tv_invoice_title)));
        assertEquals("z@example.com", text(detail, R.id.tv_receiver_email));
        detail.findViewById(R.id.tv_invoice_trips).performClick();
        ViewInvoiceTripActivity trips = Robolectric.buildActivity(ViewInvoiceTripActivity.class, nextStarted(detail)).setup().get();
        assertEquals(1 + 1, list(trips).getMRecyclerView().getAdapter().getItemCount()); // the trip and the footer row
    }

    @Test
    public void unpaidInvoiceDetailAsksForWeChatOrAlipay() {
        String order = paidOrder();
        // Type "1" here, unlike the "0" in historyOpensDetailAndItsTrips, gives an invoice whose
        // detail shows the pay panel; the new record's id comes back under "orderId".
        String id = api("invoice/apply", "userId", uid, "orderIds", order, "type", "1", "titleType", "1", "title", "张三", "email", "z@example.com")
                .getAsJsonObject().get("orderId").getAsString();
        InvoiceDetailActivity detail = Robolectric.buildActivity(InvoiceDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
        waitFor(() -> detail.findViewById(R.id.rl_pay).getVisibility() == View.VISIBLE);
        assertNull(detail.findViewById(R.id.tv_balance_pay)); // the postage is paid by WeChat or Alipay only
        detail.findViewById(R.id.tv_pay).performClick();
        // Pressing pay before choosing WeChat or Alipay is refused with a toast.
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageCentreListsOpensAndClearsNotices() {
        signIn();
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        // page waits until the pager has created the notice fragment, since pages are added after
        // setup returns.
        RecyclerFragment notices = page(centre, NoticeMessageFragment.class);
        int count = api("message/list", "userId", uid).getAsJsonArray().size();
        // The adapter holds one row per message the backend lists plus a footer row, hence count +
        // 1.
        waitFor(() -> notices.getRecyclerLayout().getMRecyclerView().getAdapter() != null && notices.getRecyclerLayout().getMRecyclerView().getAdapter().getItemCount() == count + 1);
        tapRow(notices.getRecyclerLayout(), count - 1); // the oldest: a platform notice
        Intent page = nextStarted(centre);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Opening a platform notice starts the shared WebViewActivity with the notice's page
        // address in the "url" extra.
        assertTrue(page.getStringExtra("url").contains("h5/notice/N"));
        centre.findViewById(R.id.tv_clear).performClick();
        // Clearing asks for confirmation in a dialog tagged "clear"; tv_right confirms it.
        dialog(centre, "clear").requireView().findViewById(R.id.tv_right).performClick();
        // A count of 1 means only the footer is left, and the backend list is then checked to be
        // empty too.
        waitFor(() -> notices.getRecyclerLayout().getMRecyclerView().getAdapter() != null && notices.getRecyclerLayout().getMRecyclerView().getAdapter().getItemCount() == 1);
        assertEquals(0, api("message/list", "userId", uid).getAsJsonArray().size());
    }

    @Test
    public void messageCentreDotsUnreadRowsAndShowsNoticeCovers() {
        signIn();
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        SwipeRefreshRecyclerLayout list = page(centre, NoticeMessageFragment.class).getRecyclerLayout();
        tapRow(list, 0); // the newest: the welcome message, a system message without a cover
        // Opening a message marks it read, which hides its unread dot once the list refreshes.
        waitFor(() -> row(list, 0).findViewById(R.id.tv_msg_state).getVisibility() != View.VISIBLE);
        // System messages have no cover, so the image view of the welcome row stays hidden.
        assertNotEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tv_msg_state).getVisibility()); // a notice not read yet
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imageView).getVisibility());
        assertEquals(2, api("message/isTip", "userId", uid).getAsInt());
    }

    @Test
    public void inviteShowsQrCodeAndInvitedFriends() {
        signIn();
        // An eight-digit suffix taken from nanoTime gives a new phone number each run; %08d pads
        // short values, so 1234 becomes 13600001234.
        String phone = String.format("136%08d", System.nanoTime() % 100_000_000L);
        api("smsRecord/sendSms", "phone", phone, "areaNo", "86", "codeType", "3");
        // Registering with inviterId set to uid makes the new account a direct invite of the
        // signed-in user.
        api("user/auth", "phone", phone, "areaNo", "86", "code", backend.lastSmsCode(phone), "inviterId", uid);
        RecommendFriendsActivity recommend = Robolectric.buildActivity(RecommendFriendsActivity.class).setup().get();
        // The QR code is drawn into a 600-pixel-wide bitmap.
        assertEquals(600, ((BitmapDrawable) ((ImageView) recommend.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap().getWidth());
        // the screenshot goes to the storage root: success is claimed only where it can be written
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recommend.findViewById(R.id.tv_next).performClick();
        // Which toast is expected depends on whether /sdcard can be written where the test runs.
        assertEquals(new File("/sdcard").canWrite() ? "屏幕截图成功!" : "屏幕截图保存失败", ShadowToast.getTextOfLatestToast());
        recommend.findViewById(R.id.tv_right).performClick();
        InviteRecordsActivity records = Robolectric.buildActivity(InviteRecordsActivity.class, nextStarted(recommend)).setup().get();
        RecyclerFragment direct = page(records, InviteFragments.class);
        // Two items are the one invited friend and the footer row.
        waitFor(() -> direct.getRecyclerLayout().getMRecyclerView().getAdapter() != null && direct.getRecyclerLayout().getMRecyclerView().getAdapter().getItemCount() == 2);
        RecyclerView rv = direct.getRecyclerLayout().getMRecyclerView();
        // The list is measured and laid out by hand so that a child view exists to read.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // substring(7) of the eleven-digit phone is its last four digits, which the row's name
        // ends with.
        assertTrue(((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString().endsWith(phone.substring(7)));
    }

    @Test
    public void feedbackIsSentAndEmptyFeedbackRefused() {
        signIn();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        feedback.findViewById(R.id.text_feedback).performClick();
        // An empty feedback is refused with a toast before anything is sent.
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.et_content)).setText("司机很准时");
        feedback.findViewById(R.id.text_feedback).performClick();
        // The screen finishes itself after a successful send, which marks the request as done.
        waitFor(feedback::isFinishing);
        List<JsonObject> sent = backend.feedback(uid);
        assertEquals("司机很准时", sent.get(0).get("content").getAsString());
    }

    // ------------------------------------------------------------------ helpers

    private void signIn() {
        // Each call makes a new account from a random phone number, so no test sees another's
        // orders or invoices.
        uid = login(String.format("135%08d", System.nanoTime() % 100_000_000L));
    }

    /** Signs in and gives the user an express order driven to its end and paid from a topped-up wallet (500 before paying it). */
    private String paidOrder() {
        signIn();
        // The order is placed through the API from one set of coordinates to another; the returned
        // id is used for every later step.
        String id = api("order/userOrder/comfirmCall", "userId", uid, "depAddress", "人民广场", "depLat", 31.23, "depLon", 121.47,
                "destAddress", "外滩", "destLat", 31.24, "destLon", 121.49, "moduleIds", List.of("2,1")).getAsJsonObject().get("orderId").getAsString();
        // Advancing the order six times takes it through the backend's states to the end of the
        // trip.
        for (int k = 0; k < 6; k++) backend.advanceOrder(id);
        // Binding the wallet with PWD sets the trade password that payOrderBalance checks.
        api("wallet/bindBank", "userId", uid, "payPwd", PWD);
        // Charging 500 plus the fare leaves exactly 500 after paying: a fare of 23.5 charges 523.5
        // and leaves 500.
        api("wallet/userWalletcharge", "userId", uid, "token", api("wallet/rechargeAuth", "userId", uid).getAsString(),
                "chargeMoney", 500 + backend.order(id).get("payMoney").getAsDouble());
        // Payment goes by the order number, which differs from the order id returned when the
        // order was placed.
        api("ec/userOrder/payOrderBalance", "orderNo", backend.order(id).get("orderNo").getAsString(), "payPwd", PWD);
        return id;
    }

    /** From the invoice hub: the first trip chosen, a company paper invoice filled in, and the wallet read (it covers the postage). */
    private static PerfectInvoiceInfoActivity paperInvoiceForm() {
        InvoiceActivity hub = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        // The express-invoice entry opens the trip chooser.
        hub.findViewById(R.id.tv_express_invoice).performClick();
        InvoiceChooseTripActivity choose = Robolectric.buildActivity(InvoiceChooseTripActivity.class, nextStarted(hub)).setup().get();
        // Row 0 is the only trip a fresh user from paidOrder has.
        tapRow(list(choose), 0);
        choose.findViewById(R.id.tv_next).performClick();
        PerfectInvoiceInfoActivity info = Robolectric.buildActivity(PerfectInvoiceInfoActivity.class, nextStarted(choose)).setup().get();
        // Paper type is chosen before filling, as that is the case where postage is charged from
        // the wallet.
        info.findViewById(R.id.rb_type_paper).performClick();
        fill(info, "杭州某某科技有限公司", "91330100MA2GXXXX1X", "me@example.com");
        // Waits until the form has read the wallet and chosen the balance to pay the postage.
        waitFor(() -> info.getPayType() == 0);
        return info;
    }

    private static void fill(Activity a, String title, String taxNumber, String email) {
        ((TextView) a.findViewById(R.id.et_title)).setText(title);
        ((TextView) a.findViewById(R.id.et_tax_number)).setText(taxNumber);
        ((TextView) a.findViewById(R.id.et_email)).setText(email);
        long quiet = System.currentTimeMillis() + 400; // the form reads its fields after 300 ms without typing
        // Waiting on the clock rather than on a view lets the form's quiet period pass; 400 ms
        // leaves 100 ms beyond the 300.
        waitFor(() -> System.currentTimeMillis() > quiet);
    }

    private static SwipeRefreshRecyclerLayout list(Activity a) {
        return a.findViewById(R.id.rv_list);
    }

    /** Waits for the row, lays the list out and taps the row. */
    private static void tapRow(SwipeRefreshRecyclerLayout list, int position) {
        RecyclerView rv = list.getMRecyclerView();
        // The last adapter item is a footer, so a row at position exists only once the count
        // exceeds position + 1; position 0 needs at least 2 items.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position + 1);
        // Without a measure and layout pass no view holders are bound, and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Unlike tapRow this does not wait, so callers must know the list has already loaded.
     */
    private static View row(SwipeRefreshRecyclerLayout list, int position) {
        RecyclerView rv = list.getMRecyclerView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first page of the activity's pager that is of this class. */
    private static RecyclerFragment page(FragmentActivity a, Class<?> type) {
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // Takes the first matching fragment; waiting first keeps the get() from failing on an
        // empty stream.
        return (RecyclerFragment) a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    private static DialogFragment dialog(FragmentActivity a, String tag) {
        // Dialogs are shown asynchronously, so this waits for the tag to appear before casting.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

}
