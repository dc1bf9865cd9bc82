/*
 * Displays one guide page image from a URL in its arguments once the page first becomes visible.
 * instance() stores position and url as arguments, which the lazy fields read back. Only the page
 * at position 2 also offers an enter button, which opens MainActivity and closes the host
 * activity.
 */
package com.soltafen.user.fragments

import androidx.fragment.app.Fragment
import cn.kt.baselib.fragment.BaseFragment
import com.soltafen.user.ui.MainActivity
import com.velrero.user.R
import kotlinx.android.synthetic.main.fragment_guide_image.*
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments
import cn.kt.baselib.utils.show

class GuideImageFragment : BaseFragment() {

    companion object {
        fun instance(position: Int, url: String): Fragment = GuideImageFragment().apply {
            withArguments(
                    "position" to position,
                    "url" to url
            )
        }
    }

    private val url by lazy {
        arguments?.getString("url")
    }

    private val position by lazy {
        // This is nullable: with no arguments it is null, never 2, so the button stays hidden.
        arguments?.getInt("position", 0)
    }

    override fun onFirstVisibleToUser() {
        imageView.setImageURI(url)
        // Only the page at position 2 shows and wires up tv_enter.
        if (position == 2){
            tv_enter.show()
            tv_enter.setOnClickListener {
                startActivity<MainActivity>()
                activity?.finish()
            }
        }
    }

    override fun contentViewId() = R.layout.fragment_guide_image

}
