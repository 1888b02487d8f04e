/*
 * Runs the main VPN screen: it keeps a four-state connection code (connectionState) in step with
 * the VPN manager and maps each code to the widgets through onVpnStateChanged and
 * updateConnectionUi. A connect tap flows onConnectClicked → tryConnectVpn → connectIfAvailable →
 * prepareVpnConnection → onActivityResult(1) → startVpnConnection, with an unlock dialog placed
 * before it for locked servers. State codes reach the screen from the manager when the screen is
 * set up and later as msg_app_vpn_state_update events. Ad callbacks in onAdMessage and delayed
 * actions in handleAction, posted with postAction, open LinkActivity, swap banners and run the
 * add-time cooldown. The flags connectRequested, connectAdShown and skipConnectedAd share state
 * between the state-2 handler, the connected-ad callback and the 20-second fallback action, so
 * their order matters.
 */
package com

import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout

import com.skyfishjy.library.RippleBackground
import com.ultra.base.BaseVpnActivity
import com.ultra.bean.VpnServerBean
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import ultra.cyber.AdPlace
import ultra.cyber.Analytics
import ultra.cyber.ConfigChecker
import ultra.cyber.ConnectHintDialog
import ultra.cyber.ConnectingDialog
import ultra.cyber.CorTaskSign
import ultra.cyber.CountryFlags
import ultra.cyber.DisconnectDialog
import ultra.cyber.MessageEvent
import ultra.cyber.NoticeDialog
import ultra.cyber.ResultCallback
import ultra.cyber.RewardScene
import ultra.cyber.ServerListDialog
import ultra.cyber.TimeFormatter
import ultra.cyber.ToastUtil
import ultra.cyber.UnlockServerDialog
import ultra.cyber.vpn.pro.R

