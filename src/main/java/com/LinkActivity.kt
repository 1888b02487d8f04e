/*
 * Shows the result screen for the server that VpnManager currently holds: a title chosen by the
 * WITH_STATE extra, that server's flag and name, and a back control that closes the screen, and it
 * may also show an interstitial.
 */
package com

import android.widget.ImageView
import android.widget.TextView
import com.ultra.base.BaseVpnActivity
import ultra.cyber.AdPlace
import ultra.cyber.CountryFlags
import ultra.cyber.vpn.pro.R

// The result screen after connecting (WITH_STATE 0), disconnecting (1) or a connection test (2).
class LinkActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_link

    override fun initView() {
        val state = intent.getIntExtra("WITH_STATE", 0)
        // The extra indexes this array directly, so only 0 to 2 are valid; a missing extra gives
        // 0, "Connected".
        findViewById<TextView>(R.id.tv_title).text = arrayOf("Connected", "Disconnected", "Connection test")[state]
        val bean = imContext.getVpnManager().currentVpnBean
        findViewById<ImageView>(R.id.iv_country).setImageResource(CountryFlags.getFlag(bean.countryCode))
        findViewById<TextView>(R.id.tv_name).text = bean.displayName
        findViewById<TextView>(R.id.tv_back).setOnClickListener { finish() }
        // WITH_IN: the interstitial of this state is ready to show.
        if (intent.getBooleanExtra("WITH_IN", false)) {
            // Every state but 0, including the connection test (2), picks the disconnect place.
            val place = if (state == 0) AdPlace.CONNECTED else AdPlace.DISCONNECTED
            // showAd marks the scene unloaded, so a second screen opened with WITH_IN shows
            // nothing until another load of that place fills.
            if (place.isAvailable) {
                place.showAd()
            }
        }
    }
}
