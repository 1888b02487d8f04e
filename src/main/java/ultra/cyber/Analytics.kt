/*
 * Writes each event name to the Android log under the Analytics tag; get ignores its context and
 * returns the same object.
 */
package ultra.cyber

import android.content.Context
import android.util.Log

object Analytics {
    fun get(context: Context) = this

    fun logEvent(name: String) {
        Log.i("Analytics", name)
    }
}
