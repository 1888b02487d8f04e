/*
 * Builds the app's alert dialogs on a shared base that creates each dialog once and then reuses
 * it. The server list and unlock dialogs report back to their screen through EventBus, while the
 * disconnect dialog calls MainActivity directly.
 */
package ultra.cyber

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.MainActivity
import com.UltraApp
import com.ultra.bean.VpnServerBean
import org.greenrobot.eventbus.EventBus
import ultra.cyber.vpn.pro.R

open class BaseDialog(protected val activity: Activity) {
    protected val builder = AlertDialog.Builder(activity)
    private var dialog: AlertDialog? = null

    fun showDialog() {
        // Skips a finishing activity. The dialog is built on the first show, so builder changes
        // made after that have no effect.
        if (!activity.isFinishing) {
            (dialog ?: builder.create().also { dialog = it }).show()
        }
    }

    fun dismissDialog() {
        // Does nothing before the first show.
        dialog?.dismiss()
    }
}

class ConnectHintDialog(activity: Activity) : BaseDialog(activity) {
    init {
        builder.setTitle("Not connected").setMessage("Please connect to a VPN server first.")
            .setPositiveButton("OK", null)
    }
}

class ConnectingDialog(activity: Activity) : BaseDialog(activity) {
    init {
        builder.setMessage("Connecting...").setCancelable(false)
    }
}

class NoticeDialog(activity: Activity) : BaseDialog(activity) {
    init {
        builder.setTitle("Notice")
            .setMessage("While connected, your traffic goes through the VPN server you choose.")
            .setPositiveButton("OK", null)
    }
}

class DisconnectDialog(activity: MainActivity) : BaseDialog(activity) {
    init {
        builder.setMessage("Disconnect from the VPN?")
            .setPositiveButton("Yes") { _, _ ->
                // Opens the result screen and stops the VPN if the disconnect ad never closes.
                if (AdPlace.DISCONNECTED.isAvailable) {
                    // The 10,000 ms fallback is armed only when a disconnect ad is ready; the
                    // disconnect test waits 20 s afterwards and expects no second result screen.
                    activity.postAction(10000, R.id.action_delay_for_disconnected)
                }
                activity.toggleDisconnect()
            }
            .setNegativeButton("No", null)
    }
}

class ServerListDialog(activity: Activity) : BaseDialog(activity) {
    init {
        // Reads the cache once, at construction, so a list loaded later needs a new dialog.
        val servers = UltraApp.instance.vpnCache.allVpnServerList
        // Locked servers still appear in the list, marked with a suffix.
        val names = servers.map { if (it.isLocked) it.displayName + " (locked)" else it.displayName }
        // The tapped index maps back into the same list that built the names, so the posted bean
        // matches the row that was tapped.
        builder.setTitle("Servers").setItems(names.toTypedArray()) { _, which ->
            EventBus.getDefault().post(MessageEvent(R.id.msg_server_select, servers[which]))
        }
    }
}

class UnlockServerDialog(activity: Activity, bean: VpnServerBean) : BaseDialog(activity) {
    init {
        builder.setTitle("Unlock " + bean.displayName).setMessage("Watch an ad to unlock this server.")
            .setPositiveButton("Watch") { _, _ ->
                (AdPlace.UNLOCK_SERVER.adScene as RewardScene).onReward = { bean.isLocked = false }
                AdPlace.UNLOCK_SERVER.requestShow()
            }
            .setNegativeButton("Close", null)
            .setOnDismissListener { EventBus.getDefault().post(MessageEvent(R.id.msg_unlock_dialog_dismiss)) }
    }
}
