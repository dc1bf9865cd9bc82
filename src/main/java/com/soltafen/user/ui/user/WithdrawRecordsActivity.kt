/*
 * Shows a paged list of wallet records with the balance passed in by the caller. onCreate wires
 * the list, shows the balance, opens a dialog and loads page 1. getData posts the page, type and
 * date filters to wallet/walletDetail. RecordsSubscriber writes the reply into mRecords through
 * the activity, replacing the rows on page 1 and appending on later pages. Pull-to-refresh resets
 * to page 1, load-more moves to the next page, and onRequestFinish stops the refresh indicator.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Record
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.WithdrawRecordAdapter
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_withdraw_records.*
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatNumber

class WithdrawRecordsActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * An index from 0 to 4 that getData maps to the server's type code; any other value asks for
     * all records.
     */
    private var type=0
    /**
     * One-based page number sent as "current"; RecordsSubscriber reads it to choose between
     * replacing and appending rows.
     */
    private var page = 1
    private var start = ""// 日期筛选
    private var end = ""// 日期筛选
    private val mRecords = arrayListOf<Record>()
    /**
     * The adapter wraps the same mRecords list that RecordsSubscriber changes, so
     * notifyDataSetChanged shows those changes.
     */
    private val mAdapter by lazy { WithdrawRecordAdapter(mRecords) }
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_records)

        rv_list.setLayoutManager(LinearLayoutManager(this))
        rv_list.setOnRefreshListener(this)
        rv_list.setAdapter(mAdapter)

        val balanceMoney = intent.getDoubleExtra("balanceMoney", 0.0)
        // A missing extra falls back to 0.0, which is still formatted and shown.
        tv_balance.text = balanceMoney.formatNumber().toString()

        img_back.setOnClickListener {
            finish()
        }
        showDialog()
        getData()
    }

    private fun getData() {
        // type：2充值 3体现 4利息 11转账转入转出，-1为全部
        var selectType = when (type) {
            // For example, type 2 sends "3".
            0 -> {
                "-1"
            }
            1 -> {
                "2"
            }
            2 -> {
                "3"
            }
            3 -> {
                "4"
            }
            4 -> {
                "11"
            }
            else -> {
                "-1"
            }
        }
        // For example, page 3 with no dates sends size 20 and current 3, with no beginTime or
        // endTime.
        val params = mutableMapOf("userId" to userId, "type" to selectType, "size" to "20", "current" to "$page")
        // An empty string means no filter, so the key is left out of the request.
        if (start != "") {
            params["beginTime"] = start
        }
        if (end != "") {
            params["endTime"] = end
        }
        ApiEndpoints.apiService
                        .post("wallet/walletDetail", params.toRequestBody()).applySchedulers()
                .subscribe(
                        RecordsSubscriber(
                                true,
                                this,
                                this,
                                this
                        )
                )
    }

    override fun onRefresh() {
        // The page is reset before fetching so the subscriber clears the old rows.
        page = 1
        getData()
    }

    override fun onLoadMore() {
        // For example, going from page 2 to 3 requests page 3; if that fails, onError sets the
        // page back to 2.
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        rv_list.setRefreshing(false)

    }

    private class RecordsSubscriber(val toastEnabled: Boolean, val view: BaseView, val activity: WithdrawRecordsActivity, subscriberView: BaseView) : RespSubscriber<ArrayList<Record>>(subscriberView) {
        override fun onSuccess(resp: ArrayList<Record>?, msg: String?) {
            // Page 1 replaces the list; later pages append to it.
            if (activity.page == 1) {
                activity.mRecords.clear()
            }
            // An empty reply keeps the current rows and only changes the footer text, which
            // depends on whether this is page 1.
            if (resp.isNullOrEmpty()) {
                if (activity.page == 1) {
                    activity.rv_list.setLoadMoreText("暂无明细")
                } else {
                    activity.rv_list.setLoadMoreText("没有更多了")
                }
            } else {
                activity.mRecords.addAll(resp)
            }
            // The adapter is notified in every case, so a cleared list with an empty first page is
            // also shown.
            activity.mAdapter.notifyDataSetChanged()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // A failed load-more is asked for again next time.
            if (activity.page > 1) activity.page--
        }

        override fun showToast(): Boolean {
            // Toasts follow the flag given at construction, which getData sets to true.
            return toastEnabled
        }
    }
}
