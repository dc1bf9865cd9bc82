/*
 * Shows the signed-in user's header and opens the account screens from their entries. onCreate
 * wires the entries and the logout confirmation, then asks for a login if no user id is stored.
 * onResume reads the header from MMKV each time, so a login or a profile change shows up on
 * return. A login that does not finish OK closes this screen as well.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.response.clearLoginInfo
import com.soltafen.user.response.formatePhone
import com.soltafen.user.ui.user.BoundWeChatInfoActivity
import com.soltafen.user.ui.user.ConsumeRecordActivity
import com.soltafen.user.ui.user.FeedBackActivity
import com.soltafen.user.ui.user.InvoiceActivity
import com.soltafen.user.ui.user.LoginActivity
import com.soltafen.user.ui.user.MyCouponsActivity
import com.soltafen.user.ui.user.MyPhoneActivity
import com.soltafen.user.ui.user.MyTripsActivity
import com.soltafen.user.ui.user.MyUsualAddressActivity
import com.soltafen.user.ui.user.RealNameAuthenticationActivity
import com.soltafen.user.ui.user.RecommendFriendsActivity
import com.soltafen.user.ui.user.SafeCenterActivity
import com.soltafen.user.ui.user.SafePhoneNumberActivity
import com.soltafen.user.ui.user.wallet.MyWalletActivity
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_user_info.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

/**
 * Personal centre ("me" on the home screen): the signed-in user and the way to the user's screens.
 * Opened while signed out it asks for the login first.
 */
class UserInfoActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        setTitle("个人中心")
        tv_my_trips.setOnClickListener { startActivity<MyTripsActivity>() }
        tv_consume.setOnClickListener { startActivity<ConsumeRecordActivity>() }
        tv_wallet.setOnClickListener { startActivity<MyWalletActivity>() }
        tv_coupons.setOnClickListener { startActivity<MyCouponsActivity>() }
        tv_invoice.setOnClickListener { startActivity<InvoiceActivity>() }
        tv_usual_address.setOnClickListener { startActivity<MyUsualAddressActivity>() }
        tv_my_phone.setOnClickListener { startActivity<MyPhoneActivity>() }
        tv_real_name.setOnClickListener { startActivity<RealNameAuthenticationActivity>() }
        tv_wechat.setOnClickListener {
            // The WeChat entry counts as bound only when an openId is stored.
            if (MMKV.defaultMMKV().decodeString("wx_openId").isNullOrEmpty()) toast("未绑定微信")
            else startActivity<BoundWeChatInfoActivity>()
        }
        tv_secret_phone.setOnClickListener { startActivity<SafePhoneNumberActivity>() }
        tv_safe_center.setOnClickListener { startActivity<SafeCenterActivity>() }
        tv_recommend.setOnClickListener { startActivity<RecommendFriendsActivity>() }
        tv_feedback.setOnClickListener { startActivity<FeedBackActivity>() }
        tv_logout.setOnClickListener {
            val dialog = ConfirmDialogFragment()
            // Arguments are set before show, so the dialog has its message when it is created.
            dialog.withArguments("msg" to "确定要退出登录吗？")
            dialog.setCallback { which, _ ->
                if (which == 1) {
                    clearLoginInfo()
                    finish()
                }
            }
            dialog.show(supportFragmentManager, "logout")
        }
        // Request 1 pairs with onActivityResult, which closes this screen if no login follows.
        if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) startActivityForResult<LoginActivity>(1)
    }

    override fun onResume() {
        super.onResume()
        val kv = MMKV.defaultMMKV()
        // Read on every resume instead of once, so values stored by the login screen show as soon
        // as it returns.
        iv_avatar.setImageURI(kv.decodeString("userHead"))
        tv_nick.text = kv.decodeString("userNick")
        tv_phone.text = kv.decodeString("userPhone").formatePhone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result but OK from the login closes the centre, so it is not left open signed out.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) finish()
    }
}
