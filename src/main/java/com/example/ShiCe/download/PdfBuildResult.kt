/*
 * Built PDF file, with its count of included pages and the numbers of missing pages.
 */
package com.example.ShiCe.download

import java.io.File

data class PdfBuildResult(
    val file: File,
    val successfulPages: Int,
    val missingPages: List<Int>
)
