package com.example.ShiCe.data.network

/** Complete HTTP response: status code and the full body bytes. */
data class HttpResult(val statusCode: Int, val body: ByteArray) {
    /**
     * Only 200–299 count; 1xx, 3xx and error codes all give false.
     */
    val isSuccessful: Boolean get() = statusCode in 200..299
}
