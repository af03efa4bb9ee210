package com.example.ShiCe.data.network

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Spaces the starts of requests at least [minimumIntervalMs] apart. Only the start is held back:
 * the requests themselves still run side by side. Zero or less starts each request at once.
 */
class RequestRateLimiter(private val minimumIntervalMs: Long = 300L) {
    private val mutex = Mutex()
    private var nextStartNanos = 0L

    suspend fun <T> execute(block: suspend () -> T): T {
        if (minimumIntervalMs > 0L) {
            mutex.withLock {
                val wait = (nextStartNanos - System.nanoTime()) / 1_000_000L
                if (wait > 0L) delay(wait)
                nextStartNanos = System.nanoTime() + minimumIntervalMs * 1_000_000L
            }
        }
        return block()
    }
}
