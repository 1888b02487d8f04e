/*
 * Gives every screen a shared lifecycle. The subclass supplies a layout and initView; the base
 * sets the layout, registers for EventBus if asked, calls initView, starts a background load of
 * the server list when the cache is empty, and then calls onReady. EventBus messages are split
 * into ad messages, whose data is a scene name, and all other messages. Background work goes
 * through runTask, and delayed actions go through a main-looper handler that is cleared on
 * destroy.
 */
package com.ultra.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.UltraApp
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ultra.cyber.CorTaskSign
import ultra.cyber.MessageEvent
import ultra.cyber.vpn.pro.R

abstract class BaseVpnActivity : AppCompatActivity() {
    val imContext: UltraApp get() = UltraApp.instance
    /**
     * Passes each message's what to handleAction; returning true marks the message handled.
     */
    private val actionHandler = Handler(Looper.getMainLooper()) { message ->
        handleAction(message.what)
        true
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun onReady() {}

    open fun useEventBus() = false

    open fun handleAction(what: Int) {}

    open fun onAdMessage(what: Int, sceneName: String) {}

    open fun onMessageEvent(messageEvent: MessageEvent) {}

    open fun onTaskStarted(corTaskSign: CorTaskSign) {}

    open fun onTaskCompleted(corTaskSign: CorTaskSign) {}

    open fun onFinish() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        if (useEventBus()) {
            EventBus.getDefault().register(this)
        }
        initView()
        // Every screen created while the list is still empty starts its own load.
        if (imContext.vpnCache.allVpnServerList.isEmpty()) {
            runTask(CorTaskSign("fetch_vpn")) { imContext.vpnCache.load(imContext) }
        }
        onReady()
    }

    override fun onDestroy() {
        // Mirrors the registration made in onCreate, so useEventBus must return the same value for
        // the activity's whole life.
        if (useEventBus()) {
            EventBus.getDefault().unregister(this)
        }
        // Drops queued actions so none reaches handleAction after destroy.
        actionHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun finish() {
        // onFinish runs on every call, repeated ones included, before the system finish.
        onFinish()
        super.finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.what) {
            // These ad messages carry the scene name as data; the cast throws if one arrives with
            // other data or null.
            R.id.msg_ad_interstitial_loaded, R.id.msg_ad_interstitial_closed, R.id.msg_ad_common_scene_loaded,
            R.id.msg_ad_interstitial_all_failed, R.id.msg_ad_unlock_reward, R.id.msg_ad_unlock_close ->
                onAdMessage(event.what, event.data as String)

            else -> onMessageEvent(event)
        }
    }

    // Runs work off the main thread, then reports completion on it.
    fun runTask(corTaskSign: CorTaskSign, work: () -> Unit) {
        onTaskStarted(corTaskSign)
        // The work runs on the io scheduler and its completion on the main thread. onTaskCompleted
        // is skipped once the activity is finishing or destroyed, and when the work throws, the
        // error is only printed and onTaskCompleted never runs.
        Observable.fromCallable(work)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (!isBlocked()) onTaskCompleted(corTaskSign) }, Throwable::printStackTrace)
    }

    fun postAction(delayMs: Long, what: Int) {
        // Repeated calls queue separate messages with the same what; removeAction drops all of
        // them.
        actionHandler.sendEmptyMessageDelayed(what, delayMs)
    }

    fun removeAction(what: Int) {
        actionHandler.removeMessages(what)
    }

    fun isBlocked() = isFinishing || isDestroyed

    fun launch(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }
}
