// Stand-in for the cn.zmyf.netty socket client: the original library cannot be had, so this is a small
// Netty TCP client with its entry points (getInstance, start/stop/connect/reconnect, sendMessage,
// connect-state listeners). Wire format: UTF-8 text, one JSON object per line ending in "\n".
package cn.zmyf.netty

import android.os.Handler
import android.os.Looper
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.util.CharsetUtil
import io.netty.util.concurrent.DefaultThreadFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

enum class State {
    CONNECTING, CONNECTED, DISCONNECTED
}

interface OnConnectListener {
    fun onConnectStateChanged(state: State?)
}

/**
 * Keeps one connection to host:port while started, reconnecting after a drop. Incoming lines and
 * state changes are delivered on the main looper.
 */
class NettyClient private constructor() {

    companion object {
        private const val RECONNECT_SECONDS = 5L
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val MAX_LINE_LENGTH = 64 * 1024
        private val instance = NettyClient()

        @JvmStatic
        fun getInstance(): NettyClient = instance
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<OnConnectListener>()
    private val group by lazy { NioEventLoopGroup(1, DefaultThreadFactory("netty-client", true)) }
    private var host = ""
    private var port = 0
    private var handlers: () -> List<ChannelHandler> = { emptyList() }
    private var messageListener: ((String) -> Unit)? = null
    @Volatile
    private var channel: Channel? = null
    @Volatile
    private var started = false
    @Volatile
    private var state = State.DISCONNECTED
    @Volatile
    private var reconnectNow = false

    /**
     * Server address, the handlers placed after the line codec (made anew for each connection) and
     * the receiver of each incoming line.
     */
    fun init(host: String, port: Int, handlers: () -> List<ChannelHandler>, messageListener: (String) -> Unit) {
        this.host = host
        this.port = port
        this.handlers = handlers
        this.messageListener = messageListener
    }

    /** Connects and keeps reconnecting until stop(). */
    fun start() {
        started = true
        connect()
    }

    fun stop() {
        started = false
        channel?.close()
    }

    /** Connects unless connected or connecting. */
    @Synchronized
    fun connect() {
        if (host.isEmpty() || state != State.DISCONNECTED) return
        setState(State.CONNECTING)
        Bootstrap().group(group)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
            .handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    val pipeline = ch.pipeline()
                    pipeline.addLast(LineBasedFrameDecoder(MAX_LINE_LENGTH))
                    pipeline.addLast(StringDecoder(CharsetUtil.UTF_8))
                    pipeline.addLast(StringEncoder(CharsetUtil.UTF_8))
                    handlers().forEach { pipeline.addLast(it) }
                    pipeline.addLast(InboundHandler())
                }
            })
            .connect(host, port)
            .addListener(ChannelFutureListener { future ->
                if (!future.isSuccess) onDisconnected()
            })
    }

    /** Drops the current connection (if any) and connects again. */
    fun reconnect() {
        started = true
        val current = channel
        if (current == null) {
            connect()
        } else {
            reconnectNow = true
            current.close()
        }
    }

    /** Sends one message line; dropped when not connected. */
    fun sendMessage(message: String) {
        val current = channel
        if (current != null && current.isActive) current.writeAndFlush(message + "\n")
    }

    fun addListener(listener: OnConnectListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: OnConnectListener) {
        listeners.remove(listener)
    }

    private fun setState(newState: State) {
        state = newState
        mainHandler.post { listeners.forEach { it.onConnectStateChanged(newState) } }
    }

    @Synchronized
    private fun onDisconnected() {
        channel = null
        setState(State.DISCONNECTED)
        val delay = if (reconnectNow) 0L else RECONNECT_SECONDS
        reconnectNow = false
        if (started) group.schedule({ if (started) connect() }, delay, TimeUnit.SECONDS)
    }

    private inner class InboundHandler : SimpleChannelInboundHandler<String>() {
        override fun channelActive(ctx: ChannelHandlerContext) {
            channel = ctx.channel()
            setState(State.CONNECTED)
            super.channelActive(ctx)
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            onDisconnected()
            super.channelInactive(ctx)
        }

        override fun channelRead0(ctx: ChannelHandlerContext, msg: String) {
            val listener = messageListener ?: return
            mainHandler.post { listener(msg) }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            ctx.close()
        }
    }
}
