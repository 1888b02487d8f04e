/*
 * Wraps the ad network in scenes. A plain scene loads a banner view; an interstitial scene shows a
 * full-screen ad and can defer that until a load completes; a reward scene also reports when its
 * ad grants the reward. Each AdPlace constant owns one scene named after its lowercased name, and
 * every outcome is posted on EventBus as a MessageEvent whose data is that scene name.
 */
package ultra.cyber

import adnetwork.AdNetwork
import android.view.View
import com.UltraApp
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import ultra.cyber.vpn.pro.R

class HmAdUnionPlace {
    var extra = ""
}

// A place's ads, loaded from the ad network; a plain scene is a banner.
open class AdScene(val sceneName: String) {
    val hmAdUnionPlace = HmAdUnionPlace()
    var isLoaded = false
        protected set
    private var banner: View? = null
    /**
     * Throws if read before a banner load has filled, or after release.
     */
    val bannerView: View get() = banner!!

    // True when loaded or a load has started, false when none can start: premium users get no ads.
    fun load(force: Boolean): Boolean {
        if (UltraApp.instance.isPremium) {
            return false
        }
        // force reloads even a scene that is already loaded.
        if (isLoaded && !force) {
            return true
        }
        // isLoaded is set from the result before the subclass hook runs, so the hooks see the
        // current value.
        return AdNetwork.load { filled ->
            isLoaded = filled
            if (filled) onLoaded() else onFailed()
        }
    }

    protected open fun onLoaded() {
        banner = AdNetwork.bannerView(UltraApp.instance)
        post(R.id.msg_ad_common_scene_loaded)
    }

    protected open fun onFailed() {}

    fun release() {
        banner = null
        isLoaded = false
    }

    protected fun post(what: Int) {
        EventBus.getDefault().post(MessageEvent(what, sceneName))
    }
}

open class InterstitialScene(sceneName: String) : AdScene(sceneName) {
    private var showWhenLoaded = false

    override fun onLoaded() {
        post(R.id.msg_ad_interstitial_loaded)
        // Set by requestShow when nothing was loaded, so a pending request turns into a show as
        // soon as a load fills.
        if (showWhenLoaded) {
            show()
        }
    }

    override fun onFailed() {
        showWhenLoaded = false
        post(R.id.msg_ad_interstitial_all_failed)
    }

    fun requestShow() {
        if (isLoaded) {
            show()
        } else {
            showWhenLoaded = true
            // If this load cannot start, the request stays pending until a later load of the scene
            // fills.
            load(false)
        }
    }

    fun show() {
        showWhenLoaded = false
        // Clearing isLoaded first means each loaded ad is shown at most once; isAvailable stays
        // false until another load fills.
        isLoaded = false
        display()
    }

    protected open fun display() {
        AdNetwork.show(null) { post(R.id.msg_ad_interstitial_closed) }
    }
}

class RewardScene(sceneName: String) : InterstitialScene(sceneName) {
    var isRewarded = false
        private set

    // Called once, when the next shown ad grants its reward.
    var onReward: (() -> Unit)? = null

    override fun display() {
        // Reset on each display so that isRewarded reflects only the latest ad.
        isRewarded = false
        AdNetwork.show({
            isRewarded = true
            onReward?.invoke()
            // Cleared after use, so a reward action set for one ad never runs for a later one.
            onReward = null
            post(R.id.msg_ad_unlock_reward)
        }) { post(R.id.msg_ad_unlock_close) }
    }
}

enum class AdPlace(scene: (String) -> AdScene) {
    MAIN_BANNER(::AdScene),
    MAIN_BANNER_ONLINE(::AdScene),
    CONNECTED(::InterstitialScene),
    DISCONNECTED(::InterstitialScene),
    SPLASH(::InterstitialScene),
    ADD_TIME(::RewardScene),
    ADD_TIME_2(::InterstitialScene),
    UNLOCK_SERVER(::RewardScene),
    UNLOCK_FASTER_SERVER(::RewardScene),
    EXIT_APP(::InterstitialScene),
    DISCONNECT_ASK(::InterstitialScene),
    FUNCTION_ADD_TIME_INTERVAL(::AdScene);

    /**
     * Example: ADD_TIME gets a RewardScene named "add_time"; Locale.ROOT keeps that name the same
     * under any device language.
     */
    val adScene = scene(name.lowercase(Locale.ROOT))
    val sceneName get() = adScene.sceneName
    val isAvailable get() = adScene.isLoaded

    fun prepare(force: Boolean) = adScene.load(force)

    /**
     * The cast throws for banner places such as MAIN_BANNER.
     */
    fun showAd() = (adScene as InterstitialScene).show()

    fun requestShow() = (adScene as InterstitialScene).requestShow()

    fun release() = adScene.release()
}
