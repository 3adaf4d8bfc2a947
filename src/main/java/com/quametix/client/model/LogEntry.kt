/*
 * An immutable log record whose clock-time text is built on demand.
 */
package com.quametix.client.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tek bir log kaydı. */
data class LogEntry(
    val id          : Long,
    val timestampMs : Long,
    val level       : LogLevel,
    val message     : String,
    val source      : String
) {
    /**
     * Formats the epoch milliseconds as hours:minutes:seconds on every read.
     */
    val formattedTime: String
        get() = TIME_FORMAT.get()?.format(Date(timestampMs)).orEmpty()

    companion object {
        // SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance with
        // the default locale.
        private val TIME_FORMAT: ThreadLocal<SimpleDateFormat> =
            object : ThreadLocal<SimpleDateFormat>() {
                override fun initialValue() = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            }
    }
}
