/*
 * Shows the invoice menu, where four click handlers open other screens. Two of these open a web
 * view whose URL is the API base URL plus a path taken from app settings. Settings come from the
 * CApplication cache when it is non-empty. Otherwise they are fetched from more/queryAppSet behind
 * a non-cancellable dialog and stored back in that cache. In both cases refreshData fills
 * invoiceRule and invoiceHelp from the settings.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.view.View
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.view.BaseView
import com.soltafen.user.application.CApplication
import com.soltafen.user.models.AppSetting
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_invoice.*
import org.jetbrains.anko.startActivity
import java.util.ArrayList
import cn.kt.baselib.utils.applySchedulers

class InvoiceActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        setTitle("开具发票")
        tv_express_invoice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity<InvoiceChooseTripActivity>()
            }
        })
        tv_invoice_history.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity<InvoiceHistoryActivity>()
            }
        })
        tv_invoice_rule.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The URL is built at click time from the current invoiceRule, so a click before
                // the settings arrive opens the bare base URL.
                startActivity<WebViewActivity>("url" to ApiEndpoints.baseUrl + invoiceRule, "title" to "开票规则")
            }
        })
        tv_invoice_help.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity<WebViewActivity>("url" to ApiEndpoints.baseUrl + invoiceHelp, "title" to "操作指引")
            }
        })
        // Use the settings cached in the application when available
        application.run {
            if (this is CApplication) {
                if (!this.appSetting.isEmpty()) {
                    refreshData(this.appSetting)
                    // Returning here skips the dialog and the network request when cached settings
                    // exist.
                    return
                }
            }
        }
        showDialog(canCancel = false)
        getData()
    }

    private var invoiceRule = ""
    private var invoiceHelp = ""

    private fun getData() {
        // The activity is passed as both views and as the target activity, and the true flag makes
        // showToast return true.
        ApiEndpoints.apiService.post("more/queryAppSet").applySchedulers().subscribe(QuerySubscriber(true, this, this, this))
    }

    /**
     * This is a nested class rather than an inner one, so it needs the activity passed in
     * explicitly to update the application cache and call refreshData.
     */
    class QuerySubscriber(
            private val toast: Boolean,
            private val baseView: BaseView, view: BaseView,
            private val activity: InvoiceActivity) : RespSubscriber<ArrayList<AppSetting>>(view) {
        override fun onSuccess(data: ArrayList<AppSetting>?, msgStr: String?) {
            activity.application.run {
                if (this is CApplication) {
                    // A null result is cached as an empty list, so the cache check in onCreate
                    // fails again and the next visit fetches the settings anew.
                    this.appSetting = data ?: ArrayList()
                }
            }
            activity.refreshData(data)
        }

        override fun showToast(): Boolean = toast

        override fun onError(code: Int, msgStr: String) {
            super.onError(code, msgStr)
        }
    }

    private fun refreshData(it: ArrayList<AppSetting>?) {
        // Only the keys invoiceRule and invoiceHelp are used, and all others are ignored. A null
        // valueStr becomes an empty string, and if a key appears twice the later entry wins.
        it?.forEach { setting ->
            if (setting.keyStr == "invoiceRule") {
                invoiceRule = setting.valueStr ?: ""
            } else if (setting.keyStr == "invoiceHelp") {
                invoiceHelp = setting.valueStr ?: ""
            }
        }
    }
}
