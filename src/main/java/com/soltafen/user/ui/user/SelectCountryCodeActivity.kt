/*
 * Shows the area codes from the country_codes string array in an indexable list, and hands the
 * tapped one back through setResult before closing.
 */
package com.soltafen.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.soltafen.user.models.CountryCode
import com.soltafen.user.ui.user.adapters.SelectCountyCodeAdapter
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_select_country_code.*

/**
 * Area codes grouped by country name; the chosen one goes back as the "code" extra (e.g. "86").
 */
class SelectCountryCodeActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        setTitle("选择国家和地区")
        val adapter = SelectCountyCodeAdapter(this)
        indexableLayout.setAdapter(adapter)
        adapter.setDatas(resources.getStringArray(R.array.country_codes).map {
            // Each array entry must read "name,code". An entry with no comma makes the
            // destructuring throw, and anything after a second comma is dropped.
            val (name, code) = it.split(",")
            CountryCode(name).apply { this.code = code }
        })
        adapter.setOnItemContentClickListener { _, _, _, entity ->
            setResult(Activity.RESULT_OK, Intent().putExtra("code", entity.code))
            finish()
        }
    }
}
