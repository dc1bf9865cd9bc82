/*
 * Lists the user's trips as swipeable tabs, one OrderDetailListFragment per title in the
 * order_tabs array. Each page gets a type argument one higher than its position. onCreate attaches
 * the adapter, selects the first page and then binds mTabLayout to the pager.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.ui.OrderDetailListFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_my_trips.*
import org.jetbrains.anko.support.v4.withArguments

class MyTripsActivity : TitleActivity() {
    private val titles  by lazy { resources.getStringArray(R.array.order_tabs) }

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                val fragment = OrderDetailListFragment()

                // Types are 1-based, so position 0 passes type 1 and position 2 passes type 3.
                fragment.withArguments("type" to (position + 1))

                return fragment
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
        setContentView(R.layout.activity_my_trips)

        setTitle(getString(R.string.str_home_my_trips))
        // With the limit equal to the tab count, every page stays alive after it is first created.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mViewPager.currentItem = 0
        mTabLayout.setViewPager(mViewPager)
    }
}
