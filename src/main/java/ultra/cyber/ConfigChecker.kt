/*
 * Loads the session length and the add-time interval from a JSON resource into a shared Config,
 * passes the interval on to one ad place, and then reports success.
 */
package ultra.cyber

import android.app.Activity
import org.json.JSONObject
import ultra.cyber.vpn.pro.R

class Config {
    var isLoaded = false
    var sessionMinutes = 0

    // Seconds before time can be added again.
    var addTimeInterval = ""
}

class ConfigChecker(private val activity: Activity, private val config: Config) {
    // Loads the settings shipped in the app once, then hands them to the ad places that carry them.
    fun check(callback: ResultCallback<Config>?) {
        // isLoaded makes later checks on the same Config skip the file.
        if (!config.isLoaded) {
            val json = JSONObject(activity.resources.openRawResource(R.raw.settings).bufferedReader().use { it.readText() })
            config.sessionMinutes = json.getInt("sessionMinutes")
            config.addTimeInterval = json.getString("addTimeInterval")
            config.isLoaded = true
        }
        // Runs on every check, so the ad place gets the interval even when the file was read
        // earlier.
        AdPlace.FUNCTION_ADD_TIME_INTERVAL.adScene.hmAdUnionPlace.extra = config.addTimeInterval
        // onError is never called here; a missing key throws out of check instead.
        callback?.onSuccess(config)
    }
}
