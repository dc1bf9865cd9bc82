/*
 * Wallet home screen that shows the balance and the gift balance, each with a show/hide toggle,
 * and links to recharge, withdrawal, bank-card and history screens. Wallet data is fetched from
 * wallet/home on every onResume and after any RESULT_OK return, and WalletInfoSubscriber writes
 * the result straight into this activity's internal fields and views. App settings are fetched
 * once in onCreate and come back through refreshData, which only keeps the support phone number.
 * Recharge and withdrawal are gated on bindCard, so they offer bank binding until the wallet
 * response has reported a card.
 */
package com.soltafen.user.ui.user.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.show
import com.tencent.mmkv.MMKV
import com.soltafen.user.dialog.ConfirmDialogFragment
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.response.hideMoney
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.BuyDeductionActivity
import com.soltafen.user.ui.user.FinanceDetailActivity
import com.soltafen.user.ui.user.WithdrawActivity
import com.soltafen.user.ui.user.WithdrawRecordsActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_my_wallet.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 我的钱包
 */
class MyWalletActivity : TitleActivity() {
    /**
     * Read lazily on the first getData call and sent as the "id" of the wallet/home request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    internal var bindCard = false
    internal var setPayPwd = false
    internal var balanceMoney = 0.0//余额
    internal var expenseMoney = 0.0//赠送余额
    internal var idCard = ""
    internal var ownerName = ""
    /**
     * Empty until the app-settings response arrives and refreshData finds a "contactNumber" entry,
     * so the logout dialog can show no number before then.
     */
    private var platform_phone = ""
    //余额显示状态，1 为显示金额
    private var rtype = 1
    //赠送余额显示状态，1 为显示金额
    private var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        setTitle(getString(R.string.str_home_my_wallet))
        //银行卡
        tv_bank.setOnClickListener {
            startActivity<BankListActivity>()
        }
        //显示或用星号代替用户余额
        ll_look_content.setOnClickListener {
            // Hiding masks whatever text is on screen, while showing rebuilds the text from
            // balanceMoney, because the masked text cannot be turned back into the amount.
            when (rtype) {
                1 -> {
                    rtype = 2
                    tv_balance.text = tv_balance.text.toString().hideMoney()
                    iv_look_eye.setImageResource(R.mipmap.icon_eye_hide)
                    tv_balance_flag.hide()
                }
                else -> {
                    rtype = 1
                    tv_balance.text = balanceMoney.formatMoney().toString()
                    iv_look_eye.setImageResource(R.mipmap.icon_eye_open)
                    tv_balance_flag.show()
                }
            }
        }
        //显示赠送余额
        ll_looks_content.setOnClickListener {
            when (type) {
                1 -> {
                    type = 2
                    tv_balances.text = tv_balances.text.toString().hideMoney()
                    iv_looks_eye.setImageResource(R.mipmap.icon_eye_hide)
                    tv_balances_flag.gone()
                }
                else -> {
                    type = 1
                    tv_balances.text = expenseMoney.formatMoney().toString()
                    iv_looks_eye.setImageResource(R.mipmap.icon_eye_open)
                    tv_balances_flag.show()
                }
            }
        }
        //充值余额
        tv_recharge.setOnClickListener {
            // When the dialog callback reports 1, BindBankActivity opens with request code 4 and
            // the known idCard and ownerName. A RESULT_OK return then reloads the wallet, which
            // can set bindCard.
            if (bindCard) startActivity<RechargeActivity>() else {
                val dialog = ConfirmDialogFragment()
                dialog.withArguments("left" to "暂不绑定", "right" to "立即绑定", "msg" to "需先绑定银行卡后才能进行充值操作！")
                dialog.setCallback { which, _ ->
                    if (which == 1)
                        startActivityForResult<BindBankActivity>(4, "id_card" to idCard, "owner_name" to ownerName)
                }
                dialog.show(supportFragmentManager, "cds")
            }
        }
        //提现
        tv_withdrawal.setOnClickListener {
            // The withdrawal screen gets the balance value as of the last wallet/home response.
            if (bindCard) startActivity<WithdrawActivity>("balanceMoney" to balanceMoney) else {
                val dialog = ConfirmDialogFragment()
                dialog.withArguments("left" to "暂不绑定", "right" to "立即绑定", "msg" to "需先绑定银行卡后才能进行提现操作！")
                dialog.setCallback { which, _ ->
                    if (which == 1)
                        startActivityForResult<BindBankActivity>(4, "id_card" to idCard, "owner_name" to ownerName)
                }
                dialog.show(supportFragmentManager, "cd")
            }
        }
        //提现明细
        tv_detail.setOnClickListener {
            startActivity<WithdrawRecordsActivity>("balanceMoney" to balanceMoney)
        }
        //账户明细
        tv_finance_detail.setOnClickListener {
            startActivity<FinanceDetailActivity>()
        }
        //钱包开户；开户成功返回 RESULT_OK，onActivityResult 重新加载钱包
        ll_account.setOnClickListener {
            startActivityForResult<AccountActivity>(6)
        }
        //注销账号
        tv_wallet_logout.setOnClickListener {
            val dialog = ConfirmDialogFragment()
            // The callback does nothing, so this dialog only informs the user.
            dialog.withArguments("msg" to "请联系客服注销账号，客服电话:$platform_phone")
            dialog.setCallback { _, _ ->
            }
            dialog.show(supportFragmentManager, "cdp")
        }
        // Runs once per creation, unlike getData, which reruns on every resume.
        getPhoneData()
    }

    override fun onResume() {
        super.onResume()
        // A loading dialog is requested before each wallet fetch.
        showDialog()
        getData()
    }

    /**
     * The response goes to WalletInfoSubscriber, which holds this activity and fills in balances,
     * card state and the identity fields used for bank binding.
     */
    private fun getData() {
        val requestBody = mapOf(
            "id" to userId
        ).toRequestBody()
        val flowable = ApiEndpoints.apiService.post("wallet/home", requestBody).applySchedulers()
        flowable.subscribe(
            WalletInfoSubscriber(
                true,
                this, this,
                this@MyWalletActivity
            )
        )
    }

    /**
     * Request code 8 is checked in onActivityResult, which can reopen this screen.
     */
    private fun buyDeduction() {
        startActivityForResult<BuyDeductionActivity>(8)
    }

    /**
     * Any RESULT_OK, whether from bank binding (4), account opening (6) or buying deduction (8),
     * reloads the wallet. For code 8, an Intent extra "type" of 1 also reopens
     * BuyDeductionActivity. If type is 0, or the extra or Intent is missing, only the reload
     * happens. Other result codes change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            showDialog()
            getData()
            if (requestCode == 8 && data != null  && data.getIntExtra("type", 0) == 1) {
                buyDeduction()
            }
        }
    }

    private fun getPhoneData() {
        val flowable = ApiEndpoints.apiService.post("more/queryAppSet").applySchedulers()
        flowable.subscribe(AppSettingSubscriber(true, this, this, this))
    }

    /**
     * Only the "contactNumber" key is read and other settings are ignored. A null list leaves
     * platform_phone unchanged, a null value becomes "", and if the key appears twice, the later
     * entry wins.
     */
    internal fun refreshData(list: ArrayList<AppSetting>?) {
        list?.let {
            for (setting in it) {
                when (setting.keyStr) {
                    "contactNumber" -> platform_phone = setting.valueStr.orEmpty()
                }
            }
        }
    }
}