class MainActivity : BaseVpnActivity(), DrawerLayout.DrawerListener, View.OnClickListener,
    ResultCallback<Any>,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Set the first time onReady passes, so the notice dialog is not shown again; resetNoticeShown
     * clears it.
     */
    var noticeShown = false
    /**
     * Set by the 20-second fallback when the connected interstitial had not loaded in time; a
     * later load of that ad is then ignored once and this flag is cleared.
     */
    var skipConnectedAd = false
    /**
     * Set when the connected interstitial loads and LinkActivity is opened for it; the 20-second
     * fallback checks it so the connected screen is not opened twice by that path.
     */
    var connectAdShown = false
    /**
     * While true, updateConnectionInfo returns at once, which also stops its once-per-second
     * re-post of the count-down tick.
     */
    var paused = false
    /**
     * Time in ms of the last accepted connect tap, used for the 1500 ms debounce in
     * onConnectClicked.
     */
    var lastClickTime = 0L
    /**
     * A locked server that is waiting for its unlock ad; the reward message selects it and clears
     * it, and tryConnectVpn selects it if it is still set.
     */
    var pendingServer: VpnServerBean? = null
    /**
     * Created lazily by startConnectingAnimation and dismissed and cleared when updateConnectionUi
     * reaches its connected case.
     */
    var connectingDialog: ConnectingDialog? = null
    /**
     * One-shot switch: the next onCheckedChanged call is consumed and resets it, so that call
     * neither connects nor asks to disconnect.
     */
    var ignoreCheckChange = false

    // 1 connecting, 2 connected, 3 stopping, 4 disconnected
    var connectionState = 4
    /**
     * True while the system VPN permission screen is open; onResume returns early while it is set;
     * a declined permission or reaching state 2 clears it.
     */
    var waitingVpnPermission = false
    /**
     * When set at state 4, a disconnect-delay action is posted 1 s later, which stops the VPN and
     * clears it; in tryConnectVpn it also lets a locked server connect without the unlock dialog.
     */
    var disconnectDelayed = false


    /**
     * True only from startVpnConnection until the next state 2, or until connect() throws; it
     * tells the state-2 handler that this screen started the connection, so the connected-ad flow
     * should run.
     */
    var connectRequested = false
    /**
     * The running pulse on the add-time button; it is cancelled before a new one replaces it and
     * whenever the screen leaves the connected look.
     */
    var pulseAnimation: AnimatorSet? = null

    /**
     * The VPN manager is set up with the application context here, after super, so it is ready
     * before initView and the other lifecycle callbacks use it.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        initVpnManager(base.applicationContext)
    }

    fun initVpnManager(context: Context) {
        UltraApp.instance.getVpnManager().init(context)
    }

    fun resetNoticeShown() {
        noticeShown = false
    }

    fun skipNextCheckChange() {
        ignoreCheckChange = true
    }


    override fun onPause() {
        super.onPause()

        paused = true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * Wires the click targets, picks the best server, loads the main banner for non-premium users
     * and then applies the manager's current state. loadCurrentServer runs before
     * onVpnStateChanged so that a state-2 pass reads the selected server for the flag and name.
     */
    @SuppressLint("CutPasteId")
    override fun initView() {
        Analytics.get(imContext).logEvent("enter_main")
        intent.getBooleanExtra("WITH_OPEN_UPGRADE", false)
        findViewById<AppCompatImageView>(R.id.iv_menu).run {
            setOnClickListener(this@MainActivity)
        }

        findViewById<AppCompatImageView>(R.id.iv_trigger).setOnClickListener(this)

        checkVpnListEmpty()
        loadCurrentServer()
        if (!imContext.isPremium) {

            AdPlace.MAIN_BANNER.adScene.load(false)
        }
        onVpnStateChanged(imContext.getVpnManager().state)

        findViewById<TextView>(R.id.tv_add_time).setOnClickListener { requestAddTime() }

        findViewById<TextView>(R.id.tv_watch).setOnClickListener { requestAddTimeOnWatch() }
        findViewById<TextView>(R.id.tv_test).setOnClickListener(this)


        findViewById<AppCompatImageView>(R.id.iv_menu).setOnClickListener(this)
        ConfigChecker(this, imContext.config).check(null)
        // The dialog's choice comes back as a msg_server_select event, handled in onMessageEvent.
        findViewById<RelativeLayout>(R.id.layout_server).setOnClickListener { ServerListDialog(this).showDialog() }
        // The connect button goes through onConnectClicked, which applies the debounce and ignores
        // taps while connecting or stopping.
        findViewById<AppCompatImageView>(R.id.iv_btn_connect).setOnClickListener { onConnectClicked() }
    }

    /**
     * The offline and online banner containers are filled one at a time: showing this banner first
     * releases the online banner and empties its container. The early return keeps a second banner
     * view from being added when one is already shown.
     */
    fun showMainBanner() {

        if (findViewById<FrameLayout>(R.id.layout_ad_container_online).childCount > 0) {
            AdPlace.MAIN_BANNER_ONLINE.release()
            findViewById<FrameLayout>(R.id.layout_ad_container_online).removeAllViews()
        }
        if (findViewById<FrameLayout>(R.id.layout_ad_container).childCount > 0) {
            return
        }
        findViewById<FrameLayout>(R.id.layout_ad_container).removeAllViews()

        val mainView = AdPlace.MAIN_BANNER.adScene.bannerView

        // LayoutTransition animates the banner view as it is added to the container.
        findViewById<FrameLayout>(R.id.layout_ad_container).layoutTransition =
            LayoutTransition()
        findViewById<FrameLayout>(R.id.layout_ad_container).addView(mainView)
    }

    /**
     * Mirror of showMainBanner for the connected banner: it releases and clears the offline
     * banner, then adds the online banner view unless one is already there.
     */
    fun showOnlineBannerAd() {
        if (findViewById<FrameLayout>(R.id.layout_ad_container).childCount > 0) {
            AdPlace.MAIN_BANNER.release()
            findViewById<FrameLayout>(R.id.layout_ad_container).removeAllViews()
        }


        if (findViewById<FrameLayout>(R.id.layout_ad_container_online).childCount > 0) {
            return
        }

        findViewById<FrameLayout>(R.id.layout_ad_container_online).removeAllViews()

        val onlineBannerView = AdPlace.MAIN_BANNER_ONLINE.adScene.bannerView


        findViewById<FrameLayout>(R.id.layout_ad_container_online).layoutTransition =
            LayoutTransition()
        findViewById<FrameLayout>(R.id.layout_ad_container_online).addView(onlineBannerView)
    }


    /**
     * Runs delayed actions posted with postAction, keyed by resource id.
     */
    override fun handleAction(what: Int) {
        when (what) {
            // Opens the disconnected screen (WITH_STATE 1) and stops the VPN. The
            // disconnected-interstitial close handler does the same and removes any pending copy
            // of this action.
            R.id.action_delay_for_disconnected -> {
                val intent = Intent(this, LinkActivity::class.java)
                intent.putExtra("WITH_IN", true)
                intent.putExtra("WITH_STATE", 1)
                startActivity(intent)
                stopVpnConnection()
            }

            // Posted 1 s after state 4 is reached while disconnectDelayed is set; it stops the VPN
            // and clears the flag.
            R.id.msg_app_server_disconnect_delay -> {
                stopVpnConnection()
                disconnectDelayed = false
            }

            // Starts the permission and connect flow only when the manager reports it is ready.
            R.id.msg_app_vpn_switch_connnect_delay -> if (imContext.getVpnManager().isReady) {
                prepareVpnConnection()
            }

            // Fires 20 s after state 2 when the connected interstitial was prepared. If the ad has
            // not loaded by then, it shows the connected UI, opens LinkActivity with WITH_IN false
            // and sets skipConnectedAd so a late load is ignored.
            R.id.msg_app_connected_wait_ad -> if (imContext.isVpnConnected) {
                if (!connectAdShown) {
                    skipConnectedAd = true
                    findViewById<TextView>(R.id.tv_connection_state).text = "CONNECTED"

                    updateConnectionUi(0)

                    intent = Intent(this, LinkActivity::class.java)
                    intent.putExtra("WITH_IN", false)
                    startActivity(intent)
                }
            }

            // Count-down tick: updateConnectionInfo refreshes the labels and posts the next tick
            // while connected.
            R.id.msg_app_vpn_count_down -> updateConnectionInfo()
        }
    }

    /**
     * Routes ad lifecycle messages; the message id gives the event and sceneName tells which
     * placement sent it.
     */
    override fun onAdMessage(what: Int, sceneName: String) {
        when (what) {
            R.id.msg_ad_interstitial_loaded -> when (sceneName) {
                // The connected interstitial has loaded: LinkActivity opens with WITH_IN true and
                // WITH_STATE 0, the connected UI is applied, and connectAdShown makes the
                // 20-second fallback do nothing.
                AdPlace.CONNECTED.sceneName -> {

                    // The fallback already showed the connected screen, so this late load is
                    // dropped and the one-shot flag is reset.
                    if (skipConnectedAd) {
                        skipConnectedAd = false
                        return
                    }

                    Intent(this, LinkActivity::class.java).let { intent ->
                        intent.putExtra("WITH_IN", true)
                        intent.putExtra("WITH_STATE", 0)
                        startActivity(intent)
                    }
                    updateConnectionInfo()
                    findViewById<TextView>(R.id.tv_connection_state).text =
                        "Connected".toUpperCase(
                            Locale.ROOT
                        )
                    updateConnectionUi(0)
                    connectAdShown = true
                }
            }

            R.id.msg_ad_interstitial_closed -> {
                when (sceneName) {

                    // After the disconnected interstitial closes, the delayed-disconnect action is
                    // removed, the disconnected screen opens and the VPN is stopped.
                    AdPlace.DISCONNECTED.sceneName -> {
                        removeAction(R.id.action_delay_for_disconnected)
                        Intent(this, LinkActivity::class.java).let { intent ->
                            intent.putExtra("WITH_IN", true)
                            intent.putExtra("WITH_STATE", 1)
                            startActivity(intent)
                        }
                        stopVpnConnection()
                    }


                    AdPlace.SPLASH.sceneName -> {
                    }

                    // The add-time ad has closed: the button cooldown starts and the session end
                    // moves later by addTimeMinutes minutes. For example, 30 minutes adds 30 × 60
                    // × 1000 = 1,800,000 ms to endTime.
                    AdPlace.ADD_TIME_2.sceneName -> {
                        startAddTimeCountdown()
                        imContext.connectTimer.endTime +=
                            imContext.getVpnManager().currentVpnBean.addTimeMinutes * 60 * 1000
                    }
                }
            }


            // A banner has loaded; its scene name picks the container, and the other banner is
            // released.
            R.id.msg_ad_common_scene_loaded -> if (AdPlace.MAIN_BANNER.sceneName == sceneName) {
                showMainBanner()
            } else if (AdPlace.MAIN_BANNER_ONLINE.sceneName == sceneName) {
                showOnlineBannerAd()
            }

            // Every source for a placement failed to load.
            R.id.msg_ad_interstitial_all_failed -> when (sceneName) {

                AdPlace.ADD_TIME_2.sceneName -> {

                    // requestAddTime disabled the button; with no ad to show, it is enabled again
                    // here.
                    findViewById<TextView>(R.id.tv_add_time).isEnabled = true
                }
                AdPlace.CONNECTED.sceneName -> {
                    // With no connected ad, there is no late load to skip, so the flag is cleared.
                    skipConnectedAd = false
                }

                AdPlace.UNLOCK_SERVER.sceneName -> {
                }
            }

            // The unlock reward was earned: the pending server becomes the selection and the
            // server row is refreshed.
            R.id.msg_ad_unlock_reward -> if (pendingServer != null) {
                imContext.getVpnManager().selectServer(pendingServer)
                pendingServer = null
                updateServerInfo()
            }


            // Closing the faster-server unlock ad always tries to connect. Closing the server
            // unlock ad connects only if its reward scene reports the reward as earned.
            R.id.msg_ad_unlock_close -> if (sceneName == AdPlace.UNLOCK_FASTER_SERVER.sceneName) {
                tryConnectVpn()
            } else if (sceneName == AdPlace.UNLOCK_SERVER.sceneName) {
                (AdPlace.UNLOCK_SERVER.adScene as? RewardScene)?.let {
                    if (it.isRewarded) {
                        tryConnectVpn()
                    }
                }
            }
        }
    }


    /**
     * Selects pendingServer if one is set, without clearing it. A locked server then connects only
     * for premium users, while a connection is in progress or while disconnectDelayed is set; in
     * all other cases the unlock dialog is shown. An unlocked server goes straight to
     * connectIfAvailable.
     */
    fun tryConnectVpn() {
        pendingServer?.let {
            imContext.getVpnManager().selectServer(it)
        }
        if (imContext.getVpnManager().currentVpnBean.isLocked) {
            if (imContext.isPremium || imContext.isVpnConnecting || disconnectDelayed) {
                connectIfAvailable()
            } else {
                val vpnServerBean = imContext.getVpnManager().currentVpnBean
                UnlockServerDialog(
                    this,
                    vpnServerBean
                ).showDialog()
            }
        } else {
            connectIfAvailable()
        }
    }

    /**
     * Shows the flag and display name of the manager's current server.
     */
    fun updateServerInfo() {
        val vpnServerBean = imContext.getVpnManager().currentVpnBean
        findViewById<AppCompatImageView>(R.id.iv_country).setImageResource(CountryFlags.getFlag(vpnServerBean.countryCode))
        findViewById<AppCompatTextView>(R.id.tv_name).text = imContext.getVpnManager().currentVpnBean.displayName
    }

    fun checkVpnListEmpty() {
        UltraApp.instance.vpnCache.allVpnServerList.isEmpty()
    }

    /**
     * Only the task named "fetch_vpn" reloads the server choice; other task names are ignored.
     */
    override fun onTaskCompleted(corTaskSign: CorTaskSign) {
        if (corTaskSign.name == "fetch_vpn") {
            checkVpnListEmpty()
            loadCurrentServer()
        }
    }

    /**
     * Selects the last server in the cached list whose isBest is true. With an empty list or no
     * best server, a default-constructed VpnServerBean is selected. For example, the list
     * [A(best), B, C(best)] selects C.
     */
    fun loadCurrentServer() {
        var bestServerBean = VpnServerBean()
        val vpnServerBeans = UltraApp.instance.vpnCache.allVpnServerList
        for (vpnServerBean in vpnServerBeans) {
            if (vpnServerBean.isBest) {
                bestServerBean = vpnServerBean
            }
        }

        imContext.getVpnManager().selectServer(bestServerBean)

        updateServerInfo()
    }

    override fun onTaskStarted(corTaskSign: CorTaskSign) {

    }

    override fun useEventBus(): Boolean {
        return true
    }


    override fun onFinish() {

    }

    /**
     * Clears paused. Premium users, a pending permission request and the connecting (1) and
     * stopping (3) states return early. Otherwise the counters are refreshed if a connection
     * exists, and the exit interstitial is loaded if it is not already loaded.
     */
    override fun onResume() {
        super.onResume()

        paused = false

        if (imContext.isPremium) {
            return
        }


        if (waitingVpnPermission) {
            return
        }

        if (connectionState == 3 || connectionState == 1) {


            return
        }

        if (imContext.isVpnConnecting || imContext.isVpnConnected) {
            updateConnectionInfo()
        }

        val exitInterstitial = AdPlace.EXIT_APP.adScene
        if (!exitInterstitial.isLoaded) {
            exitInterstitial.load(false)
        }
    }

    /**
     * Handles app events; messageEvent.data is cast to the type each id expects, an Int for state
     * updates and a VpnServerBean for server choices.
     */
    override fun onMessageEvent(messageEvent: MessageEvent) {
        when (messageEvent.what) {
            // Closing the unlock dialog resets the UI to state 4 unless the screen is connecting
            // or connected; a stopping state is reset too.
            R.id.msg_unlock_dialog_dismiss -> {
                if (connectionState != 2 && connectionState != 1) {
                    onVpnStateChanged(4)
                }
            }

            R.id.msg_app_vpn_state_update -> {
                onVpnStateChanged(messageEvent.data as Int)
            }

            R.id.msg_app_vpn_list_loaded -> {
                checkVpnListEmpty()
                loadCurrentServer()
            }

            // The server can be changed only in state 4. A locked choice is kept as pendingServer
            // and opens the unlock dialog, while an unlocked choice clears any pending server and
            // is selected at once.
            R.id.msg_server_select -> {
                if (connectionState != 4) {
                    ToastUtil.show(
                        "Please stop current vpn server first."
                    )
                    return
                }
                val vpnServerBean = messageEvent.data as VpnServerBean
                if (vpnServerBean.isLocked) {
                    pendingServer = vpnServerBean
                    UnlockServerDialog(
                        this,
                        vpnServerBean
                    ).showDialog()
                } else {
                    pendingServer = null
                    imContext.getVpnManager().selectServer(vpnServerBean)

                    updateServerInfo()
                }
            }

            else -> {}
        }
    }


    /**
     * Called on entering state 2: it loads the connected banner and the ads used when leaving the
     * connection (exit and the two disconnect placements).
     */
    fun preloadConnectedAds() {
        AdPlace.MAIN_BANNER_ONLINE.adScene.load(false)
        val exitInterstitial = AdPlace.EXIT_APP.adScene
        if (!exitInterstitial.isLoaded) {
            exitInterstitial.load(false)
        }

        AdPlace.DISCONNECTED.adScene.load(false)
        AdPlace.DISCONNECT_ASK.adScene.load(false)
    }

    /**
     * Does nothing while paused. Speeds are shown only while connected. For non-premium users, the
     * time left is endTime minus now, shown as "Last time …" when it is positive. While connected,
     * the next tick is posted 1000 ms later; removing the pending tick first keeps at most one
     * queued. Once the time left is 0 or less, the text is left as it is and no tick is posted, so
     * the loop ends.
     */
    fun updateConnectionInfo() {
        if (paused) {
            return
        }

        if (imContext.isVpnConnected) {
            findViewById<TextView>(R.id.tv_speed_download).text =
                formatBytes(UltraApp.instance.downloadSpeed) + " /s"
            findViewById<TextView>(R.id.tv_speed_up).text =
                formatBytes(UltraApp.instance.uploadSpeed) + " /s"
            findViewById<TextView>(R.id.tv_speed_download).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.tv_speed_up).visibility =
                View.VISIBLE
        } else {
            // The download label goes INVISIBLE and keeps its space, while the upload label goes
            // GONE and collapses.
            findViewById<TextView>(R.id.tv_speed_download).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.tv_speed_up).visibility =
                View.GONE
        }
        if (!imContext.isPremium) {
            val countTime =
                imContext.connectTimer.endTime - System.currentTimeMillis()
            if (!imContext.getVpnManager().currentVpnBean.isLocked) {
                if (countTime > 0) {
                    findViewById<TextView>(R.id.connect_time_count).text =
                        "Last time " + TimeFormatter.format(
                            countTime
                        ) + "."
                    if (imContext.isVpnConnected) {
                        removeAction(R.id.msg_app_vpn_count_down)
                        postAction(1000, R.id.msg_app_vpn_count_down)
                    }
                }
            } else {
                if (countTime > 0) {
                    findViewById<TextView>(R.id.connect_time_count).text =
                        "Last time " + TimeFormatter.format(
                            countTime
                        ) + "."
                    if (imContext.isVpnConnected) {
                        removeAction(R.id.msg_app_vpn_count_down)
                        postAction(1000, R.id.msg_app_vpn_count_down)
                    }
                }


            }
        }
    }

    /**
     * connectRequested is set before connect() so that the state-2 handler, which may run as a
     * result of the call, sees it. If connect() throws, the flag is reset and the exception is
     * only printed.
     */
    fun startVpnConnection() {

        Analytics.get(imContext).logEvent("start_connect")
        Analytics.get(imContext)
            .logEvent("connect_server_" + imContext.getVpnManager().currentVpnBean.serverId)
        try {
            connectRequested = true
            imContext.getVpnManager().connect()
        } catch (e: Exception) {
            connectRequested = false
            e.printStackTrace()
        }
    }

    /**
     * Disconnects only when the manager is ready; failures are printed and the UI waits for the
     * next state event.
     */
    fun stopVpnConnection() {
        if (imContext.getVpnManager().isReady) {
            try {
                imContext.getVpnManager().disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 1 is the VPN permission request made in prepareVpnConnection. A declined
            // permission starts no connection and ends the wait.
            1 -> if (resultCode == RESULT_OK) startVpnConnection() else waitingVpnPermission = false
        }
    }


    fun openTrigger() {
        launch(TriggerActivity::class.java)
    }

    /**
     * The menu opens AboutActivity with request code 3001. The test button opens LinkActivity with
     * WITH_STATE 2 only in state 2; in any other state it shows the hint dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_menu -> {
                startActivityForResult(
                    Intent(this, AboutActivity::class.java),
                    3001
                )
            }

            R.id.iv_trigger -> openTrigger()
            R.id.tv_test -> if (connectionState == 2) {
                val intent = Intent(this, LinkActivity::class.java)
                intent.putExtra("WITH_STATE", 2)
                startActivity(intent)
            } else {
                ConnectHintDialog(this).showDialog()
            }

        }
    }

    override fun onSuccess(value: Any) {

    }

    override fun onReady() {
        super.onReady()
        if (isBlocked()) {
            return
        }
        // NoticeDialog is shown once per activity instance unless resetNoticeShown clears
        // the flag.
        if (!noticeShown) {
            noticeShown = true
            NoticeDialog(this).showDialog()
        }
    }

    /**
     * Works only in state 2. The button stays disabled until the add-time ad closes and the
     * cooldown ends, or until every source for that ad has failed.
     */
    fun requestAddTime() {
        if (connectionState != 2) {
            return
        }
        AdPlace.ADD_TIME_2.requestShow()
        findViewById<TextView>(R.id.tv_add_time).isEnabled = false

    }

    /**
     * Same flow as requestAddTime, reached from the watch button.
     */
    fun requestAddTimeOnWatch() {
        if (connectionState != 2) {
            return
        }
        AdPlace.ADD_TIME_2.requestShow()
        findViewById<TextView>(R.id.tv_add_time).isEnabled = false

    }

    /**
     * When the manager is not ready, the tap has no effect.
     */
    fun connectIfAvailable() {
        if (imContext.getVpnManager().isReady) {
            prepareVpnConnection()
        }

    }

    /**
     * Request code 1 here must match the case in onActivityResult, which starts the connection on
     * RESULT_OK.
     */
    fun prepareVpnConnection() {
        Analytics.get(imContext).logEvent("pre_connect")

        val intent = imContext.getVpnManager().prepareIntent
        if (intent != null) {
            waitingVpnPermission = true
            startActivityForResult(intent, 1)
        } else {
            // A null prepareIntent means VPN permission is already held. The code then goes
            // straight to the request-code-1 path with RESULT_OK, as if the permission screen had
            // returned.
            onActivityResult(1, RESULT_OK, null)
        }
    }

    /**
     * The cooldown length comes from the extra string of the interval placement; Integer.parseInt
     * throws NumberFormatException if it is not a number. intervalRange(0, n+1, 0, 1 s) emits
     * 0..n, the first at once and then one each second. For example, "30" shows "30 s", "29 s", …
     * "1 s", and at 30 the label reads "Add" and the button is enabled again.
     */
    fun startAddTimeCountdown() {
        val countdown = AdPlace.FUNCTION_ADD_TIME_INTERVAL.adScene.hmAdUnionPlace.extra
        val totalSeconds = Integer.parseInt(countdown)
        Observable.intervalRange(
            0,
            (totalSeconds + 1).toLong(),
            0,
            1,
            TimeUnit.SECONDS
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                override fun onNext(value: Any) {
                    val elapsed = (value as Number).toLong()
                    updateCountdown(elapsed)
                }

                override fun onComplete() {
                }

                override fun onError(error: Throwable) {
                }

                override fun onSubscribe(disposable: Disposable) {
                }

                fun updateCountdown(elapsedSeconds: Long) {
                    // The interval keeps emitting after the activity starts finishing; this guard
                    // stops it from changing views then.
                    if (isFinishing) {
                        return
                    }
                    if (elapsedSeconds >= totalSeconds) {
                        findViewById<TextView>(R.id.tv_add_time).text = "Add"
                        findViewById<TextView>(R.id.tv_add_time).isEnabled = true
                    } else {
                        val remaining = totalSeconds - elapsedSeconds
                        findViewById<TextView>(R.id.tv_add_time).text = "$remaining s"
                    }
                }
            })
    }

    /**
     * Checking the switch starts the connect flow; unchecking it asks for confirmation only while
     * connected. When ignoreCheckChange is set, one call is swallowed and the flag is reset.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (ignoreCheckChange) {
            ignoreCheckChange = false
            return
        }
        if (isChecked) {
            onConnectClicked()
        } else if (imContext.isVpnConnected) {
            DisconnectDialog(this).showDialog()
        }
    }

    /**
     * If the disconnect interstitial is available it is shown, and its close handler stops the
     * VPN; otherwise the VPN stops at once.
     */
    fun toggleDisconnect() {
        if (imContext.isVpnConnected) {
            val disconnectScene = AdPlace.DISCONNECTED
            if (disconnectScene.isAvailable) {
                disconnectScene.showAd()
            } else {
                stopVpnConnection()
            }
        }
    }


    /**
     * Taps within 1500 ms of the last accepted tap are dropped. For example, a tap accepted at
     * 10,000 ms makes one at 11,200 ms ignored (difference 1200) and one at 11,600 ms accepted.
     * Taps in states 3 and 1 are rejected before lastClickTime is updated, so they do not restart
     * the debounce window.
     */
    fun onConnectClicked() {
        if (System.currentTimeMillis() - lastClickTime < 1500) return
        if (connectionState == 3) return
        if (connectionState == 1) return
        lastClickTime = System.currentTimeMillis()
        if (imContext.isVpnConnected) {
            DisconnectDialog(this).showDialog()
        } else {
            tryConnectVpn()
        }
    }

    /**
     * Saves the old state so that state 4 can tell a real transition from a repeat, then sets the
     * labels, tool rows and tap hint for the new code.
     */
    fun onVpnStateChanged(state: Int) {
        val serverBean = imContext.getVpnManager().currentVpnBean
        val previous = connectionState
        connectionState = state
        when (state) {
            1 -> {
                findViewById<TextView>(R.id.tv_connection_state).text =
                    "Connecting".toUpperCase(
                        Locale.ROOT
                    )
                updateConnectionUi(2)
                findViewById<RelativeLayout>(R.id.layout_tool_1).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.VISIBLE
            }

            2 -> {
                preloadConnectedAds()

                Analytics.get(imContext).logEvent("connected")
                waitingVpnPermission = false
                findViewById<AppCompatImageView>(R.id.iv_country).setImageResource(
                    CountryFlags.getFlag(
                        serverBean.countryCode
                    )
                )
                findViewById<AppCompatTextView>(R.id.tv_name).text = serverBean.displayName
                if (!AdPlace.ADD_TIME.isAvailable) {
                    AdPlace.ADD_TIME.adScene
                        .load(false)
                }
                if (!imContext.isPremium) {
                    // The interstitial path runs only when this activity called
                    // startVpnConnection. The early return skips the tool-layout updates below,
                    // which updateConnectionUi(0) then applies. When the ad cannot be prepared,
                    // LinkActivity opens without extras and the connected screen shows at once.
                    if (connectRequested) {
                        connectAdShown = false
                        connectRequested = false
                        // prepare returning true means the connected interstitial is on its way:
                        // the 20-second fallback is posted and the UI waits for
                        // msg_ad_interstitial_loaded.
                        if (AdPlace.CONNECTED.prepare(false)) {
                            postAction(20000, R.id.msg_app_connected_wait_ad)
                            return
                        } else {
                            intent = Intent(this, LinkActivity::class.java)
                            startActivity(intent)
                        }
                    }

                    findViewById<TextView>(R.id.tv_connection_state).text = "CONNECTED"


                    updateConnectionInfo()
                    updateConnectionUi(0)
                } else {
                    findViewById<TextView>(R.id.tv_connection_state).text = "CONNECTED"

                    updateConnectionInfo()
                    updateConnectionUi(0)
                }
                // The add-time tool row is shown to non-premium users only; the second tool row is
                // shown to everyone.
                if (!imContext.isPremium) {
                    findViewById<RelativeLayout>(R.id.layout_tool_1).visibility = View.VISIBLE
                }
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.GONE
            }

            3 -> {
                val stoppingText = "stopping".toUpperCase(Locale.ROOT)
                findViewById<TextView>(R.id.tv_connection_state).text = stoppingText
                updateConnectionUi(3)
                findViewById<RelativeLayout>(R.id.layout_tool_1).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.VISIBLE
            }

            4 -> {
                // Gets the offline banner ready for the disconnected screen.
                AdPlace.MAIN_BANNER.prepare(false)


                findViewById<TextView>(R.id.tv_connection_state).text = "TAP TO CONNECT"

                updateConnectionUi(1)
                updateConnectionInfo()
                findViewById<RelativeLayout>(R.id.layout_tool_1).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.tv_speed_download).visibility =
                    View.GONE
                findViewById<TextView>(R.id.tv_speed_up).visibility =
                    View.GONE
                if (disconnectDelayed) {
                    postAction(1000, R.id.msg_app_server_disconnect_delay)
                }
                // The disconnect analytics event is logged only when the state changes into 4, not
                // on repeated 4 events, and it is bucketed by whether totalDownloaded is above
                // 5120.
                if (previous != 4) {
                    if (UltraApp.instance.totalDownloaded > 5120) {
                        Analytics.get(imContext).logEvent("disconnect_down_5k")
                    } else {
                        Analytics.get(imContext).logEvent("disconnect_down_0k")
                    }
                }
                findViewById<AppCompatImageView>(R.id.iv_btn_connect).setImageResource(R.drawable.home_icon_btn_0)
            }
        }
    }

    // 0 connected, 1 idle, 2 connecting, 3 disconnecting
    fun updateConnectionUi(state: Int) {
        // The codes here differ from connectionState: onVpnStateChanged maps 1→2, 2→0, 3→3 and
        // 4→1.
        when (state) {
            1 -> {
                findViewById<TextView>(R.id.tv_connection_state).text = "TAP TO CONNECT".toUpperCase(
                    Locale.getDefault()
                )
                findViewById<AppCompatImageView>(R.id.iv_btn_connect).setImageResource(R.drawable.home_icon_btn_0)
                findViewById<RelativeLayout>(R.id.layout_tool_1).visibility =
                    View.GONE
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility =
                    View.GONE
                findViewById<TextView>(R.id.tv_add_time).clearAnimation()
                // Every state other than connected stops the add-time pulse.
                pulseAnimation?.cancel()
                findViewById<RippleBackground>(R.id.ripple_view).visibility = View.VISIBLE
                findViewById<RippleBackground>(R.id.ripple_view).stopRippleAnimation()
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.VISIBLE
            }

            0 -> {
                findViewById<RippleBackground>(R.id.ripple_view).visibility = View.GONE
                findViewById<RippleBackground>(R.id.ripple_view).stopRippleAnimation()
                findViewById<AppCompatImageView>(R.id.iv_btn_connect).setImageResource(R.drawable.home_icon_btn_4)
                // Cancelling before starting keeps two pulses from running on the same button.
                if (!imContext.isPremium) {
                    findViewById<RelativeLayout>(R.id.layout_tool_1).visibility =
                        View.VISIBLE
                    val view = findViewById<TextView>(R.id.tv_add_time)
                    pulseAnimation?.cancel()
                    pulseAnimation = startPulseAnimation(view)
                }
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility =
                    View.VISIBLE
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.GONE
                // Reaching the connected look closes the connecting dialog and drops the
                // reference, so the next connect creates a new one.
                if (connectingDialog != null) {
                    connectingDialog?.dismissDialog()
                }
                connectingDialog = null
            }

            2 -> {
                findViewById<RippleBackground>(R.id.ripple_view).visibility = View.VISIBLE
                findViewById<RippleBackground>(R.id.ripple_view).startRippleAnimation()
                findViewById<TextView>(R.id.tv_connection_state).text = "Connecting...".toUpperCase(
                    Locale.getDefault()
                )
                findViewById<RelativeLayout>(R.id.layout_tool_1).visibility =
                    View.GONE
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility =
                    View.GONE
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.tv_add_time).clearAnimation()
                pulseAnimation?.cancel()
                startConnectingAnimation()
            }

            3 -> {
                findViewById<RippleBackground>(R.id.ripple_view).visibility = View.VISIBLE
                findViewById<RippleBackground>(R.id.ripple_view).startRippleAnimation()
                findViewById<TextView>(R.id.tv_connection_state).text = "Disconnecting...".toUpperCase(
                    Locale.getDefault()
                )
                findViewById<RelativeLayout>(R.id.layout_tool_1).visibility =
                    View.GONE
                findViewById<FrameLayout>(R.id.layout_tool_2).visibility =
                    View.GONE
                findViewById<TextView>(R.id.tv_add_time).clearAnimation()
                pulseAnimation?.cancel()
                findViewById<AppCompatImageView>(R.id.tv_tap).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Reuses one dialog instance across repeated connecting states and calls showDialog each time
     * the connecting look is applied.
     */
    fun startConnectingAnimation() {
        if (connectingDialog == null) {
            connectingDialog = ConnectingDialog(this)
        }
        connectingDialog?.showDialog()
    }

    /**
     * Picks the largest unit that gives a value of 1 or more and formats it with one decimal
     * place. For example, 1536 gives 1.5KB, 2,621,440 gives 2.5MB, 512 gives 512B, and 0 or a
     * negative value gives 0B.
     */
    fun formatBytes(bytes: Long): String {
        val builder = StringBuffer()
        val format = DecimalFormat("###.0")

        fun appendWithUnit(value: Double, unit: String) {
            builder.append(format.format(value)).append(unit)
        }

        when {
            bytes >= 1024 * 1024 * 1024 -> appendWithUnit(
                bytes / (1024.0 * 1024.0 * 1024.0),
                "GB"
            )

            bytes >= 1024 * 1024 -> appendWithUnit(bytes / (1024.0 * 1024.0), "MB")
            bytes >= 1024 -> appendWithUnit(bytes / 1024.0, "KB")
            bytes < 1024 -> {
                if (bytes <= 0) {
                    builder.append("0B")
                } else {
                    builder.append(bytes.toInt()).append("B")
                }
            }
        }

        return builder.toString()
    }

    /**
     * Scales the view repeatedly in a 1300 ms cycle, width 1→1.2→1 and height 1→1.03→1, with
     * ease-in-out. It starts at once and is returned so the caller can cancel it.
     */
    fun startPulseAnimation(target: View): AnimatorSet {
        val scaleX = ObjectAnimator.ofFloat(target, "scaleX", 1.0f, 1.2f, 1.0f)
        val scaleY = ObjectAnimator.ofFloat(target, "scaleY", 1.0f, 1.03f, 1.0f)
        scaleX.repeatCount = ValueAnimator.INFINITE
        scaleY.repeatCount = ValueAnimator.INFINITE
        return AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            interpolator = AccelerateDecelerateInterpolator()
            duration = 1300L
            start()
        }
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerOpened(drawerView: View) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onError(msg: String) {
    }
}
