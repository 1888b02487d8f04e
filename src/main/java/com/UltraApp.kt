/*
 * Holds the app-wide objects (one VpnManager, the server cache, the settings and the session
 * timer), reached through the static instance set in onCreate. It also samples the device's
 * traffic once a second while connected. Each sample turns cumulative byte counters into
 * per-second speeds and into a download total counted from the moment the connection began.
 */
package com

import android.app.Application
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import com.ultra.base.ConnectTimer
import com.ultra.base.VpnCache
import com.ultra.base.VpnManager
import ultra.cyber.Config

class UltraApp : Application() {
    companion object {
        /**
         * Set in onCreate; reading it earlier throws, since it is lateinit.
         */
        lateinit var instance: UltraApp
    }

    private val vpnManager = VpnManager()
    val vpnCache = VpnCache()
    val config = Config()
    val connectTimer = ConnectTimer()

    // The app has no billing: nobody is premium unless a test sets it.
    var isPremium = false
    val isVpnConnected get() = vpnManager.state == 2
    val isVpnConnecting get() = vpnManager.state == 1

    var totalDownloaded = 0L
    var downloadSpeed = 0L
    var uploadSpeed = 0L
    private var startRx = 0L
    private var lastRx = 0L
    private var lastTx = 0L
    private val trafficHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun getVpnManager() = vpnManager

    // Samples the device's traffic totals once a second while connected; first marks the start
    // of a connection.
    fun sampleTraffic(first: Boolean) {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        if (first) {
            // Drops any pending sample so that a reconnect never runs two one-second loops side by
            // side.
            trafficHandler.removeCallbacksAndMessages(null)
            startRx = rx
            lastRx = rx
            lastTx = tx
        }
        // Speeds are bytes since the previous sample, taken one second earlier; the first sample
        // gives 0. Example: counters at 1536 and then 3072 give a download speed of 1536.
        downloadSpeed = rx - lastRx
        uploadSpeed = tx - lastTx
        totalDownloaded = rx - startRx
        lastRx = rx
        lastTx = tx
        // The loop reschedules itself only while connected, so it stops within a second of leaving
        // state 2.
        if (isVpnConnected) {
            trafficHandler.postDelayed({ sampleTraffic(false) }, 1000)
        }
    }
}
