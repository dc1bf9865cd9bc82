/*
 * Shows a paged list of wallet records. onCreate wires the swipe-refresh list and a date filter,
 * then fetchRecords posts the filter, type code and page to wallet/walletDetail. RecordsSubscriber
 * writes the result into the shared records list that the adapter displays. The page field drives
 * both sides: onRefresh resets it to 1 and onLoadMore increments it before fetching, and the
 * subscriber reads it to decide whether to replace or append rows and which end-of-list text to
 * show.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Record
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.FinanceDetailAdapter
import com.soltafen.user.ui.user.dialogs.FilterFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_finance_detail.*

class FinanceDetailActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    private var type:Int = 0
    private var page = 1
    private var startTime = ""
    private var endTime = ""

    // Owned by the activity and shared by reference with the adapter, so the subscriber changes it
    // in place instead of replacing it.
    private val records = ArrayList<Record>()

    private val adapter : FinanceDetailAdapter by lazy {
        FinanceDetailAdapter(records)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finance_detail)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(adapter)
        tv_left.setOnClickListener {
            onBackPressed()
        }
        tv_title.text = "账户明细"
        tv_right.setOnClickListener {
            FilterFragment().apply {
                // The second callback argument is expected as "start,end". A side equal to 不限
                // becomes empty so that fetchRecords leaves out that bound, and the list then
                // reloads from page 1.
                setCallback { s, e ->
                   if(e!=null){
                       val list = e.split(",")
                       startTime = list[0]
                       endTime = list[1]
                       if(startTime=="不限")startTime=""
                       if(endTime=="不限")endTime=""
                       showDialog()
                       onRefresh()
                   }
                }
            }.show(supportFragmentManager, "sttd")
        }
        showDialog()
        fetchRecords()
    }

    private fun fetchRecords() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Maps type to the code sent to the endpoint; for example, 1 sends "2", and any unlisted
        // value falls back to "-1", the same as 0.
        val urlType = when (type) {
            0 -> "-1"
            1 -> "2"
            2 -> "3"
            3 -> "4"
            4 -> "11"
            else -> "-1"
        }
        val params = mutableMapOf<String, String?>("userId" to userId,
                "type" to urlType,
                "size" to "20",
                "current" to page.toString())
        if (startTime != "" ) {
            params["beginTime"] = startTime
        }
        if (endTime != "" ) {
            params["endTime"] = endTime
        }
        val observable = ApiEndpoints.apiService.post("wallet/walletDetail",
                params.toRequestBody())
        observable.applySchedulers().subscribe(RecordsSubscriber(true,this,this,this))
    }


    class RecordsSubscriber(private val toastEnabled: Boolean, private val view: BaseView, baseView: BaseView, private val activity:FinanceDetailActivity) : RespSubscriber<ArrayList<Record>>(baseView) {
        override fun showToast(): Boolean = toastEnabled

        override fun onSuccess(data: ArrayList<Record>?, msg: String?) {
            // Page 1 means a fresh load, so old rows are dropped; later pages are appended to what
            // is already shown.
            if (activity.page == 1) {
                activity.records.clear()
            }
            if (data != null && data.isNotEmpty()) {
                activity.records.addAll(data)
            } else{
                // An empty result on page 1 means there are no records at all; on a later page it
                // means the list has run out.
                if (activity.page == 1) {
                    activity.mSwipeRefreshLayout.setLoadMoreText("暂无明细")
                } else {
                    activity.mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                }
            }
            activity.adapter.notifyDataSetChanged()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    override fun onRefresh() {
        page = 1
        fetchRecords()
    }

    override fun onLoadMore() {
        // Incremented before the request, so loading more from page 1 asks for current=2 with size
        // 20.
        page++
        fetchRecords()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isRefreshing = false
    }
}
