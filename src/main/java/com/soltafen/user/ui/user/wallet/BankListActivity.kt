/*
 * Shows the wallet's bank card, read from wallet/home by the stored userId, or an empty state. The
 * request runs in onResume, so coming back from binding or changing a card reloads the screen. The
 * single action button is relabelled and re-pointed on each response: to BindBankCardActivity
 * without a card, to ChangeBankCardActivity with one.
 */
package com.soltafen.user.ui.user.wallet

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import com.google.gson.JsonObject
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.BindBankCardActivity
import com.soltafen.user.ui.user.ChangeBankCardActivity
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_bank_list.*
import org.jetbrains.anko.startActivity

/**
 * The bank card bound to the wallet (wallet/home), with the way to bind one or change it.
 */
class BankListActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_list)
        setTitle("银行卡")
    }

    override fun onResume() {
        super.onResume()
        showDialog()
        ApiEndpoints.apiService.post("wallet/home", mapOf("id" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    val cardNo = data.optString("cardNo")
                    // The card number alone decides between the two states; the bank and owner
                    // fields are not consulted.
                    if (cardNo.isEmpty()) {
                        ll_card.gone()
                        tv_empty.visible()
                        tv_action.text = "绑定银行卡"
                        // Setting the listener again on each response keeps only one target active
                        // as the state flips.
                        tv_action.setOnClickListener { startActivity<BindBankCardActivity>() }
                    } else {
                        tv_empty.gone()
                        ll_card.visible()
                        tv_bank_name.text = data.optString("bankName")
                        tv_owner_name.text = data.optString("ownerName")
                        // Only the last four digits are shown, e.g. "6222021234567890" becomes
                        // "**** **** **** 7890". A number shorter than four digits is shown whole.
                        tv_card_no.text = "**** **** **** ${cardNo.takeLast(4)}"
                        tv_action.text = "更换银行卡"
                        tv_action.setOnClickListener { startActivity<ChangeBankCardActivity>() }
                    }
                }
            })
    }
}
