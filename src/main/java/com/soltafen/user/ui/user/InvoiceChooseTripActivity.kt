/*
 * Lets the user pick paid trips to invoice together. onCreate only asks for the postage rules.
 * initTripFee shows the postFee and fullMoney held when it is called, and initView wires the list
 * and loads page 1. Each tap or select-all changes isSelected on the orders, and refreshTotal
 * recomputes the count, the sum and the select-all state from them. next copies the chosen orders
 * into an Invoice and opens the info form; a successful form closes this screen too.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.Gson
import com.soltafen.user.models.Invoice
import com.soltafen.user.models.InvoiceTrip
import com.soltafen.user.models.Order
import com.soltafen.user.net.ApiEndpoints
import com.soltafen.user.net.RespSubscriber
import com.soltafen.user.response.toRequestBody
import com.soltafen.user.ui.user.adapters.ChooseTripAdapter
import com.tencent.mmkv.MMKV
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_invoice_choose_trip.*
import org.jetbrains.anko.startActivityForResult

/**
 * 按行程开票：选择已支付、未开票的行程
 */
class InvoiceChooseTripActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    var postFee = 0.0 //邮费
    var fullMoney = 0.0 //包邮金额
    private var page = 1
    private val mOrders = arrayListOf<Order>()
    private val mAdapter by lazy { ChooseTripAdapter(mOrders) }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_choose_trip)
        setTitle("按行程开票")
        showDialog()
        ApiEndpoints.apiService.post("invoice/postFee", mapOf("userId" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(TripFeeSubscriber(true, this, this, this))
    }

    fun initTripFee() {
        // With fullMoney of 0 or less only the fee is shown; e.g. fullMoney 100 and postFee 10
        // says paper invoices of 100 ship free, otherwise 10 is charged.
        tv_fee_tip.text = if (fullMoney > 0) "纸质发票满${fullMoney.formatNumber()}元包邮，不足收取邮费${postFee.formatNumber()}元"
        else "纸质发票收取邮费${postFee.formatNumber()}元"
    }

    fun initView() {
        rv_list.setOnRefreshListener(this)
        rv_list.setAdapter(mAdapter)
        mAdapter.setOnItemClickListener { _, position ->
            mOrders[position].isSelected = !mOrders[position].isSelected
            refreshTotal()
        }
        tv_all.setOnClickListener {
            // Reads the button's state before changing any rows: if every row is selected the tap
            // clears all, otherwise it selects all.
            val all = !tv_all.isSelected
            mOrders.forEach { it.isSelected = all }
            refreshTotal()
        }
        tv_next.setOnClickListener { next() }
        // Runs before any data arrives, so the total starts at zero and select-all starts off.
        refreshTotal()
        getData()
    }

    private fun getData() {
        ApiEndpoints.apiService.post("invoice/orderList", mapOf("userId" to userId, "size" to "20", "current" to "$page").toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                override fun onSuccess(data: ArrayList<Order>?, msg: String?) {
                    // A successful first page replaces the list; later pages append to it.
                    if (page == 1) mOrders.clear()
                    if (data.isNullOrEmpty()) {
                        rv_list.setLoadMoreText(if (page == 1) "暂无可开票行程" else "没有更多了")
                    } else {
                        mOrders.addAll(data)
                    }
                    // Recomputed after each load, so select-all and the total match the rows now
                    // present.
                    refreshTotal()
                }
            })
    }

    private fun refreshTotal() {
        val selected = mOrders.filter { it.isSelected }
        // An empty list never counts as all selected.
        tv_all.isSelected = mOrders.isNotEmpty() && selected.size == mOrders.size
        // A null payMoney counts as 0; e.g. trips of 30.5 and 12 give 42.5.
        tv_total.text = "已选${selected.size}个行程，共${selected.sumOf { it.payMoney ?: 0.0 }.formatNumber()}元"
        // Item clicks only change the model, so the rows are redrawn from here.
        mAdapter.notifyDataSetChanged()
    }

    private fun next() {
        val selected = mOrders.filter { it.isSelected }
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择开票行程", Toast.LENGTH_SHORT).show()
            return
        }
        val gson = Gson()
        val invoice = Invoice().apply {
            // Each Order goes through JSON into an InvoiceTrip, so only fields with matching JSON
            // names carry over.
            list = ArrayList(selected.map { gson.fromJson(gson.toJson(it), InvoiceTrip::class.java) })
        }
        // Request 1 is the code onActivityResult waits for; the money sent is the same sum shown
        // in the total.
        startActivityForResult<PerfectInvoiceInfoActivity>(
            1,
            "ids" to selected.joinToString(",", transform = OrderIdMapper::toOrderId),
            "money" to selected.sumOf { it.payMoney ?: 0.0 },
            "fullMoney" to fullMoney,
            "postFee" to postFee,
            "data" to invoice
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //开票完成
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) finish()
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        rv_list.setRefreshing(false)
    }
}
