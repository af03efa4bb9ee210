/*
 * Runs GET requests inside a shared rate limiter and does the blocking OkHttp call on the IO
 * dispatcher. It returns the status and the fully read body, logs non-2xx responses as warnings,
 * and logs transport failures as errors. getText is built on get and keeps only successful bodies,
 * as text.
 */
package com.example.ShiCe.data.network

import com.example.ShiCe.data.AppLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Rate-limited platform HTTP client. */
class PlatformHttpClient(
    private val limiter: RequestRateLimiter,
    private val logger: AppLogger? = null,
    private val client: OkHttpClient = defaultClient()
) {
    /**
     * Non-2xx responses still come back as an HttpResult; the block yields null only when an
     * IOException is thrown.
     */
    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 30L
    ): HttpResult? = limiter.execute {
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).apply {
                headers.forEach { (name, value) -> header(name, value) }
            }.build()
            // newBuilder shares the base client's pool and settings, and callTimeout bounds the
            // whole call, redirects included, to 30 s by default.
            val requestClient = client.newBuilder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
            val started = System.currentTimeMillis()
            try {
                // use closes the response after its body bytes are read.
                requestClient.newCall(request).execute().use { response ->
                    val result = response.toHttpResult()
                    if (!result.isSuccessful) {
                        logger?.warn(
                            "HTTP",
                            "GET $url -> ${result.statusCode}, ${result.body.size} bytes, " +
                                "${System.currentTimeMillis() - started} ms"
                        )
                    }
                    result
                }
            } catch (failure: IOException) {
                logger?.error(
                    "HTTP",
                    "GET $url 失败，${System.currentTimeMillis() - started} ms",
                    failure
                )
                // Null marks a transport failure, as distinct from an HTTP error status.
                null
            }
        }
    }

    /**
     * Transport failures and non-2xx statuses both become null, so callers cannot tell them apart;
     * bodies are decoded as UTF-8.
     */
    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Long = 30L
    ): String? = get(url, headers, timeoutSeconds)
        ?.takeIf(HttpResult::isSuccessful)
        ?.body
        ?.decodeToString()

    companion object {
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        const val REFERER = "https://basic.smartedu.cn/"

        // These are not added automatically; callers must pass them as headers.
        val DEFAULT_HEADERS = mapOf(
            "User-Agent" to USER_AGENT,
            "Referer" to REFERER
        )

        // Per-phase timeouts only; the overall call timeout is set per request in get.
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .build()
    }
}

/**
 * Reads the entire body into memory.
 */
private fun Response.toHttpResult() = HttpResult(code, body.bytes())
