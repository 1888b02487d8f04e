/*
 * Drives MainActivity through Robolectric on a paused main looper. io work runs inline, and
 * computation time sits under a TestScheduler, so countdowns advance only when a test moves them.
 * Each test starts from released ad scenes, an ad network that fills and VPN permission already
 * granted, then builds the activity and uses the helpers to tap, answer dialogs and let simulated
 * time pass. Started screens are read back as intents and, where needed, built as real activities
 * to check what they show.
 */
package com

import adnetwork.AdNetwork
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import ultra.cyber.AdPlace
import ultra.cyber.TimeFormatter
import ultra.cyber.vpn.pro.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Timers on the computation scheduler stay frozen until triggerActions or advanceTimeBy moves
     * them.
     */
    private val computation = TestScheduler()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private val app get() = UltraApp.instance

    @Before
    fun setUp() {
        // trampoline runs runTask work inline, so the server list is parsed during onCreate.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { computation }
        // AdPlace scenes are enum singletons that outlive a test, so each test clears their loaded
        // state first.
        AdPlace.values().forEach(AdPlace::release)
        // AdNetwork.fill decides whether loads succeed; tests that need failures switch it off.
        AdNetwork.fill = true
        // A null prepare result means no permission screen, so a connect tap goes straight to
        // connecting.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Runs the activity to its end so that its EventBus registration and queued actions are
        // dropped before the next test.
        controller.pause().stop().destroy()
        RxJavaPlugins.reset()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Runs main-looper tasks that fall due within ms of simulated time, delayed posts such as the
     * one-second traffic sample included.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Returns the resource id the view's drawable was created from, so images compare as
     * R.drawable ids.
     */
    private fun image(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Returns the latest dialog shown anywhere in the test, which is how the notice and every
     * alert are read.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * idle(0) then runs whatever the click posted.
     */
    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        idle(0)
    }

    // The app's clock is the real one: this lets the 1.5 s between two accepted taps pass.
    private fun tapConnect() {
        activity.lastClickTime -= 1500
        tap(R.id.iv_btn_connect)
    }

    private fun connect() {
        tapConnect()
        // Two seconds covers the simulated connect, which the permission test sees finish within
        // 1.5 s.
        idle(2000)
    }

    private fun disconnect() {
        activity.findViewById<TextView>(R.id.tv_connection_state).addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(e: android.text.Editable?) {}
            override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) { println("STOPSTATE $a " + shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO).let { android.os.SystemClock.uptimeMillis() }) }
        })
        tapConnect()
        // A tap while connected asks to disconnect, and Yes stops the VPN.
        answer(DialogInterface.BUTTON_POSITIVE)
        idle(2000)
    }

    private fun pickServer(index: Int) {
        // Opens the server list and clicks a row as if tapped; the index follows the order of the
        // bundled servers.
        tap(R.id.layout_server)
        val list = dialog().listView
        list.performItemClick(list, index, index.toLong())
        idle(0)
    }

    /**
     * Pops the next started intent, so each call consumes one; it is null when nothing new was
     * started.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    // The main screen opens with the best server
    @Test
    fun opensIdleWithBestServer() {
        // The best server in the bundled list is expected to be the United States one, with its
        // flag.
        start()
        assertEquals("TAP TO CONNECT", text(R.id.tv_connection_state))
        assertEquals("United States", text(R.id.tv_name))
        assertEquals(R.drawable.flag_us, image(activity.findViewById(R.id.iv_country)))
    }

    // Connect, disconnect and the live connection info
    @Test
    fun connectsAfterPermissionAndShowsLiveInfo() {
        start()
        // A non-null prepare result makes the tap ask for VPN permission first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP"))
        ShadowTrafficStats.setTotalRxBytes(0)
        tap(R.id.iv_btn_connect)
        val declined = shadowOf(activity).nextStartedActivityForResult
        // Result code 0 is a refusal: the VPN stays in state 4 and the activity stops waiting for
        // permission.
        shadowOf(activity).receiveResult(declined.intent, 0, null)
        idle(2000)
        assertEquals(4, app.getVpnManager().state)
        assertFalse(activity.waitingVpnPermission)
        // The next tap must ask again, with request code 1, and leave the label unchanged until
        // permission arrives.
        tapConnect()
        val permission = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, permission.requestCode)
        assertEquals("TAP TO CONNECT", text(R.id.tv_connection_state))
        // -1 is RESULT_OK, which starts connecting and shows the connecting dialog.
        shadowOf(activity).receiveResult(permission.intent, -1, null)
        assertEquals("CONNECTING...", text(R.id.tv_connection_state))
        val connecting = dialog()
        assertEquals("Connecting...", message())
        idle(1500)
        // The connect finishes within 1.5 s and opens the result screen with state 0 and WITH_IN,
        // since the connected ad has loaded.
        val link = nextStarted()!!
        assertEquals(LinkActivity::class.java.name, link.component!!.className)
        assertEquals(0, link.getIntExtra("WITH_STATE", -1))
        assertTrue(link.getBooleanExtra("WITH_IN", false))
        // Building that screen shows the ad, which leaves the place unloaded.
        Robolectric.buildActivity(LinkActivity::class.java, link).setup()
        assertFalse(AdPlace.CONNECTED.isAvailable)
        assertEquals("CONNECTED", text(R.id.tv_connection_state))
        assertEquals(R.drawable.home_icon_btn_4, image(activity.findViewById(R.id.iv_btn_connect)))
        assertFalse(connecting.isShowing)
        // rx was 0 at connection, so 1536 and then 3072 one second apart give 1536 bytes per
        // second, shown as 1.5KB /s.
        ShadowTrafficStats.setTotalRxBytes(1536)
        idle(1000)
        ShadowTrafficStats.setTotalRxBytes(3072)
        idle(1000)
        assertEquals("1.5KB /s", text(R.id.tv_speed_download))
        // A few seconds in, the remaining time must read 00:59:5x, which ties the bundled session
        // length to one hour.
        assertTrue(text(R.id.connect_time_count), text(R.id.connect_time_count).startsWith("Last time 00:59:5"))
    }

    @Test
    fun connectsWhenConnectedAdCannotLoad() {
        // With no fill, the next started intent carries no WITH_STATE, yet the connected view
        // still appears and the connecting dialog is gone.
        AdNetwork.fill = false
        start()
        connect()
        assertFalse(nextStarted()!!.hasExtra("WITH_STATE"))
        assertEquals("CONNECTED", text(R.id.tv_connection_state))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_tool_2).visibility)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun disconnectShowsAdThenStopsOnce() {
        start()
        connect()
        // Discards the result screen opened by connecting.
        nextStarted()
        disconnect()
        // Disconnecting opens the result screen with state 1 and resets the button, hiding the
        // speed.
        val link = nextStarted()!!
        assertEquals(1, link.getIntExtra("WITH_STATE", -1))
        assertEquals("TAP TO CONNECT", text(R.id.tv_connection_state))
        assertEquals(R.drawable.home_icon_btn_0, image(activity.findViewById(R.id.iv_btn_connect)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_speed_download).visibility)
        // Waiting well past the 10 s fallback must open no second result screen, and the VPN ends
        // in state 4.
        idle(20000)
        assertNull(nextStarted())
        assertEquals(4, app.getVpnManager().state)
    }

    @Test
    fun formatsAndDropsRepeatedTaps() {
        start()
        // Each unit step is 1024, with one decimal above bytes: 1572864 is 1.5 MB and 2147483648
        // is 2.0 GB.
        assertEquals(
            listOf("0B", "512B", "1.5KB", "1.5MB", "2.0GB"),
            listOf(0L, 512L, 1536L, 1572864L, 2147483648L).map(activity::formatBytes)
        )
        assertEquals("00:01:30", TimeFormatter.format(90000))
        // The first tap connects; the second, with the gap restored, opens the disconnect dialog.
        tapConnect()
        idle(2000)
        tapConnect()
        val shown = ShadowDialog.getShownDialogs().size
        // A plain tap right after lands within 1.5 s and must open no new dialog.
        tap(R.id.iv_btn_connect)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    // Choosing and unlocking servers
    @Test
    fun choosesServerOnlyWhileDisconnected() {
        start()
        // Row 1 is Germany, selected at once because it is not locked.
        pickServer(1)
        assertEquals("Germany", text(R.id.tv_name))
        assertEquals(R.drawable.flag_de, image(activity.findViewById(R.id.iv_country)))
        connect()
        // While connected, a pick is refused with a toast and the selected server keeps its value.
        pickServer(0)
        assertEquals("Please stop current vpn server first.", ShadowToast.getTextOfLatestToast())
        assertEquals("Germany", app.getVpnManager().currentVpnBean.displayName)
    }

    @Test
    fun unlocksServerByWatchingAd() {
        start()
        // Row 3 is locked, so picking it opens the unlock dialog instead of selecting the server.
        pickServer(3)
        assertEquals("Watch an ad to unlock this server.", message())
        // Closing without watching keeps the previous server and the idle state.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("TAP TO CONNECT", text(R.id.tv_connection_state))
        assertEquals("United States", text(R.id.tv_name))
        pickServer(3)
        // Watching grants the reward, which unlocks the bean; within 3 s Japan is selected and the
        // VPN reaches state 2.
        answer(DialogInterface.BUTTON_POSITIVE)
        idle(3000)
        assertEquals("Japan", text(R.id.tv_name))
        assertFalse(app.getVpnManager().currentVpnBean.isLocked)
        assertEquals(2, app.getVpnManager().state)
    }

    // Ads and adding time
    @Test
    fun addsTimeThenCountsDown() {
        start()
        val add = activity.findViewById<TextView>(R.id.tv_add_time)
        // Before connecting, a tap leaves the control enabled.
        add.performClick()
        assertTrue(add.isEnabled)
        connect()
        val end = app.connectTimer.endTime
        // While connected, a tap disables the control and, once the ad is done, adds 30 minutes to
        // the session end.
        add.performClick()
        assertFalse(add.isEnabled)
        idle(1500)
        assertEquals(end + 30 * 60 * 1000, app.connectTimer.endTime)
        // triggerActions starts the countdown at 10 s, the interval from the bundled settings.
        computation.triggerActions()
        idle(0)
        assertEquals("10 s", add.text.toString())
        // After 10 s of scheduler time the control reads Add again and is enabled.
        computation.advanceTimeBy(10, TimeUnit.SECONDS)
        idle(0)
        assertEquals("Add", add.text.toString())
        assertTrue(add.isEnabled)
        // With no fill, the failed load re-enables the control within 500 ms.
        AdNetwork.fill = false
        add.performClick()
        assertFalse(add.isEnabled)
        idle(500)
        assertTrue(add.isEnabled)
    }

    @Test
    fun swapsBannersWithConnection() {
        start()
        // Half a second lets the first loads finish, so banners and the exit ad are ready.
        idle(500)
        val main = activity.findViewById<FrameLayout>(R.id.layout_ad_container)
        val online = activity.findViewById<FrameLayout>(R.id.layout_ad_container_online)
        assertTrue(AdPlace.EXIT_APP.isAvailable)
        // Runs twice: the banner sits in the main container while idle and in the online one while
        // connected, and moves back after each disconnect.
        repeat(2) {
            assertEquals(listOf(1, 0), listOf(main.childCount, online.childCount))
            assertEquals("AD", (main.getChildAt(0) as TextView).text.toString())
            connect()
            assertEquals(listOf(0, 1), listOf(main.childCount, online.childCount))
            disconnect()
            idle(500)
        }
    }

    @Test
    fun premiumGetsNoAds() {
        // Set before start, so the very first loads already refuse.
        app.isPremium = true
        start()
        idle(1000)
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.layout_ad_container).childCount)
        assertFalse(AdPlace.EXIT_APP.isAvailable)
    }

    // Notice, test, menu and trigger
    @Test
    fun showsNoticeOnce() {
        start()
        // The notice appears on first start.
        assertEquals("While connected, your traffic goes through the VPN server you choose.", message())
        // Calling onReady again, and again after resetNoticeShown and finish, must leave the count
        // of shown dialogs at one.
        activity.onReady()
        activity.resetNoticeShown()
        activity.finish()
        activity.onReady()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun opensTestAboutAndTriggerScreens() {
        start()
        // Testing while disconnected shows the not-connected hint.
        tap(R.id.tv_test)
        assertEquals("Please connect to a VPN server first.", message())
        tap(R.id.iv_menu)
        // The menu opens the about screen for a result, with request code 3001.
        val about = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3001, about.requestCode)
        val aboutScreen = Robolectric.buildActivity(AboutActivity::class.java, about.intent).setup().get()
        // Label and versionName come from the test build's manifest.
        assertEquals("VPN", aboutScreen.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("Version 1.0", aboutScreen.findViewById<TextView>(R.id.tv_version).text.toString())
        tap(R.id.iv_trigger)
        val trigger = Robolectric.buildActivity(TriggerActivity::class.java, nextStarted()).setup().get()
        trigger.findViewById<View>(R.id.tv_back).performClick()
        assertTrue(trigger.isFinishing)
        connect()
        nextStarted()
        // When connected, the test control opens the result screen in its test state for the
        // current server.
        tap(R.id.tv_test)
        val test = Robolectric.buildActivity(LinkActivity::class.java, nextStarted()).setup().get()
        assertEquals("Connection test", test.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("United States", test.findViewById<TextView>(R.id.tv_name).text.toString())
    }
}
