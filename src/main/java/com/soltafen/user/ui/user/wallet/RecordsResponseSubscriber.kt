/*
 * Loads pages of wallet records into the activity's shared list and adapter. It reads and writes
 * the activity's page counter, which the activity sets before each request.
 */
package com.soltafen.user.ui.user.wallet

import cn.kt.baselib.view.BaseView

import com.soltafen.user.models.Record
import com.soltafen.user.net.RespSubscriber

import kotlinx.android.synthetic.main.activity_withdraw_records.*

// 钱包明细分页响应：page==1 时先清空，有数据则追加；无数据时首页显示"暂无明细"，其他页显示"没有更多了"
// activity-用于访问 rv_list 和 mRecords
class RecordsResponseSubscriber(
    private val toast: Boolean,
    private val loadingView: BaseView,
    responseView: BaseView,
    private val activity: WithdrawRecordsActivity
) : RespSubscriber<ArrayList<Record>>(responseView) {

    // Runs after the activity has set page, so page == 1 means a refresh. The notify call runs on
    // every path, so an empty first page still clears the list on screen.
    override fun onSuccess(resp: ArrayList<Record>?, msg: String?) {
        if (activity.page == 1) {
            activity.mRecords.clear()
        }
        if (resp != null && resp.isNotEmpty()) {
            activity.mRecords.addAll(resp)
        } else if (activity.page == 1) {
            activity.rv_list.setLoadMoreText("暂无明细")
        } else {
            activity.rv_list.setLoadMoreText("没有更多了")
        }
        activity.mAdapter.notifyDataSetChanged()
    }

    // Returns the flag the activity gave; WithdrawRecordsActivity always passes true.
    override fun showToast(): Boolean {
        return toast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // A failed load-more is asked for again next time.
        if (activity.page > 1) activity.page--
    }
}
