/*
 * Receives the app-setting list from a more/queryAppSet request. It keeps the list on the
 * application object when that object is a CApplication, then passes it to whichever of three
 * wallet screens started the request; needJump is only passed on to the recharge and account
 * screens.
 */
package com.soltafen.user.ui.user.wallet

import android.app.Activity
import cn.kt.baselib.view.BaseView
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.RespSubscriber
import java.util.ArrayList

/**
 * 处理应用设置数据（more/queryAppSet）
 */
class AppSettingSubscriber(
        private val toastEnabled: Boolean,
        private val baseView: BaseView, baseView1: BaseView,
        private val activity: Activity,
        private val needJump: Boolean = false
) : RespSubscriber<ArrayList<AppSetting>>(baseView1) {

    override fun showToast(): Boolean {
        return toastEnabled
    }

    override fun onSuccess(list: ArrayList<AppSetting>?, msg: String?) {
        val app = activity.application
        if (app is CApplication) {
            // A null list is stored here as an empty list, but the screens below still get the
            // raw, possibly null list. An activity of any other type only has the application copy
            // updated.
            app.appSetting = list ?: arrayListOf()
        }
        when (activity) {
            is MyWalletActivity -> activity.refreshData(list)
            is RechargeActivity -> activity.refreshData(list, needJump)
            is AccountActivity -> activity.refreshData(list, needJump)
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
