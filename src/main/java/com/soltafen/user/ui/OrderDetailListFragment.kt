/*
 * Shows the user's orders of one type as a paged list and opens a screen chosen by the order's
 * state when an order is tapped. getData posts the current page, userId, a page size of 20 and
 * type to the order list endpoint. Page 1 replaces mOrders and later pages append to it.
 * pullDownRefresh and loadMore set page before calling getData, which reads it. A tap first
 * fetches the full order, then routes by state, and screens started for a result trigger a refresh
 * when they return RESULT_OK.
 */
package com.soltafen.user.ui

import android.app.Activity
import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import com.tencent.mmkv.MMKV
import com.soltafen.user.adapter.TripAdapter
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R
import org.jetbrains.anko.internals.AnkoInternals

class OrderDetailListFragment : RecyclerFragment() {
    /**
     * Read lazily from the default MMKV store on first use; a missing value goes into the request
     * map as null.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Null when the fragment has no arguments, and the string template then sends "null" as the
     * type.
     */
    private val type by lazy { arguments?.getInt("type", 0) }
    /**
     * The adapter is built on mOrders itself, so changing that list and calling
     * notifyDataSetChanged is enough to refresh rows.
     */
    private val orderAdapter: TripAdapter by lazy { TripAdapter(mOrders) }
    val mOrders = arrayListOf<Order>()
    /**
     * One-based page number, sent as "current".
     */
    private var page = 1

    override fun setAdapter(): TripAdapter = orderAdapter

    override fun onFirstVisibleToUser() {
        // The position indexes mOrders directly because the adapter shares that list.
        orderAdapter.setOnItemClickListener { _, position ->
            getOrderDetail(mOrders[position])
        }
        setEmptyView("暂无行程", imgId = R.mipmap.home_empty)
    }

    override fun onResume() {
        super.onResume()
        // Only the first page is requested again: a later page would be appended a second time.
        if (page == 1) getData()
    }

    private fun getData() {
        ApiEndpoints.apiService.post("order/userOrder/querList", mapOf("current" to "$page", "userId" to userId, "size" to "20", "type" to "$type").toRequestBody()).applySchedulers().subscribe(object : RespSubscriber<ArrayList<Order>>(this@OrderDetailListFragment) {
            override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                // The list is cleared only on success, so a failed refresh keeps the old rows on
                // screen.
                if (page == 1) mOrders.clear()
                if (!resp.isNullOrEmpty()) {
                    mOrders.addAll(resp)
                } else {
                    // An empty later page undoes the increment from loadMore: page 3 coming back
                    // empty sets page to 2, so the next loadMore asks for page 3 again.
                    if (page != 1) {
                        page--
                        recyclerLayout.setLoadMoreText("没有更多了")
                    }
                }
                orderAdapter.notifyDataSetChanged()
            }

            override fun showToast() = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    private fun getOrderDetail(order: Order, type: Int = 0) {
        showDialog(canCancel = false)
        // A null orderId is sent as an empty string.
        ApiEndpoints.apiService.post("order/userOrder/getOrderInfo", mapOf("orderId" to (order.orderId ?: "")).toRequestBody()).applySchedulers().subscribe(object : RespSubscriber<Order>(this@OrderDetailListFragment) {

            override fun onSuccess(resp: Order?, msg: String?) {
                resp?.let {
                    // Open the screen that matches the order state
                    when (it.state) {
                        8, 15 -> {
                            // Request code 0, so a RESULT_OK from this screen reaches
                            // onActivityResult and reloads the list.
                            startActivityForResult(AnkoInternals.createIntent(requireActivity(), OrderPayActivity::class.java, arrayOf("orderId" to it.orderId)), 0)
                        }
                        9 -> {
                            // An already evaluated order opens the finish screen with no result
                            // expected; otherwise the evaluation screen opens with request code 3.
                            if (it.userEvaluation != null)
                                AnkoInternals.internalStartActivity(requireActivity(), OrderFinishActivity::class.java, arrayOf("data_order" to it))
                            else
                                startActivityForResult(AnkoInternals.createIntent(requireActivity(), EvaluateActivity::class.java, arrayOf("data_order" to it)), 3)
                        }
                        20, 21, 22 -> {
                            val phone = it.driverInfo?.phone
                            // The cancel screen is picked by whether the driver's phone is
                            // present; both screens get type 1.
                            if (phone.isNullOrEmpty()) {
                                AnkoInternals.internalStartActivity(requireActivity(), CancelOrder4Activity::class.java, arrayOf("data_order" to it, "type" to 1))
                            } else {
                                AnkoInternals.internalStartActivity(requireActivity(), CancelOrder3Activity::class.java, arrayOf("data_order" to it, "type" to 1))
                            }
                        }
                        else -> {
                            startActivityForResult(AnkoInternals.createIntent(requireActivity(), OrderDetailActivity::class.java, arrayOf("data" to it)), 0)
                        }
                    }
                }
            }

            override fun showToast() = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code counts, so every screen returning RESULT_OK reloads from page 1.
        if (resultCode == Activity.RESULT_OK) {
            pullDownRefresh()
        }
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the pull-down spinner once a request is over, whichever of refresh or load-more
        // started it.
        recyclerLayout.setRefreshing(false)
    }

    override fun pullDownRefresh() {
        page = 1
        getData()
    }

    override fun loadMore() {
        page++
        getData()
    }
}
