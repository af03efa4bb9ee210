package com.example.ShiCe

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ShiCe.data.db.AppDatabase
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * Base of the Robolectric tests: the platform stand-in runs for each test, and the singletons
 * that outlive a test's application in Robolectric's shared sandbox are dropped after it.
 */
abstract class AppTest {
    val app: ShiCeApplication get() = ApplicationProvider.getApplicationContext()
    val server = StubServer()

    @Before
    fun startServer() {
        server.start()
    }

    @After
    fun closeServerAndDatabase() {
        server.close()
        resetDatabase()
        // The view-model factory keeps the first application it is given; the next test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * Runs the main looper, moving its clock on, until [condition] holds: the app's coroutines on
     * the main dispatcher (the rate limiter's spacing, the search debounce) wait on that clock.
     */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun ComposeTestRule.waitFor(condition: () -> Boolean) =
        waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
}
