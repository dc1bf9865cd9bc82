/*
 * Shows invite records as swipeable tabbed pages. A ViewPager gets a lazily built
 * FragmentPagerAdapter whose page count and titles come from a string-array resource and whose
 * pages come from InviteFragments. The tab strip is attached to the pager once the adapter is in
 * place.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.CommonUtils
import com.soltafen.user.ui.user.fragments.InviteFragments
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_invite_records.*

class InviteRecordsActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_records)
        setTitle(getString(R.string.str_invite_records))
        // Reading mAdapter here triggers its lazy creation, and it must be set before setViewPager
        // so the tab strip can read page titles.
        mViewPager.adapter = mAdapter
        mViewPager.offscreenPageLimit = 2
        mTabLayout.setViewPager(mViewPager)
        CommonUtils.setupTabLayout(mTabLayout)
    }

    private val mTitles by lazy {
        resources.getStringArray(com.velrero.user.R.array.invite_record_tabs)
    }

    private val mAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return InviteFragments.fragments.create(position)
            }

            /**
             * The page count follows the title array, so a new title entry adds a page and create
             * must handle that position.
             */
            override fun getCount(): Int = mTitles.size

            override fun getPageTitle(position: Int): CharSequence? {
                return mTitles[position]
            }
        }
    }
}
