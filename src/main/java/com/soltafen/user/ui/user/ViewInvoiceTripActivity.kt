/*
 * Lists the trips of the invoice passed as the serializable "data" extra and puts their count in
 * the title. The list is set to Mode.None because the whole list arrives in the extra.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.soltafen.user.models.Invoice
import com.soltafen.user.ui.user.adapters.InvoiceTripAdapter
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_invoice_list.*

/**
 * 一张发票包含的行程
 */
class ViewInvoiceTripActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_list)
        // A missing extra falls back to a default Invoice instead of failing the cast.
        val invoice = intent.getSerializableExtra("data") as Invoice? ?: Invoice()
        setTitle("共${invoice.list.size}个行程")
        rv_list.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        rv_list.setAdapter(InvoiceTripAdapter(invoice.list))
    }
}
