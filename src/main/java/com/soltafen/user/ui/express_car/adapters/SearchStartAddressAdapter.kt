package com.soltafen.user.ui.express_car.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.SearchResult
import com.velrero.user.R

/**
 * Address search rows: an input tip or a POI, name over address.
 */
class SearchStartAddressAdapter(mData: ArrayList<SearchResult>) : HFRecyclerAdapter<SearchResult>(mData, R.layout.item_list_search_address) {
    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        val tip = data.tip
        val poi = data.poit
        holder.setText(R.id.tv_name, tip?.name ?: poi?.title)
        holder.setText(R.id.tv_address, if (tip != null) "${tip.district ?: ""}${tip.address ?: ""}" else poi?.snippet)
    }
}
