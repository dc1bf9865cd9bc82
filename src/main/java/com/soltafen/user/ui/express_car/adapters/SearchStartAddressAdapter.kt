/*
 * Binds a search result that holds either an input tip or a POI, preferring the tip's text, and
 * lists the result's sub-entries as tappable lines under it. A sub-entry tap reports its index and
 * the row position to the listener set through setAddressClickListener.
 */
package com.soltafen.user.ui.express_car.adapters

import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.SearchResult
import com.velrero.user.R

/**
 * Address search rows: an input tip or a POI, name over address, and a POI's sub-POIs under it.
 */
class SearchStartAddressAdapter(mData: ArrayList<SearchResult>) : HFRecyclerAdapter<SearchResult>(mData, R.layout.item_list_search_address) {
    private var addressClickListener: AddressClickListener? = null

    fun setAddressClickListener(listener: AddressClickListener) {
        addressClickListener = listener
    }

    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        val tip = data.tip
        val poi = data.poit
        holder.setText(R.id.tv_name, tip?.name ?: poi?.title)
        // A tip's address is district followed by address, with null parts left out; e.g. a tip
        // with only an address shows just that address.
        holder.setText(R.id.tv_address, if (tip != null) "${tip.district ?: ""}${tip.address ?: ""}" else poi?.snippet)
        val subs = holder.getView<LinearLayout>(R.id.ll_sub)
        // Rows are recycled, so old sub-lines are removed before adding; otherwise they would pile
        // up on every bind.
        subs.removeAllViews()
        data.subData.forEachIndexed { index, sub ->
            val view = TextView(subs.context)
            view.text = sub.subName
            view.setPadding(0, 8, 24, 0)
            view.setOnClickListener { addressClickListener?.onItemClick(index, position) }
            subs.addView(view)
        }
    }

    /** A tap on the sub-POI at index of the row at position. */
    interface AddressClickListener {
        fun onItemClick(index: Int, position: Int)
    }
}
