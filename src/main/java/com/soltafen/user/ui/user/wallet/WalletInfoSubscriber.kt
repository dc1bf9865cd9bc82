/*
 * Applies the wallet/home response to MyWalletActivity. It sets the two balances and their text
 * views, the identity fields, the bank-binding and pay-password flags, and the active badge. When
 * a card is bound, the card number, bank name and owner name are also cached in MMKV.
 */
package com.soltafen.user.ui.user.wallet

import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.show
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.net.RespSubscriber
import kotlinx.android.synthetic.main.activity_my_wallet.*

/**
 * 处理钱包首页数据（wallet/home）
 */
class WalletInfoSubscriber(
        private val toastEnabled: Boolean,
        private val baseView: BaseView, baseView1: BaseView,
        private val activity: MyWalletActivity
) : RespSubscriber<JsonObject>(baseView1) {

    override fun showToast(): Boolean {
        return toastEnabled
    }

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A null response leaves every field and view as it was.
        resp?.let {
            activity.balanceMoney = it.optDouble("balanceMoney")//余额
            activity.expenseMoney = it.optDouble("presentMoney")//赠费余额
            // The text is written even if the user has hidden the amounts, while the activity's
            // rtype and type flags stay unchanged.
            activity.tv_balance.text = activity.balanceMoney.formatMoney().toString()
            activity.tv_balances.text = activity.expenseMoney.formatMoney().toString()
            activity.idCard = it.optString("idCard")
            activity.ownerName = it.optString("ownerName")
            // A card counts as bound only when the cardNo key is present and its string value is
            // non-empty.
            activity.bindCard = it.has("cardNo") && it.optString("cardNo").isNotEmpty()//银行卡号
            activity.setPayPwd = (it.optString("payPwd").isNotEmpty())
            // The MMKV entries are only written, never removed, so values from an earlier bound
            // card stay cached when no card is reported.
            if (activity.bindCard) {
                val cardNo = it.optString("cardNo")
                val bankName = it.optString("bankName")
                val ownerName = it.optString("ownerName")
                MMKV.defaultMMKV().encode("bankCard", cardNo)
                MMKV.defaultMMKV().encode("bankName", bankName)
                MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
            }
            val isActive = it.optString("isActive")//用户活跃状态，"1" 为活跃
            // Only the exact string "1" shows tv_hot, and any other value hides it.
            if (isActive == "1") activity.tv_hot.show() else activity.tv_hot.hide()
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
