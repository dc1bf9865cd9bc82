/*
 * Runs a wallet top-up screen. The user either picks a preset amount from a three-column grid or
 * types one, ticks the agreement toggle, and confirms in a dialog. The app then sends an
 * authorization request, and after that the payment request. chargeInfo holds the chosen amount
 * and its bonus, and both the watcher and the grid click rewrite it. Each request goes through
 * ApiEndpoints.apiService, and its result is handed to a subscriber object built with this
 * activity.
 */
package com.soltafen.user.ui.user.wallet

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optInt
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.soltafen.user.dialog.RechargeDialog
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.toRequestBody
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class RechargeActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Holds chargeMoney and presentMoney for the confirm dialog. It is either a preset item taken
     * from moneyList or a new object made from typed text with an empty bonus.
     */
    private var chargeInfo = JsonObject()
    private var protocolText = ""
    internal val moneyList = arrayListOf<JsonObject>()
    internal val chooseMoneyAdapter by lazy { RechageAdapter(moneyList) }
    /**
     * Stays empty until refreshData finds a "lawH5" setting. While it is empty, a protocol click
     * must fetch the settings before opening the page.
     */
    private var lawUrl = ""

        override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        setTitle(getString(R.string.str_recharge))
        // Starts disabled, and the text watcher enables it only while the amount field holds text.
        val rechargeButton = find<TextView>(R.id.tv_recharge).apply { isEnabled = false }
        rechargeButton.setOnClickListener { gotoRecharge() }
        find<TextView>(R.id.tv_protocol_d).setOnClickListener {
            if (lawUrl.isEmpty()){
                showDialog(canCancel = false)
                getAppSetting(true)       // 获取协议地址后跳转
            } else {
                startActivity<WebViewActivity>("url" to ApiEndpoints.baseUrl+lawUrl, "title" to "充值协议")

            }
        }
        // The agreement state lives in the view's isSelected flag, which gotoRecharge checks
        // before going on.
        find<TextView>(R.id.tv_recharge_agree).setOnClickListener { it.isSelected = !it.isSelected }

        find<EditText>(R.id.et_moneys).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val chargeMoney = s.toString()
                if (chargeMoney.isEmpty()) {
                    find<TextView>(R.id.tv_recharge).apply { isEnabled = false }
                }  else {
                    // Example: after tapping a preset of 100, the field shows "100", which equals
                    // 100.0, so the preset and its bonus are kept. Typing "1000" no longer
                    // matches, so chargeInfo is replaced and the bonus is dropped.
                    if (chargeMoney.toDouble() != chargeInfo.optDouble("chargeMoney")) {         // 是否手输为拟充值的，若不是手输的充值音额，以当前输入的金额为准
                        chargeInfo = JsonObject()
                        chargeInfo.addProperty("chargeMoney", chargeMoney)
                        chargeInfo.addProperty("presentMoney", "")
                    }
                    find<TextView>(R.id.tv_recharge).apply { isEnabled = true }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}

        })

        chooseMoneyAdapter.setOnItemClickListener {
                _, position ->
                    val item = moneyList[position]
                    val money = item.optInt("chargeMoney")
                    // setText fires the watcher at once, and the watcher may replace chargeInfo.
                    // Assigning the item afterwards, as the next lines do, makes the preset and
                    // its bonus win.
                    find<EditText>(R.id.et_moneys).setText(money.toString())
                    find<EditText>(R.id.et_moneys).setSelection(money.toString().length)
                    chargeInfo = item
        }

        find<RecyclerView>(R.id.rv_list).layoutManager = GridLayoutManager(this, 3)
        find<RecyclerView>(R.id.rv_list).adapter = chooseMoneyAdapter

        // The loading dialog opens before the charge-type request is sent.
        showDialog()
        loadChargeTypes()
    }

    private fun loadChargeTypes() {
        ApiEndpoints.apiService.post("wallet/chargeTypeList")
                .applySchedulers()
                .subscribe(ChargeTypesSubscriber(true, this, this, this))
    }

    private fun gotoRecharge() {
        // The agreement must be ticked before the confirm dialog can open.
        if (!find<TextView>(R.id.tv_recharge_agree).isSelected) {
            Toast.makeText(this, "请确定阅读并同意充值协议", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = RechargeDialog()           // 跳转充值金额
        dialog.withArguments(
            "rechargeMoney" to chargeInfo.optString("chargeMoney"),
            "rechargeCoupon" to chargeInfo.optString("presentMoney")
        )
        // Only result code 1 from the dialog goes on to authorization. Any other code leaves the
        // screen as it is.
        dialog.setCallback { rt, _ ->
            if (rt == 1) {
                rechargeCheck()
            }
        }
        dialog.show(supportFragmentManager, "rmd")
    }

    private fun rechargeCheck() {
        // Sends userId as a form field. RechargeCheckSubscriber handles the reply.
        ApiEndpoints.apiService.postForm("wallet/rechargeAuth", mapOf("userId" to userId))
                .applySchedulers()
                .subscribe(RechargeCheckSubscriber(true, this, this, this, this))
    }

    internal fun rechargePay(token: String) {
        // The amount sent for payment is read again from the text field, not from chargeInfo. It
        // must parse to a value above zero.
        val chargeMoney = find<EditText>(R.id.et_moneys).text.toString()
        if (chargeMoney.isEmpty() || chargeMoney.toDouble() <= 0.0) {
            Toast.makeText(this, "请输入有效的充值金额", Toast.LENGTH_SHORT).show()
            return
        }
        val params = mapOf("token" to token, "chargeMoney" to chargeMoney, "chargeSourceId" to 0, "userId" to userId)
        ApiEndpoints.apiService.post("wallet/userWalletcharge", params.toRequestBody())
                .applySchedulers()
                .subscribe(RechargePaySubscriber(true, this, this, this, this))
    }

    private fun getAppSetting(needJump: Boolean = false) {
        ApiEndpoints.apiService.post("more/queryAppSet")
                .applySchedulers()
                .subscribe(AppSettingSubscriber(true, this, this, this, needJump))
    }
    internal fun refreshData(data: ArrayList<AppSetting>?, needJump: Boolean = false){
        // Scans every setting. If several have the key "lawH5", the last one wins, and a null
        // value becomes empty.
        data?.forEach {
            if (it.keyStr == "lawH5"){
                lawUrl = it.valueStr ?: ""
            }
        }
        // needJump is true only when this load was started by a protocol click made while lawUrl
        // was empty.
        if (needJump) startActivity<WebViewActivity>("url" to ApiEndpoints.baseUrl+lawUrl, "title" to "充值协议")
    }
}
