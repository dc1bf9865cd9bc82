/*
 * Lets a tester override the HTTP base URL and the socket host and port. Save checks the three
 * fields, packs them into a Config serialized with Gson, and stores the JSON in MMKV under
 * "config". Reset deletes that key. Neither handler touches ApiEndpoints itself, and their toasts
 * ask for a restart. When a stored config exists on open, the fields are pre-filled from
 * ApiEndpoints.
 */
package com.soltafen.user.ui.user

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.soltafen.user.models.Config
import com.soltafen.user.net.ApiEndpoints
import com.velrero.user.R
import kotlinx.android.synthetic.main.activity_debug_setting_activty.*

class DebugSettingActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting_activty)
        setTitle("设置请求地址")
        tv_save.setOnClickListener {
            val url = et_content.text.toString().trim()
            val socketAddr = et_content1.text.toString().trim()
            val socketPort = et_content2.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(this, "接口地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (socketAddr.length == 0) {
                Toast.makeText(this, "socket地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (socketPort.length == 0) {
                Toast.makeText(this, "socket端口不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // toIntOrNull guards the toInt call below, so "8080" passes and "80a" is rejected here
            // rather than throwing later.
            if (socketPort.toIntOrNull() == null) {
                Toast.makeText(this, "socket端口格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val config = Config(socketAddr)
            config.baseUrl = url
            config.port = socketPort.toInt()
            val json = Gson().toJson(config)
            val mmkv = MMKV.defaultMMKV()
            mmkv.encode("config", json)
            Toast.makeText(this, "保存成功，重启生效", Toast.LENGTH_SHORT).show()
        }
        tv_reset_default.setOnClickListener {
            val mmkv = MMKV.defaultMMKV()
            mmkv.removeValueForKey("config")
            Toast.makeText(this, "重置成功，重启生效", Toast.LENGTH_SHORT).show()
        }
        val mmkv = MMKV.defaultMMKV()
        val config = mmkv.decodeString("config")
        // With nothing saved, the fields keep whatever the layout defines. A null value and an
        // empty string are treated alike.
        if (config.isNullOrEmpty()) {
            return
        }
        // The values come from ApiEndpoints, not from parsing the stored JSON, so they show what
        // ApiEndpoints reports in the current process.
        et_content.setText(ApiEndpoints.baseUrl)
        et_content1.setText(ApiEndpoints.getServerHost())
        et_content2.setText(ApiEndpoints.getSocketPort().toString())
    }
}
