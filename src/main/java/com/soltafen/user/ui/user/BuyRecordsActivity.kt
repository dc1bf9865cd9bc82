/*
 * Lists purchase records page by page. getData posts the user id and the current page, and
 * onRefresh and onLoadMore move page before calling it. Page 1 replaces the list and later pages
 * append, so the rows stay in the order they were fetched.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.soltafen.user.models.Deduction
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.BuyRecordAdapter
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_buy_records.*

/** The ride-credit packages bought (expenseMoney/record), 20 a page. */
class BuyRecordsActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    // Shared by getData and both listeners; it changes before the request is sent, so onSuccess
    // reads the page that was asked for.
    private var page = 1
    private val records = ArrayList<Deduction>()
    private val adapter by lazy { BuyRecordAdapter(records) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_records)
        setTitle("购买记录")
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(adapter)
        showDialog()
        getData()
    }

    private fun getData() {
        val params = mapOf("userId" to MMKV.defaultMMKV().decodeString("userId"), "current" to "$page", "size" to "20")
        ApiEndpoints.apiService.post("expenseMoney/record", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<ArrayList<Deduction>>(this) {
                override fun onSuccess(data: ArrayList<Deduction>?, msg: String?) {
                    // Cleared only when a first-page response succeeds, so a failed refresh keeps
                    // the old rows.
                    if (page == 1) records.clear()
                    // An empty page shows a no-records text on page 1 and a no-more text on later
                    // pages; the list is left unchanged.
                    if (data.isNullOrEmpty()) mSwipeRefreshLayout.setLoadMoreText(if (page == 1) "暂无购买记录" else "没有更多了")
                    else records.addAll(data)
                    adapter.notifyDataSetChanged()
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
        // Stops the pull-to-refresh spinner, whichever of onRefresh or onLoadMore started the
        // request.
        mSwipeRefreshLayout.isRefreshing = false
    }
}
