/*
 * Binds InvoiceTrip rows showing ride time with service name, departure and destination addresses,
 * and the paid amount.
 */
package com.soltafen.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.show
import com.soltafen.user.models.InvoiceTrip
import com.soltafen.user.response.parseCNTime
import com.velrero.user.R

class InvoiceTripAdapter(mData: ArrayList<InvoiceTrip>) : HFRecyclerAdapter<InvoiceTrip>(mData, R.layout.item_list_choose_trip) {
    override fun onBind(holder: ViewHolder, position: Int, data: InvoiceTrip) {
        val tvSelected = holder.getView<TextView>(R.id.tv_selected)
        // Two spaces separate the parseCNTime result from serviceName.
        holder.setText(R.id.tv_start_time, "${data.ridingTime.parseCNTime()}  ${data.serviceName}")
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        // The amount is formatted without any currency symbol.
        holder.setText(R.id.tv_price, "${data.payMoney.formatNumber()}")
        // The selection marker is shown on every bound row; onBind never hides it.
        tvSelected.show()
    }

}
