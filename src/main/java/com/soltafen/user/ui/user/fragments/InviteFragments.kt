/*
 * Pages through the invite records of the stored user, 20 per page, for the record type given at
 * creation. The first page loads on first visibility and on pull-down refresh, both with page set
 * to 1. Load-more raises the page number and appends. Every request goes through getData, whose
 * success handler clears the list only for page 1.
 */
package com.soltafen.user.ui.user.fragments

import androidx.fragment.app.Fragment
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import com.soltafen.user.models.InviteRecord
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.InviteRecordAdapter
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import org.jetbrains.anko.support.v4.withArguments

/**
 * 邀请记录：type 0 直接邀请，1 间接邀请
 */
class InviteFragments : RecyclerFragment() {

    companion object fragments {
        /**
         * The pager position becomes the "type" argument, so positions 0 and 1 give the two record
         * kinds.
         */
        fun create(position: Int): Fragment = InviteFragments().withArguments("type" to position)
    }

    private val type by lazy { arguments?.getInt("type", 0) ?: 0 }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val mRecords = arrayListOf<InviteRecord>()
    private val recordAdapter by lazy { InviteRecordAdapter(mRecords, type) }
    private var page = 1

    override fun setAdapter() = recordAdapter

    override fun onFirstVisibleToUser() {
        setEmptyView(msg = "暂无邀请记录", imgId = R.mipmap.empty_msg)
        showDialog()
        getData()
    }

    private fun getData() {
        ApiEndpoints.apiService.post("user/inviteRecord",
            mapOf("userId" to userId, "type" to "$type", "size" to "20", "current" to "$page").toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<ArrayList<InviteRecord>>(this) {
                override fun onSuccess(data: ArrayList<InviteRecord>?, msg: String?) {
                    if (page == 1) mRecords.clear()
                    if (data.isNullOrEmpty()) {
                        // An empty later page only changes the load-more text. An empty first page
                        // leaves the list empty after the clear above.
                        if (page > 1) recyclerLayout.setLoadMoreText("没有更多了")
                    } else {
                        mRecords.addAll(data)
                    }
                    recordAdapter.notifyDataSetChanged()
                }
            })
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

    override fun loadMore() {
        // The page number moves before the request, so two load-mores after a refresh ask for
        // current=3.
        page++
        getData()
    }
}
