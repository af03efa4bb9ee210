package com.example.ShiCe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its launcher does. The README's start command runs this class: it prints the
 * texts on the screen and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun expiredLicenseShowsOnlyTheExpiredScreen() {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen texts: $texts")

        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: ${png.absolutePath}")

        assertEquals(listOf("拾册", "此版本已过期", "该版本的使用期限已到，无法继续使用。"), texts)
        // The check keeps the largest time it has seen, so setting the clock back later can't
        // pass it.
        val lastSeen = rule.activity.getSharedPreferences("license_state", Context.MODE_PRIVATE).getLong("last_seen_time", 0L)
        assertTrue(lastSeen >= BuildConfig.EXPIRY_TIME_MILLIS)
    }
}
