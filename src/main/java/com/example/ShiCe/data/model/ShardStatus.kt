/*
 * Reports one shard's name, status string and book count.
 */
package com.example.ShiCe.data.model

data class ShardStatus(
    val name: String,
    val status: String,
    val count: Int,
)
