/*
 * Defines the EventBus message with an id and optional data, a named task tag, and a callback with
 * a success path and an error path.
 */
package ultra.cyber

class MessageEvent(val what: Int, val data: Any? = null)

class CorTaskSign(val name: String)

interface ResultCallback<T> {
    fun onSuccess(value: T)

    fun onError(msg: String)
}
