/*
 * Shows a fixed tips layout, titled with the "title" string passed in the launching intent.
 */
package com.soltafen.user.ui.main

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.velrero.user.R

class TipsActivity : TitleActivity() {
    /**
     * A missing extra gives an empty title.
     */
    private val titleDesc by lazy { intent.getStringExtra("title")?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips)
        setTitle(titleDesc)
    }
}
