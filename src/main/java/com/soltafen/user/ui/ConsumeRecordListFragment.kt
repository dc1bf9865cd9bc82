/*
 * Shows a paged list of finished consume records fetched from the wallet endpoint, and opens an
 * order screen chosen by the order's state when a row is tapped. The page counter drives both
 * paths: pull-to-refresh resets it to 1 and load-more increments it, and both then call getData.
 * OrdersPageSubscriber clears the shared mOrders list on page 1, appends otherwise, and then
 * notifies the adapter that reads that same list. A result of RESULT_OK from a screen opened for
 * result reloads the list from page one.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.tencent.mmkv.MMKV
import com.soltafen.user.adapter.ConsumeAdapter
import com.soltafen.user.models.ConsumeRecord
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class ConsumeRecordListFragment : RecyclerFragment() {
    /**
     * One-based page index sent as "current". loadMore raises it before the request, and onSuccess
     * lowers it again when a later page comes back empty, so the next load-more asks for that same
     * page.
     */
    private var page = 1
    /**
     * The adapter holds this same list, so every change here must be followed by
     * notifyDataSetChanged.
     */
    val mOrders = ArrayList<ConsumeRecord>()
    /**
     * Read once, on first access; later changes to the stored value are not seen for the rest of
     * this fragment's life.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    private val orderAdapter by lazy {
        ConsumeAdapter(mOrders)
    }
    override fun setAdapter(): ConsumeAdapter {
        return orderAdapter
    }

    override fun onFirstVisibleToUser() {
        // The position indexes mOrders directly, so it relies on the adapter showing exactly this
        // list in order.
        orderAdapter.setOnItemClickListener { _, position ->
            val item=mOrders[position]
            val orderId=item.orderId
            getOrderDetail(orderId!!)
        }
        setEmptyView("无数据", imgId = R.mipmap.home_empty)
    }

    override fun onResume() {
        super.onResume()
        // Each resume requests the first page again while only it is shown; later pages stay as
        // loaded, since one requested again would be appended a second time.
        if (page == 1) getData()
    }

    /**
     * Requests the current page in a fixed size of 20; the subscriber decides from page whether to
     * replace or append.
     */
    private fun getData() {
        ApiEndpoints.apiService.post(
            "wallet/orderFinish",
            mapOf(
                "current" to "$page",
                "userId" to userId,
                "size" to "20"
            ).toRequestBody()

        ).applySchedulers()
            .subscribe(OrdersPageSubscriber(true, this@ConsumeRecordListFragment, this))
    }

    /**
     * 订单列表
     * 有分页
     */
    class OrdersPageSubscriber(private val showToastFlag: Boolean, view: BaseView, private val fragment: ConsumeRecordListFragment) : RespSubscriber<ArrayList<ConsumeRecord>>(view) {
        override fun showToast(): Boolean {
            return showToastFlag
        }

        /**
         * For example, if page 3 returns an empty list, page falls back to 2 and the "no more"
         * text is shown; if page 1 is empty, the list is only cleared.
         */
        override fun onSuccess(resp: ArrayList<ConsumeRecord>?, msg: String?) {
            val newOrders = resp
            if (fragment.page == 1) {
                //第一页 则重新赋值
                fragment.mOrders.clear()
            }
            if (newOrders.isNullOrEmpty()) {
                if (fragment.page != 1) {
                    //没有数据了
                    --fragment.page
                    fragment.recyclerLayout.setLoadMoreText("没有更多了")
                }
            } else {
                fragment.mOrders.addAll(newOrders)
            }
            // Called even when nothing was added, so a cleared first page is redrawn as empty.
            fragment.orderAdapter.notifyDataSetChanged()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
    private fun getOrderDetail(orderId: String?) {
        // A non-cancelable dialog blocks further taps while the order detail loads.
        showDialog(canCancel = false)
        ApiEndpoints.apiService.post(
            "order/userOrder/getOrderInfo",
            hashMapOf(
                "orderId" to (orderId ?: "")
            ).toRequestBody()
        ).applySchedulers()
            .subscribe(OrderInfoSubscriber(true, this@ConsumeRecordListFragment, this))
    }
    class OrderInfoSubscriber(
        private val showToastFlag: Boolean,
        view: BaseView,
        private val fragment: ConsumeRecordListFragment
    ) : RespSubscriber<Order>(view) {
        override fun showToast(): Boolean {
            return showToastFlag
        }
        override fun onSuccess(resp: Order?, msg: String?) {
            val order = resp
            if (order != null) {
                // open the screen that matches the order state
                when (order.state) {
                    8, 15 -> {
                        fragment.startActivityForResult<OrderPayActivity>(0,
                            "orderId" to order.orderId)
                    }
                    9->{
                        if (order.userEvaluation == null) {
                            fragment.startActivityForResult<EvaluateActivity>(3, "data_order" to order)
                        } else {
                            fragment.startActivity<OrderFinishActivity>("data_order" to order)

                        }
                    }
                    20, 21, 22->{
                        fragment.startActivity<CancelOrder3Activity>("data_order" to order,"type" to 1)
                    }
                    else -> {
                        fragment.startActivityForResult<OrderDetailActivity>(0, "data" to order)
                    }
                }
            }
        }
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code counts; screens opened with plain startActivity never return a result
        // here.
        if (resultCode == Activity.RESULT_OK) {
            pullDownRefresh()
        }
    }
    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the refresh spinner after each request, whether it succeeded or failed.
        recyclerLayout.isRefreshing = false
    }

    override fun pullDownRefresh() {
        page = 1
        getData()
    }

    override fun loadMore() {
        // For example, page 2 becomes 3, and that result is appended below the existing records.
        ++page
        getData()
    }
}
