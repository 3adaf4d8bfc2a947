/*
 * Keeps an in-memory log, newest entry first and capped at 500 entries, and publishes every change
 * as a list snapshot through a state flow. The four level functions all funnel into one private
 * append. Append assigns an id and timestamp outside the lock, then inserts and trims inside it.
 * Because of that, the buffer and the published list always change together.
 */
package com.quametix.client.logging

import com.quametix.client.model.LogEntry
import com.quametix.client.model.LogLevel
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Merkezi, thread-safe dairesel log belleği.
 *
 * - En fazla [MAX_ENTRIES] kayıt tutulur; eski kayıtlar otomatik silinir.
 * - [logs] akışı güncel kayıt listesini yayınlar.
 * - [info], [success], [warning], [error] fonksiyonları farklı
 *   thread'lerden güvenle çağrılabilir (ortak bir kilit ile).
 */
object LogRepository {

    private const val MAX_ENTRIES = 500

    /**
     * Ids start at 1 and are not reset by clear(), so they stay unique for the life of the
     * process.
     */
    private val idGenerator = AtomicLong(0L)

    private val lock = Any()

    private val buffer: ArrayDeque<LogEntry> = ArrayDeque(MAX_ENTRIES)

    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()

    /* --------------------------------------------------------------------- */
    /*  Ekleme API'si                                                        */
    /* --------------------------------------------------------------------- */

    fun info(message: String, source: String = "Sistem") =
        append(LogLevel.INFO, message, source)

    fun success(message: String, source: String = "Sistem") =
        append(LogLevel.SUCCESS, message, source)

    fun warning(message: String, source: String = "Sistem") =
        append(LogLevel.WARNING, message, source)

    fun error(message: String, source: String = "Sistem") =
        append(LogLevel.ERROR, message, source)

    fun clear() {
        synchronized(lock) {
            buffer.clear()
            _logs.value = emptyList()
        }
    }

    private fun append(level: LogLevel, message: String, source: String) {
        val entry = LogEntry(
            id          = idGenerator.incrementAndGet(),
            timestampMs = System.currentTimeMillis(),
            level       = level,
            message     = message,
            source      = source
        )
        synchronized(lock) {
            buffer.addFirst(entry)
            // With 500 entries, adding one makes 501, so only the single oldest entry at the tail
            // is dropped.
            while (buffer.size > MAX_ENTRIES) buffer.removeLast()
            // Publishes a copy, so collectors never see the deque mutate after they receive a
            // list.
            _logs.value = buffer.toList()
        }
    }
}
