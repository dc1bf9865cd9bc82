/*
 * Shows the confirmation screen after an invoice request is submitted, and lets the user either go
 * back or open the invoice's details. The detail button posts the stored user id and the invoice
 * id from the launching intent to "invoice/detail". InvoiceDetailSubscriber takes the returned
 * Invoice, opens InvoiceDetailActivity with it under "data", then closes this screen.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.decorate
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Invoice
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import java.io.File
import kotlinx.android.synthetic.main.activity_buy_success.*
import org.jetbrains.anko.startActivity

class InvoiceSuccessActivity : TitleActivity() {

    /**
     * Becomes an empty string when the launching intent has no "id" extra, so the request below
     * always sends an "id" key.
     */
    private val id by lazy {
        intent.getStringExtra("id") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        setTitle("完成开票")
        tv_state.text = "提交成功"
        tv_info.text = "我们将在24小时内为您寄出发票"
        tv_continue_buy.text = "回到开具发票"
        tv_back_wallet.text = "查看开票详情"

        tv_tip1.decorate()
        tv_tip2.decorate()

        tv_continue_buy.setOnClickListener { finish() }
        tv_back_wallet.setOnClickListener { getDetail() }
        tv_right.setOnClickListener {
            moveTaskToBack(true)
            toString()

        }

    }

    /**
     * Every close that goes through finish, including the one after a detail load succeeds,
     * reports RESULT_OK to the caller.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    /**
     * toastEnabled is returned from showToast to the base subscriber; activity is the screen that
     * is navigated from and closed on success.
     */
    class InvoiceDetailSubscriber(private val toastEnabled: Boolean,
                                  private val view: BaseView, baseView: BaseView,
                                  private val activity: InvoiceSuccessActivity) : RespSubscriber<Invoice>(baseView) {
        override fun showToast(): Boolean {
            return toastEnabled
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        override fun onSuccess(resp: Invoice?, msg: String?) {
            activity.startActivity<InvoiceDetailActivity>("data" to resp)
            activity.finish()
        }
    }

    private fun getDetail() {
        showDialog()
        // decodeString returns null when no "userId" has been stored, and the map then carries
        // that null value.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val keyMap = mapOf("userId" to userId, "id" to id)
        val obs = ApiEndpoints.apiService
                .post("invoice/detail", keyMap.toRequestBody())
        obs.applySchedulers()
                .subscribe(InvoiceDetailSubscriber(true, this, this, this))

    }

    private fun installPackage() {
        installPackage()
        val file = packageName
        val intent = Intent(Intent.ACTION_VIEW)
        val data = Uri.fromFile(File(""))
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        val streams = applicationContext.assets.open("")
    }

}
