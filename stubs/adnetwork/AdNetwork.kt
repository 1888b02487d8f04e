// Stand-in for the ad network's SDK, which cannot be had here: no real ads, no network.
// A load answers after a short delay on the main looper, a banner is a placeholder view that
// shows "AD", and a shown ad closes by itself after a short delay.
package adnetwork

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView

object AdNetwork {
    // Only a test sets this: false makes every load fail (no fill).
    var fill = true

    // Returns whether a load could start; onResult later gets whether it filled.
    fun load(onResult: (Boolean) -> Unit): Boolean {
        val filled = fill
        Handler(Looper.getMainLooper()).postDelayed({ onResult(filled) }, 500)
        return filled
    }

    fun bannerView(context: Context): View = TextView(context).apply {
        text = "AD"
        gravity = Gravity.CENTER
        textSize = 20f
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A))
        minHeight = (50 * context.resources.displayMetrics.density).toInt()
    }

    // Shows a full-screen ad; a rewarded one grants its reward before it closes.
    fun show(onReward: (() -> Unit)?, onClosed: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            onReward?.invoke()
            onClosed()
        }, 1000)
    }
}
