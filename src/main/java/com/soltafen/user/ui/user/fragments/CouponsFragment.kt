/*
 * Shows a paged coupon list for the user stored in MMKV, filtered by the "type" argument, which is
 * sent as the request's state field. The first visible callback wires swipe and delete handling
 * and then loads the first page. pullDownRefresh and loadMore change the shared page counter
 * before getData reads it. The two nested subscribers hold the fragment, edit its mCoupons list
 * and page, and then refresh couponAdapter.
 */
package com.soltafen.user.ui.user.fragments

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.widget.SwipeItemLayout
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Coupon
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.CouponAdapter
import com.velrero.user.R
import org.jetbrains.anko.support.v4.withArguments

class CouponsFragment : RecyclerFragment() {

    /**
     * Read once, on first use; an empty string is used when no userId is stored.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId", "") }
    private val mCoupons = ArrayList<Coupon>()
    private val couponAdapter by lazy {
        CouponAdapter(mCoupons)
    }

    companion object {
        /**
         * Puts type into the arguments bundle; the lazy type below reads it back and falls back to
         * 0 when no arguments are set.
         */
        fun instance(type: Int) = CouponsFragment().apply {
            withArguments("type" to type)
        }
    }

    private val type by lazy {
        arguments?.getInt("type", 0) ?: 0
    }

    override fun onFirstVisibleToUser() {
        // Only non-zero types get the swipe touch listener.
        if (type != 0) {
            recyclerLayout.mRecyclerView.addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(context))
        }
        couponAdapter.run {

            setOnItemClickListener { v, position ->
                val coupon = mCoupons[position]
                // Only clicks on the tv_delete view start a delete; any other click is ignored.
                if (v?.id == R.id.tv_delete) {
                    delete(coupon)
                }
            }
        }
        showDialog()
        getData()
    }

    override fun setAdapter() = couponAdapter

    /**
     * Pages are counted from 1 and requested 20 at a time.
     */
    private var page = 1

    private fun getData() {
        val params = mapOf("userId" to userId,
                "state" to "$type",
                "current" to "$page",
                "size" to "20")
        ApiEndpoints.apiService.post("coupon/list", params.toRequestBody())
                .applySchedulers()
                .subscribe(ListSubscriber(true, this, this, this))
    }

    class ListSubscriber(private val toastEnabled: Boolean,
                         private val view: BaseView,
                         baseView: BaseView?,
                         private val fragment: CouponsFragment) : RespSubscriber<ArrayList<Coupon>>(baseView) {
        override fun showToast() = toastEnabled

        override fun onSuccess(data: ArrayList<Coupon>?, msg: String?) {
            // A page-1 result replaces the list and later pages append, so a refresh drops the old
            // rows.
            if (fragment.page == 1) fragment.mCoupons.clear()
            if (!data.isNullOrEmpty()) {
                fragment.mCoupons.addAll(data)
            } else {
                // An empty result shows one load-more text on the first page and another on later
                // pages.
                if (fragment.page == 1) {
                    fragment.recyclerLayout.setLoadMoreText("暂无优惠券")
                } else {
                    fragment.recyclerLayout.setLoadMoreText("没有更多了")
                }
            }
            fragment.couponAdapter.notifyDataSetChanged()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // A failed load-more is asked for again next time.
            if (fragment.page > 1) fragment.page--
        }

    }

    private fun delete(coupon: Coupon) {
        showDialog()
        // A coupon with a null id is sent with an empty string as its id.
        ApiEndpoints.apiService.post("coupon/delete", mapOf("id" to (coupon.id ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(DeleteSubscriber(true, this, this, this, coupon))
    }

    class DeleteSubscriber(private val toastEnabled: Boolean,
                           private val view: BaseView,
                           baseView: BaseView?,
                           private val fragment: CouponsFragment,
                           private val coupon: Coupon) : RespSubscriber<JsonObject>(baseView) {
        override fun showToast() = toastEnabled

        override fun onSuccess(data: JsonObject?, msg: String?) {
            Toast.makeText(fragment.requireActivity(), "删除成功", Toast.LENGTH_SHORT).show()
            // Removes the coupon captured at click time from the local list without reloading from
            // the server.
            fragment.mCoupons.remove(this.coupon)
            fragment.couponAdapter.notifyDataSetChanged()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

    override fun loadMore() {
        super.loadMore()
        // Incremented before getData so that the request asks for the next page.
        page++
        getData()
    }

}
