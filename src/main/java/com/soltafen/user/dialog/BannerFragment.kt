/*
 * Shows the banners as a horizontal, page-snapping list in a frameless dialog. Tapping a banner
 * opens its url in WebViewActivity when it has one, and closes the dialog either way.
 */
package com.soltafen.user.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.soltafen.user.models.Banner
import com.velrero.user.R
import org.jetbrains.anko.support.v4.startActivity

/**
 * Home adverts (argument "data": the banners), one page each; tapping one opens its page.
 */
class BannerFragment : DialogFragment() {

    /**
     * Read lazily from the Serializable argument. A missing or differently typed value gives an
     * empty list, and so an empty pager.
     */
    private val banners by lazy {
        @Suppress("UNCHECKED_CAST")
        (arguments?.getSerializable("data") as? ArrayList<Banner>) ?: arrayListOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Done here because the dialog's window exists by now. It stretches the window to full
        // width and sizes its height to the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_banner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = object : BaseRecyclerAdapter<Banner>(banners, R.layout.item_banner) {
            override fun onBind(holder: ViewHolder, position: Int, data: Banner) {
                holder.setImageUrl(R.id.iv_banner, data.image)
                holder.setText(R.id.tv_banner_title, data.title)
            }
        }
        // The adapter was built from the same list, so the clicked position indexes banners
        // directly.
        adapter.setOnItemClickListener { _, position ->
            val banner = banners[position]
            if (!banner.url.isNullOrEmpty()) {
                startActivity<WebViewActivity>("url" to banner.url, "title" to banner.title)
            }
            // The dialog is dismissed whether or not a page opened, so tapping a banner without a
            // url just closes it.
            dismiss()
        }
        val list = view.findViewById<RecyclerView>(R.id.rv_banner)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        // PagerSnapHelper brings every fling to rest on a single banner, so the list behaves as
        // pages.
        PagerSnapHelper().attachToRecyclerView(list)
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
    }
}
