/*
 * Provides small helpers: an hours-minutes-seconds formatter, a short toast on the app context,
 * and a lookup from country code to flag.
 */
package ultra.cyber

import android.widget.Toast
import com.UltraApp
import java.util.Locale
import ultra.cyber.vpn.pro.R

object TimeFormatter {
    fun format(ms: Long): String {
        // Example: 90000 ms is 90 s, which gives 00:01:30; hours never wrap, so 100 hours prints
        // 100:00:00.
        val seconds = ms / 1000
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}

object ToastUtil {
    fun show(text: String) {
        Toast.makeText(UltraApp.instance, text, Toast.LENGTH_SHORT).show()
    }
}

object CountryFlags {
    /**
     * The match ignores case; unknown or empty codes get the default flag.
     */
    fun getFlag(code: String) = when (code.uppercase(Locale.ROOT)) {
        "US" -> R.drawable.flag_us
        "DE" -> R.drawable.flag_de
        "GB" -> R.drawable.flag_gb
        "JP" -> R.drawable.flag_jp
        else -> R.drawable.flag_default
    }
}
