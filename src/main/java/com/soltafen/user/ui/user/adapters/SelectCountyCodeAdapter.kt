/*
 * Supplies IndexableAdapter with title rows for index headings and content rows for CountryCode
 * entries, each inflated from its own layout with the given context. The create methods return the
 * base library ViewHolder, which is why the bind methods can cast holder to it.
 */
package com.soltafen.user.ui.user.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.CountryCode
import com.velrero.user.R
import me.yokeyword.indexablerv.IndexableAdapter

class SelectCountyCodeAdapter(val context: Context) : IndexableAdapter<CountryCode>() {
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder as ViewHolder).setText(R.id.tv_title, indexTitle)
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
        (holder as ViewHolder).setText(R.id.tv_content, "${entity?.name} +${entity?.code}")
    }

    override fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_title_list_country_code, parent, false))
    }

    override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_country_code, parent, false))
    }

}
