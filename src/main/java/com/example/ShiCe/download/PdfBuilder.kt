/*
 * Builds one PDF from numbered page images in a directory, working on the IO dispatcher. build
 * checks each index's file and decodes it through decodeBounded, then draws it onto a page sized
 * to the bitmap and frees the bitmap. Pages that fail are collected and returned with the count of
 * pages written.
 */
package com.example.ShiCe.download

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 把目录中按 "0001.jpg"、"0002.jpg" … 命名的页面图片合成为一个 PDF。
 * 缺失、过小或无法解码的页面会被跳过，并记录在结果中。
 */
class PdfBuilder {

    /** 页码从 1 开始，对应图片文件名中的序号；一页都没有写入时抛出 IllegalStateException。 */
    suspend fun build(imageDirectory: File, outputFile: File, totalPages: Int): PdfBuildResult = withContext(Dispatchers.IO) {
        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val failedPages = mutableListOf<Int>()
        var writtenPages = 0
        try {
            // If totalPages is zero or negative, this range is empty, so writtenPages stays 0 and
            // the check after the loop throws.
            for (index in 1..totalPages) {
                // Cancellation is checked before each page; the exception then passes through the
                // outer finally, which closes the document.
                coroutineContext.ensureActive()
                // The number is padded to at least four digits: index 7 gives 0007.jpg, while
                // 12345 gives 12345.jpg.
                val file = File(imageDirectory, String.format("%04d.jpg", index))
                if (!file.exists() || file.length() <= MIN_PAGE_BYTES) {
                    failedPages += index
                    continue
                }
                val bitmap = decodeBounded(file)
                if (bitmap == null) {
                    failedPages += index
                    continue
                }
                try {
                    // The page size equals the size of the sampled bitmap, so a 4800x3600 image
                    // decoded at sample 2 gives a 2400x1800 page.
                    val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index).create()
                    val page = document.startPage(pageInfo)
                    // 先铺一层白底，再把图片按原尺寸绘制到页面上。
                    page.canvas.drawColor(Color.WHITE)
                    page.canvas.drawBitmap(
                        bitmap,
                        null,
                        RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                        paint
                    )
                    document.finishPage(page)
                    writtenPages++
                } finally {
                    // The bitmap is freed even when drawing or finishing the page throws.
                    bitmap.recycle()
                }
            }
            if (writtenPages == 0) error("没有可用页面，无法生成 PDF")
            outputFile.parentFile?.mkdirs()
            // Nothing is written until every page is done, so the no-pages error above leaves no
            // output file behind.
            FileOutputStream(outputFile).use(document::writeTo)
        } finally {
            document.close()
        }
        PdfBuildResult(outputFile, writtenPages, failedPages)
    }

    /**
     * 按 2 的幂采样解码图片，使宽和高都不超过 [MAX_IMAGE_DIMENSION]；
     * 读不到尺寸时返回 null。
     */
    private fun decodeBounded(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The loop uses integer division. For a 5000x3000 image, sample 1 gives 5000 and sample 2
        // gives 2500, both above 2400, while sample 4 gives 1250x750, so the loop stops at 4.
        while (bounds.outWidth / sample > MAX_IMAGE_DIMENSION || bounds.outHeight / sample > MAX_IMAGE_DIMENSION) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // This can still return null when the full decode fails, and build counts that as a failed
        // page.
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    companion object {
        private const val MAX_IMAGE_DIMENSION = 2400
        /** 不超过这个体积的图片文件视为无效页。 */
        private const val MIN_PAGE_BYTES = 1_000L
    }
}
