/*
 * Emergency contact and usual address flows, driven through their real screens. The contact test
 * adds a contact from the safety centre, checks own-phone refusal and the distance dialog, reopens
 * the contact in the edit screen, deletes it and confirms through the API that the list is empty.
 * The address test searches on SetUsualAddressActivity, clears the results with a blank search and
 * hands the chosen row back to MyUsualAddressActivity.
 */
package com.velrero.user.account;

import android.widget.Switch;
import androidx.recyclerview.widget.RecyclerView;
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout;
import com.soltafen.user.ui.MainActivity;
import com.soltafen.user.ui.UserInfoActivity;
import com.soltafen.user.ui.user.AddEmergencyContactActivity;
import com.soltafen.user.ui.user.EditEmergencyContactActivity;
import com.soltafen.user.ui.user.MyUsualAddressActivity;
import com.soltafen.user.ui.user.SafeCenterActivity;
import com.soltafen.user.ui.user.SetTradePwd2Activity;
import com.soltafen.user.ui.user.SetUsualAddressActivity;
import com.velrero.user.R;
import com.velrero.user.home.HomeTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27 (emergency contact, from the safety centre) and 28 (usual addresses). */
public class ContactAddressTest extends AccountTest {

    @Test
    public void emergencyContactAddEditDelete() {
        String id = login("13800000270");
        UserInfoActivity me = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        me.findViewById(R.id.tv_safe_center).performClick();
        ActivityController<SafeCenterActivity> center = Robolectric.buildActivity(SafeCenterActivity.class, nextStarted(me)).setup();
        // With no contact yet, the contact row opens the add screen; once a contact exists, the
        // same row opens the edit screen.
        AddEmergencyContactActivity add = open(center.get(), R.id.ll_emergency_contact, AddEmergencyContactActivity.class);
        type(add, R.id.et_name, "妈妈");
        // The signed-in user's own number is refused with a toast before anything is saved.
        type(add, R.id.et_phone, "13800000270");
        add.findViewById(R.id.tv_sure).performClick();
        assertEquals("不可以添加自己的手机号", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_phone, "13900000271");
        ((Switch) add.findViewById(R.id.sw_auto_share)).setChecked(true);
        add.findViewById(R.id.tv_distance1).performClick();
        // Confirming the "sedd" dialog without changing it produces the distance label checked
        // below.
        dialog(add, "sedd").findViewById(R.id.tv_sure).performClick();
        assertEquals("10公里", text(add, R.id.tv_distance1));
        add.findViewById(R.id.tv_sure).performClick();
        waitFor(add::isFinishing);

        // The safety centre is paused and resumed, as when returning to it, before waiting for its
        // contact row to show the added state.
        center.pause().resume();
        waitFor(() -> "已添加".equals(text(center.get(), R.id.tv_emergency_contact1)));
        EditEmergencyContactActivity edit = open(center.get(), R.id.ll_emergency_contact, EditEmergencyContactActivity.class);
        assertEquals("13900000271", text(edit, R.id.et_phone));
        assertEquals("10公里", text(edit, R.id.tv_distance1));
        edit.findViewById(R.id.tv_delete).performClick();
        dialog(edit, "delete").findViewById(R.id.tv_right).performClick();
        waitFor(edit::isFinishing);
        // Checked on the backend: the delete left this user with an empty contact array.
        assertEquals(0, api("userEmergencyContact/list", "userId", id).getAsJsonArray().size());
        // the trade password row: no password yet, so it is set first
        center.get().findViewById(R.id.tv_trade_pwd).performClick();
        assertEquals(SetTradePwd2Activity.class.getName(), nextStarted(center.get()).getComponent().getClassName());
    }

    @Test
    public void homeAddressFromHomeMe() {
        MainActivity home = HomeTest.openHome();
        // Home is opened before signing in, so its me button later opens UserInfoActivity for a
        // signed-in user.
        login("13800000280");
        UserInfoActivity me = open(home, R.id.tv_home_me, UserInfoActivity.class);
        MyUsualAddressActivity usual = open(me, R.id.tv_usual_address, MyUsualAddressActivity.class);
        SetUsualAddressActivity set = open(usual, R.id.rl_home, SetUsualAddressActivity.class);
        type(set, R.id.et_content, "武林广场");
        RecyclerView list = ((SwipeRefreshRecyclerLayout) set.findViewById(R.id.mSwipeRefreshLayout)).getMRecyclerView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1); // the rows and the load-more footer
        // measure(0, 0) passes UNSPECIFIED specs; the layout then places the children so they can
        // be counted and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // a search that fails (a blank keyword) leaves no rows of the last one on the list
        type(set, R.id.et_content, " ");
        // One child left means only the load-more footer remains.
        waitFor(() -> list.getChildCount() == 1);
        type(set, R.id.et_content, "武林广场");
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).performClick();
        waitFor(set::isFinishing);
        // The two activities were built separately and are not linked, so the result the search
        // screen set is handed to the list screen by hand.
        shadowOf(usual).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        waitFor(() -> text(usual, R.id.tv_home_address).startsWith("武林广场"));
    }
}
