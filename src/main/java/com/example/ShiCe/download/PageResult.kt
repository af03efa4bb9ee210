/*
 * Outcome of one page fetch: target file, success flag and byte count.
 */
package com.example.ShiCe.download

import java.io.File

data class PageResult(
    val file: File,
    val success: Boolean,
    val bytes: Long
)
