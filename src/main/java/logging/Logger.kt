/*
 * A tagged wrapper over Log.println whose messages are lambdas run on every call. Levels outside 1
 * to 5 fall back to VERBOSE through getOrElse: level 0 looks up index -1 and level 6 index 5, both
 * out of range.
 */
package logging

import android.util.Log

/**
 * Writes the SDK's logs through android.util.Log. Levels: 1 error, 2 warning, 3 info, 4 debug,
 * 5 verbose.
 */
class Logger(private val tag: String) {

    @JvmOverloads
    fun log(level: Int = 3, throwable: Throwable? = null, message: () -> String) {
        val text = if (throwable == null) message() else message() + "\n" + Log.getStackTraceString(throwable)
        Log.println(priorities.getOrElse(level - 1) { Log.VERBOSE }, tag, text)
    }

    fun verbose(message: () -> String) = log(5, null, message)

    fun logThrowable(level: Int, throwable: Throwable, message: () -> String) = log(level, throwable, message)

    private companion object {
        val priorities = intArrayOf(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE)
    }
}

fun logInfo(logger: Logger, message: () -> String) = logger.log(3, null, message)
