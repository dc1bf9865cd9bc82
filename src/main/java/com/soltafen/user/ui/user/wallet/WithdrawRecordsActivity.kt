/*
 * Shows a paged list of wallet records. onCreate wires the swipe-refresh list, shows the balance
 * passed in the intent, and loads page 1. onRefresh resets page to 1 and onLoadMore increments it,
 * then getData posts the filter. RecordsResponseSubscriber reads page, fills mRecords, notifies
 * mAdapter, and steps page back if a later page fails.
 */
package com.soltafen.user.ui.user.wallet

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Record
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.ui.user.adapters.WithdrawRecordAdapter
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

import io.reactivex.Flowable

import kotlinx.android.synthetic.main.activity_withdraw_records.*

import okhttp3.ResponseBody

// 钱包明细列表 Activity；userId 从 MMKV 读取一次。
class WithdrawRecordsActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Current page, counting from 1. It is public so the subscriber can read it and decrement it
     * after a failed load-more.
     */
    var page = 1
    private var type = 0
    private var start = ""
    private var end = ""
    /**
     * Backing list shared with the adapter by reference. The subscriber mutates it in place, so it
     * must not be reassigned.
     */
    val mRecords = ArrayList<Record>()
    val mAdapter: WithdrawRecordAdapter by lazy { WithdrawRecordAdapter(mRecords) }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_records)
        rv_list.setLayoutManager(LinearLayoutManager(this))
        rv_list.setOnRefreshListener(this)
        rv_list.setAdapter(mAdapter)

        // Falls back to 0.0 when the extra is missing.
        val balanceMoney = intent.getDoubleExtra("balanceMoney", 0.0)
        tv_balance.text = balanceMoney.formatMoney().toString()
        img_back.setOnClickListener { finish() }
        showDialog()
        getData()
    }

    // 拼成 filter body 传给 base/bizUserWallet/detail，按 page 分页
    private fun getData() {
        // Maps the local type index to the code sent as the type filter. Index 0 and any index
        // outside 0 to 4 both send "-1".
        val staticType = when (type) {
            0 -> "-1"
            1 -> "2"
            2 -> "3"
            3 -> "4"
            4 -> "11"
            else -> "-1"
        }
        val model = HashMap<String, String?>().apply {
            put("userId", userId)
            put("type", staticType)
            // An empty start or end leaves that time bound out of the model instead of sending an
            // empty value.
            if (start != "") put("beginTime", start)
            if (end != "") put("endTime", end)
        }
        // Twenty records per page, and the current page number goes as current, both sent as
        // strings.
        val condition = mapOf<String, Any>(
            "model" to model,
            "size" to 20.toString(),
            "current" to page.toString()
        )

        val records: Flowable<ResponseBody> = ApiEndpoints.apiService
            .post("base/bizUserWallet/detail", condition.toRequestBody())
        // The activity serves as loading view, response view and data holder, so results land in
        // its own list and adapter.
        records.applySchedulers().subscribe(RecordsResponseSubscriber(true, this, this, this))
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    /**
     * Increments before fetching; if that page fails, the subscriber decrements it, so the next
     * load-more asks for the same page again.
     */
    override fun onLoadMore() {
        ++page
        getData()
    }

    /**
     * Hides the refresh spinner whenever the base class reports a request has finished.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        rv_list.setRefreshing(false)
    }
}
