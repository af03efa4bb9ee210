package com.example.ShiCe.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ShiCe.data.model.Textbook

/**
 * The favourites in the order given, newest first. The shelf is not handed a cover loader, so its
 * cards keep the placeholder cover.
 */
@Composable
fun BookshelfScreen(
    books: List<Textbook>,
    favoriteIds: Set<String>,
    onToggleFavorite: (Textbook) -> Unit,
    onOpenBook: (Textbook) -> Unit,
    onRemove: (Textbook) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("书架") })
        if (books.isEmpty()) {
            EmptyState("书架还是空的，在教材上点爱心即可加入")
            return@Column
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 104.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            items(books, key = { it.id }) { book ->
                val onShelf = book.id in favoriteIds
                BookItem(
                    book = book,
                    loadCover = { null },
                    isFavorite = onShelf,
                    onToggleFavorite = { if (onShelf) onRemove(book) else onToggleFavorite(book) },
                    onClick = { onOpenBook(book) }
                )
            }
        }
    }
}
