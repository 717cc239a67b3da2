/*
 * A tagged wrapper over android.util.Log: debug formats its arguments with String.format, and
 * error logs the throwable's message with its stack trace.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {
    fun debug(format: String, vararg args: Any?) {
        Log.d(tag, String.format(format, *args))
    }

    fun error(e: Throwable) {
        Log.e(tag, e.message, e)
    }

    companion object {
        @JvmStatic
        fun create(tag: String) = Logger(tag)
    }
}
