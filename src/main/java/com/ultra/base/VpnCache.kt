/*
 * Holds the server list parsed from a JSON array in the app's raw resources, and announces on
 * EventBus each time the list has been replaced.
 */
package com.ultra.base

import android.content.Context
import com.ultra.bean.VpnServerBean
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import ultra.cyber.MessageEvent
import ultra.cyber.vpn.pro.R

class VpnCache {
    /**
     * Volatile because load runs on the io thread while screens read the list on the main thread;
     * the whole list is swapped in a single write.
     */
    @Volatile
    var allVpnServerList: List<VpnServerBean> = emptyList()
        private set

    // Reads the server list shipped in the app, which stands in for the list server.
    fun load(context: Context) {
        val json = JSONArray(context.resources.openRawResource(R.raw.servers).bufferedReader().use { it.readText() })
        // Every key is required: a missing key or a wrong type throws a JSONException, which keeps
        // the old list and posts no event.
        allVpnServerList = List(json.length()) { index ->
            val item = json.getJSONObject(index)
            VpnServerBean().apply {
                serverId = item.getString("id")
                countryCode = item.getString("country")
                displayName = item.getString("name")
                isBest = item.getBoolean("best")
                isLocked = item.getBoolean("locked")
                addTimeMinutes = item.getInt("addMinutes")
            }
        }
        EventBus.getDefault().post(MessageEvent(R.id.msg_app_vpn_list_loaded))
    }
}
