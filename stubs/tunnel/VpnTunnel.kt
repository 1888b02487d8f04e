// Stand-in for the VPN tunnel: the device's VPN interface and the VPN servers cannot be had here.
// It moves no packets; it reports connected or disconnected after a short delay on the main looper.
package tunnel

import android.os.Handler
import android.os.Looper
import android.util.Log

class VpnTunnel(private val listener: (connected: Boolean) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    fun connect(server: String) {
        Log.i("VpnTunnel", "connect $server")
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ listener(true) }, 1000)
    }

    fun disconnect() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ listener(false) }, 500)
    }
}
