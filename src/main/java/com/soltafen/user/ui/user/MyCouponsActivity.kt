/*
 * Shows the user's coupons as swipeable tabs. The tab-title string array sets both the page count
 * and each tab label, and a lazily built pager adapter makes one CouponsFragment per position.
 * onCreate attaches that adapter to mViewPager before binding mTabLayout to the pager.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.ui.user.fragments.CouponsFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_my_coupons.*

class MyCouponsActivity : TitleActivity() {

    private val titles  by lazy { resources.getStringArray(R.array.coupons_tabs) }

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return CouponsFragment.instance(position)
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupons)

        setTitle(getString(R.string.str_home_my_coupons))
        // An offscreen limit equal to the tab count keeps every page alive once it has been
        // created.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mTabLayout.setViewPager(mViewPager)
    }
}
