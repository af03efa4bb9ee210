/*
 * Picks the activity's Compose content once at creation: the expired-license screen if
 * LicenseGuard reports expiry, otherwise the full ShiCeApp, both themed and drawn edge to edge.
 */
package com.example.ShiCe

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.ShiCe.license.LicenseGuard
import com.example.ShiCe.ui.ShiCeApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (LicenseGuard.isExpired(this)) {
            setContent {
                ShiCeTheme {
                    LicenseExpiredScreen()
                }
            }
            // Returning here stops the second setContent from replacing the expired screen.
            return
        }

        setContent {
            ShiCeTheme {
                ShiCeApp()
            }
        }
    }
}
