/*
 * Shows a titled screen whose whole content is a ConsumeRecordListFragment placed into
 * R.id.container under the tag "record". The fragment is built lazily through a small factory
 * object the first time onCreate commits it.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.ui.ConsumeRecordListFragment
import com.velrero.user.R

class ConsumeRecordActivity : TitleActivity() {

    private val recordListFragment: ConsumeRecordListFragment by lazy {
        RecordListFragmentFactory.createRecordListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consume_record)
        setTitle("消费记录")
        // Uses replace rather than add, so any fragment already in the container is swapped out
        // instead of stacked on top.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, recordListFragment, "record")
                .commit()
    }

    private object RecordListFragmentFactory {
        fun createRecordListFragment(): ConsumeRecordListFragment {
            return ConsumeRecordListFragment()
        }
    }
}
