package com.soltafen.user.ui.login

import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.tencent.mmkv.MMKV
import com.soltafen.user.fragments.GuideImageFragment
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : cn.kt.baselib.activity.BaseActivity() {

	private val imagesRes = arrayOf(R.mipmap.page1, R.mipmap.page2, R.mipmap.page3)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_guide)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN)
		// Written on creation, so leaving before the last page still counts as having seen the
		// guide.
		MMKV.defaultMMKV().encode("isFirst", false)
		mViewPager.adapter = pageAdapter
		mViewPager.offscreenPageLimit = 3
	}

	private val pageAdapter by lazy {
		object : FragmentStatePagerAdapter(supportFragmentManager) {

			override fun getItem(position: Int): Fragment =
					GuideImageFragment.instance(position, "res:///" + imagesRes[position])

			override fun getCount(): Int = imagesRes.size
		}
	}
}
