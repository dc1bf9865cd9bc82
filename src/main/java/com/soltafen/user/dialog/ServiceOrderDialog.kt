/*
 * Shows the user's orders in a bottom-anchored dialog with two lists, both loaded from
 * "order/userOrder/querList". onViewCreated binds the two RecyclerViews to adapters backed by
 * mOrders and mFinishOrders, then requests type "1". That request's success callback starts the
 * type "2" request, and each response is appended to its list. Tapping a row marks it as the sole
 * selected order, passes it to listener with code 1 and closes the dialog.
 */
package com.soltafen.user.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.ScreenUtils
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.visible
import com.tencent.mmkv.MMKV
import com.soltafen.user.adapter.OrderItemAdapter
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.velrero.user.R

class ServiceOrderDialog : BaseDialogFragment<Order>() {

    /**
     * The adapters hold these same list instances, so appending here and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    val mOrders = ArrayList<Order>()
    val mFinishOrders = ArrayList<Order>()
    private val orderAdapter by lazy { OrderItemAdapter(mOrders) }
    private val orderFinishAdapter by lazy {OrderItemAdapter(mFinishOrders)}
    /**
     * Read once from the default MMKV store under "userId". It may be null, and is sent as is in
     * every request body.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Sent as "current" in both requests and stays 1 in this class.
     */
    private var page = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The height comes from screen width, not screen height. For example, a 1080 px wide
        // screen gives (1080 * 0.85).toInt() = 918 px.
        val height = (ScreenUtils.getScreenWidth(this) * 0.85).toInt()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        // With both flags off, outside taps and Back do nothing. Only the close icon or picking an
        // order dismisses the dialog.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_service_order_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.tv_close).setOnClickListener {
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = orderAdapter
        orderAdapter.setOnItemClickListener { _, position ->
            val order = mOrders[position]
            // only one order can be selected across both lists
            mOrders.forEachIndexed { index, item ->
                item.isSelected = index == position
            }
            mFinishOrders.forEach{
                it.isSelected=false
            }
            orderAdapter.notifyDataSetChanged()
            orderFinishAdapter.notifyDataSetChanged()
            // The chosen order is reported with result code 1 before dismiss, so the listener gets
            // it even though the dialog closes right after.
            listener?.onResult(1, order)
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.rv_order).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.rv_order).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rv_order).adapter = orderFinishAdapter
        orderFinishAdapter.setOnItemClickListener { _, position ->
            val order = mFinishOrders[position]
            mFinishOrders.forEachIndexed { index, item ->
                item.isSelected = index == position
            }
            mOrders.forEach {
                it.isSelected=false
            }
            orderAdapter.notifyDataSetChanged()
            orderFinishAdapter.notifyDataSetChanged()
            listener?.onResult(1, order)
            dismiss()
        }
        // Only type "1" is requested here. If it fails, type "2" is never requested and the lower
        // section keeps its layout default.
        getOrderData("1")
    }


    private fun getOrderData(type: String) {
        val body = mapOf(
            Pair("current", page.toString()),
            Pair("userId", userId),
            Pair("size", "20"),
            Pair("type", type)
        )
        ApiEndpoints.apiService.post("order/userOrder/querList", body.toRequestBody()).applySchedulers().subscribe(object : RespSubscriber<ArrayList<Order>>(this@ServiceOrderDialog) {

            override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                // type "1" loaded first, then type "2" follows
                if(type=="1"){
                    // The type "2" call starts before this response is stored. Because it is not
                    // "1", it does not chain any further call.
                    getOrderData("2")
                }
                if (resp != null && resp.isNotEmpty() && arguments != null && arguments?.containsKey("orderId") == true) {
                    // preselect the order passed in the arguments
                    resp.forEach {
                        // If "orderId" is present but holds null, the match falls back to
                        // resp[0].orderNo, so the first returned order becomes selected.
                        if (it.orderNo == (arguments?.getString("orderId") ?: resp[0].orderNo)) {
                            it.isSelected = true
                        }
                    }
                }
                if (resp != null) {
                    if(type=="1"){
                        // Appends to whatever the list already holds.
                        mOrders.addAll(resp)
                    }else{
                        mFinishOrders.addAll(resp)
                    }
                }
                // Visibility is recomputed after each response. After the type "1" reply, the
                // bottom section hides while mFinishOrders is still empty.
                if(mOrders.isEmpty()){
                    requireView().findViewById<LinearLayout>(R.id.ll_top_view).gone();
                }else{
                    requireView().findViewById<LinearLayout>(R.id.ll_top_view).visible();
                }
                if(mFinishOrders.isEmpty()){
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_view).gone();
                }else{
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_view).visible();
                }
                orderAdapter.notifyDataSetChanged()
                orderFinishAdapter.notifyDataSetChanged()
            }

            override fun showToast(): Boolean {
                return true
            }

            // Only the base handling runs here. Lists and section visibility stay as they were.
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)

            }
        })
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
