/*
 * Tracks the connection state and the selected server, drives a VpnTunnel, and broadcasts every
 * state change on EventBus. connect and disconnect set the intermediate state first, and the
 * tunnel's callback then moves it to connected or disconnected. Reaching connected sets the
 * session end and starts traffic sampling.
 */
package com.ultra.base

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.UltraApp
import com.ultra.bean.VpnServerBean
import org.greenrobot.eventbus.EventBus
import tunnel.VpnTunnel
import ultra.cyber.MessageEvent
import ultra.cyber.vpn.pro.R

class VpnManager {
    private lateinit var context: Context
    /**
     * Every false from the tunnel, a failed connect included, lands in state 4.
     */
    private val tunnel = VpnTunnel { connected -> if (connected) onConnected() else changeState(4) }

    val isReady get() = ::context.isInitialized

    // 1 connecting, 2 connected, 3 stopping, 4 disconnected
    var state = 4
        private set
    var currentVpnBean = VpnServerBean()
        private set
    /**
     * Reads context, so init must run first or this throws.
     */
    val prepareIntent: Intent? get() = VpnService.prepare(context)

    fun init(context: Context) {
        // The first context wins; later calls are ignored.
        if (!isReady) {
            this.context = context
        }
    }

    fun selectServer(bean: VpnServerBean?) {
        // A null selection keeps the current server.
        if (bean != null) {
            currentVpnBean = bean
        }
    }

    fun connect() {
        changeState(1)
        tunnel.connect(currentVpnBean.serverId)
    }

    fun disconnect() {
        changeState(3)
        tunnel.disconnect()
    }

    private fun onConnected() {
        val app = UltraApp.instance
        // Example: with sessionMinutes 60 the end is now plus 3,600,000 ms. It is set before state
        // 2 is posted, so listeners to that event see the new end.
        app.connectTimer.endTime = System.currentTimeMillis() + app.config.sessionMinutes * 60 * 1000L
        changeState(2)
        app.sampleTraffic(true)
    }

    private fun changeState(newState: Int) {
        state = newState
        EventBus.getDefault().post(MessageEvent(R.id.msg_app_vpn_state_update, newState))
    }
}
