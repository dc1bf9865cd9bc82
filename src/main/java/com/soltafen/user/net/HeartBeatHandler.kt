/*
 * Sends a heartbeat through the shared NettyClient whenever Netty reports the channel as
 * writer-idle, and ignores other idle states. Each heartbeat carries the stored user id and the
 * app's current latitude and longitude. It is skipped while no user id is stored or either
 * coordinate is 0.0.
 */
package com.soltafen.user.net

import cn.zmyf.netty.NettyClient
import com.tencent.mmkv.MMKV
import com.soltafen.user.application.CApplication
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.timeout.IdleState
import io.netty.handler.timeout.IdleStateEvent
import org.json.JSONObject

class HeartBeatHandler : ChannelDuplexHandler() {

    override fun userEventTriggered(ctx: ChannelHandlerContext?, evt: Any?) {

        // Passing the event on first lets later handlers still receive it.
        super.userEventTriggered(ctx, evt)
        if (evt is IdleStateEvent) {
            when (evt.state()) {
                IdleState.WRITER_IDLE -> {
                    sendHeart(ctx)
                }
                else -> {}
            }
        }

    }

    private fun sendHeart(ctx: ChannelHandlerContext?) {
        val hashMap = HashMap<String, String>()
        hashMap["code"] = "10"
        val userId =
            MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) return
        if (CApplication.lat == 0.0 || CApplication.lng == 0.0) return
        val map = mapOf("lat" to CApplication.lat, "lon" to CApplication.lng, "id" to userId)
        val data = JSONObject(map).toString()
        hashMap["data"] = data //经纬度信息位json字符串
        // This produces, for example, {"code":"10","data":"{\"lat\":..,\"lon\":..,\"id\":..}"},
        // where data stays a nested JSON string.
        val json = JSONObject(hashMap)
        NettyClient.getInstance().sendMessage(json.toString())
    }

}
