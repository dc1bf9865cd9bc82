package com.soltafen.user.ui

import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import cn.kt.baselib.activity.BaseActivity
import com.tencent.mmkv.MMKV
import com.soltafen.user.fragments.GuideImageFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseActivity() {
    private val imagesRes = arrayOf(R.mipmap.page1, R.mipmap.page2, R.mipmap.page3)
    private val pageAdapter by lazy {
        object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return GuideImageFragment.instance(position, "res:///${imagesRes[position]}")
            }

            override fun getCount(): Int {
                return imagesRes.size
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The flag is written in `onCreate`, before any page is viewed, so leaving the guide at
        // once still records it as seen.
        MMKV.defaultMMKV().encode("isFirst", false)

        mViewPager.adapter = pageAdapter
        // A limit of 3 is at least the page count, so every page stays loaded after it is first
        // created.
        mViewPager.offscreenPageLimit = 3
    }
}
