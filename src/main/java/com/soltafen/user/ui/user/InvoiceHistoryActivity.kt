/*
 * Lists the user's past invoices page by page and opens the tapped one in InvoiceDetailActivity.
 * getData fetches the current page, onRefresh resets page to 1, and onLoadMore advances it. A
 * successful first page replaces the list and later pages append.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.soltafen.user.models.Invoice
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.InvoiceRecordAdapter
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_invoice_list.*
import org.jetbrains.anko.startActivity

/**
 * 开票历史
 */
class InvoiceHistoryActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    private var page = 1
    private val mInvoices = arrayListOf<Invoice>()
    private val mAdapter by lazy { InvoiceRecordAdapter(mInvoices) }
    /**
     * Read from MMKV on first use and reused for every page.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_list)
        setTitle("开票历史")
        rv_list.setOnRefreshListener(this)
        rv_list.setAdapter(mAdapter)
        // The tapped invoice is passed whole as "data"; position indexes mInvoices because the
        // adapter shows that list.
        mAdapter.setOnItemClickListener { _, position ->
            startActivity<InvoiceDetailActivity>("data" to mInvoices[position])
        }
        showDialog()
        getData()
    }

    private fun getData() {
        ApiEndpoints.apiService.post("invoice/list", mapOf("userId" to userId, "size" to "20", "current" to "$page").toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<ArrayList<Invoice>>(this) {
                override fun onSuccess(data: ArrayList<Invoice>?, msg: String?) {
                    if (page == 1) mInvoices.clear()
                    if (data.isNullOrEmpty()) {
                        // An empty page 1 shows a no-records text and an empty later page a
                        // no-more text; the list is left as it was.
                        rv_list.setLoadMoreText(if (page == 1) "暂无开票记录" else "没有更多了")
                    } else {
                        mInvoices.addAll(data)
                    }
                    mAdapter.notifyDataSetChanged()
                }
            })
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Ends the pull-to-refresh spinner after a request, whether it came from a refresh or a
        // load-more.
        rv_list.setRefreshing(false)
    }
}
