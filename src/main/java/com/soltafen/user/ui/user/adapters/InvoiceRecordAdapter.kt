/*
 * Binds Invoice rows showing the creation time in the "yyyy年MM月dd日 HH:mm" pattern, the invoice
 * kind, the state text and the formatted amount.
 */
package com.soltafen.user.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.formatNumber
import com.soltafen.user.models.Invoice
import com.velrero.user.R

class InvoiceRecordAdapter(mData: ArrayList<Invoice>):HFRecyclerAdapter<Invoice>(mData, R.layout.item_user_list_invoice_record){
    override fun onBind(holder: ViewHolder, position: Int, data: Invoice) {
        val createTime = data.createTime
        // A null createTime skips parsing and hands null to setText.
        holder.setText(R.id.tv_time, if (createTime != null) DateUtils.formatDate(DateUtils.parseDate(createTime), "yyyy年MM月dd日 HH:mm") else null)
        val invoiceType = data.type
        // Only type 1 gets the paper-invoice label; every other value, including unknown ones, is
        // labeled electronic.
        holder.setText(R.id.tv_type, when(invoiceType){ 1-> "纸质发票" else -> "电子发票"})
        holder.setText(R.id.tv_mode_type, data.stateStr)
        holder.setText(R.id.tv_money, data.invoiceMoney.formatNumber())
    }

}
