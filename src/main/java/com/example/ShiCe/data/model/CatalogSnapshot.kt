/*
 * Holds the loaded textbooks along with per-shard results from one catalog load.
 */
package com.example.ShiCe.data.model

data class CatalogSnapshot(
    val books: List<Textbook> = emptyList(),
    val shards: List<ShardStatus> = emptyList(),
    val lastLoad: String = "",
    val loadedAt: Long = 0L,
) {
    /**
     * Only shards with status "ok" count, e.g. ok shards with counts 3 and 5 give 8.
     */
    val loadedCount: Int
        get() = shards.filter { it.status == "ok" }.sumOf { it.count }

    val availableShardCount: Int
        get() = shards.count { it.status == "ok" }
}
