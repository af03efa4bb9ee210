/*
 * Renders a textbook search screen as a stateless Compose UI. Every value comes in as a parameter:
 * the query, the result list, the filter selections and options, and the load status. Every user
 * action goes back out through a callback, so the caller owns all of this; the only state held
 * here is whether the filter panel is expanded. SearchScreen lays out a top bar, a search field
 * and one lazy list. The list holds a header, an optional filter panel, an optional error banner,
 * and then a skeleton, an empty message or the book rows. FilterPanel hands each of the five
 * filter dimensions to a FilterSection, which puts a label over a FilterRow of chips; a chip tap
 * reports the new selection, or null to clear it, back up through the same callback.
 */
package com.example.ShiCe.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.ShiCe.data.model.Textbook

/**
 * The caller must feed each callback's result back in as the matching parameter, because nothing
 * here updates the query or the filters itself. loadCover is passed to every BookItem unchanged,
 * and favourite status is looked up by book id in favoriteIds.
 */
@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    books: List<Textbook>,
    total: Int,
    relaxed: Boolean,
    loading: Boolean,
    loadedCount: Int,
    availableShards: Int,
    lastLoad: String,
    error: String?,
    favoriteIds: Set<String>,
    stageFilter: String?,
    gradeFilter: String?,
    subjectFilter: String?,
    volumeFilter: String?,
    publisherFilter: String?,
    stageOptions: List<String>,
    gradeOptions: List<String>,
    subjectOptions: List<String>,
    volumeOptions: List<String>,
    publisherOptions: List<String>,
    loadCover: suspend (String?) -> Bitmap?,
    onRefresh: () -> Unit,
    onStageFilterChange: (String?) -> Unit,
    onGradeFilterChange: (String?) -> Unit,
    onSubjectFilterChange: (String?) -> Unit,
    onVolumeFilterChange: (String?) -> Unit,
    onPublisherFilterChange: (String?) -> Unit,
    onToggleFavorite: (Textbook) -> Unit,
    onBookClick: (Textbook) -> Unit
) {
    val focusManager = LocalFocusManager.current
    // Starts expanded, and rememberSaveable keeps the flag across configuration changes and
    // saved-state restores; it is the only state this screen owns.
    var filtersExpanded by rememberSaveable { mutableStateOf(true) }
    // Counts the filters that are not null; for example, stage and subject set with the other
    // three null gives 2, which the panel title then shows as the number of chosen filters.
    val activeFilterCount = listOf(
        stageFilter,
        gradeFilter,
        subjectFilter,
        volumeFilter,
        publisherFilter
    ).count { it != null }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Column {
                    Text("拾册", style = MaterialTheme.typography.titleLarge)
                    // While loading, the subtitle shows a sync message in place of the counts, so
                    // loadedCount and availableShards only appear once loading is false.
                    Text(
                        text = if (loading) {
                            "正在同步教材库"
                        } else {
                            "已加载 $loadedCount 本 · $availableShards 个分片"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            },
            actions = {
                IconButton(
                    onClick = onRefresh,
                    enabled = !loading
                ) {
                    // The refresh button around this icon is disabled while loading, so a second
                    // refresh cannot start until the caller sets loading back to false.
                    Icon(Icons.Rounded.Refresh, null)
                }
            }
        )

        // The field is controlled: it shows only query, and each keystroke goes to onQueryChange,
        // so the text changes only once the caller passes the new query back. The Search key on
        // the keyboard only clears focus to hide the keyboard; it makes no search call of its own.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp, 8.dp),
            placeholder = { Text("书名、作者、年级") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = {
                if (query.isNotBlank()) {
                    // The clear button appears only when the query has non-whitespace characters.
                    // Clearing sends "" through the same callback, after which the header shows
                    // the library title again instead of the match count.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(Icons.Rounded.Close, null)
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(
                onSearch = { focusManager.clearFocus() }
            )
        )

        // Items appear in a fixed order: header, filter panel, error, then the list body. The
        // 104dp bottom padding lets the last row scroll up past the lower edge of the list.
        LazyColumn(
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 104.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // A blank query shows the library title whatever total is; otherwise it shows
                    // total, which comes from the caller and need not equal books.size.
                    Text(
                        text = if (query.isBlank()) "教材库" else "找到 $total 本",
                        style = MaterialTheme.typography.titleMedium
                    )

                    // relaxed wins over lastLoad: with relaxed true and lastLoad "10:00", only the
                    // relaxed-match note shows. With neither set, the status is "" and the check
                    // below skips the Text.
                    val status = when {
                        relaxed -> "已放宽匹配"
                        lastLoad.isNotBlank() -> "更新于 $lastLoad"
                        else -> ""
                    }

                    if (status.isNotBlank()) {
                        Text(
                            text = status,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }

            // The panel item is added only if at least one dimension has options; inside,
            // FilterPanel also hides each empty dimension on its own.
            if (
                stageOptions.isNotEmpty() ||
                gradeOptions.isNotEmpty() ||
                subjectOptions.isNotEmpty() ||
                volumeOptions.isNotEmpty() ||
                publisherOptions.isNotEmpty()
            ) {
                item {
                    FilterPanel(
                        stageOptions = stageOptions,
                        gradeOptions = gradeOptions,
                        subjectOptions = subjectOptions,
                        volumeOptions = volumeOptions,
                        publisherOptions = publisherOptions,
                        stageFilter = stageFilter,
                        gradeFilter = gradeFilter,
                        subjectFilter = subjectFilter,
                        volumeFilter = volumeFilter,
                        publisherFilter = publisherFilter,
                        expanded = filtersExpanded,
                        activeFilterCount = activeFilterCount,
                        onToggle = { filtersExpanded = !filtersExpanded },
                        onStageFilterChange = onStageFilterChange,
                        onGradeFilterChange = onGradeFilterChange,
                        onSubjectFilterChange = onSubjectFilterChange,
                        onVolumeFilterChange = onVolumeFilterChange,
                        onPublisherFilterChange = onPublisherFilterChange
                    )
                }
            }

            // The error banner is added above the list body rather than replacing it, so an error
            // and the existing results can show together.
            if (error != null) {
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.errorContainer
                    ) {
                        Text(
                            text = error,
                            modifier = Modifier.padding(12.dp, 10.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // The skeleton shows only when loading with nothing to display. During a refresh that
            // already has books, the existing rows stay visible and only the top bar's subtitle
            // changes.
            if (loading && books.isEmpty()) {
                item {
                    BookListSkeleton()
                }
            } else if (books.isEmpty()) {
                // Reached when loading is done and books is empty; the message depends on whether
                // a query was entered.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 72.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (query.isBlank()) "教材库暂无数据" else "没有找到匹配教材",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else {
                // Keys use the book id, or title plus timestamp when the id is blank; for example,
                // an id of "" with title "A" and timestamp 5 gives "A5". Stable keys keep each
                // row's remembered state tied to its book when the list changes order.
                items(
                    items = books,
                    key = { it.id.ifBlank { "${it.title}${it.timestamp}" } }
                ) { book ->
                    BookItem(
                        book = book,
                        loadCover = loadCover,
                        isFavorite = favoriteIds.contains(book.id),
                        onToggleFavorite = { onToggleFavorite(book) },
                        onClick = { onBookClick(book) }
                    )
                }
            }
        }
    }
}

/**
 * Stateless like its caller: expanded and activeFilterCount come from SearchScreen, and onToggle
 * flips SearchScreen's saved flag.
 */
@Composable
private fun FilterPanel(
    expanded: Boolean,
    activeFilterCount: Int,
    onToggle: () -> Unit,
    stageOptions: List<String>,
    gradeOptions: List<String>,
    subjectOptions: List<String>,
    volumeOptions: List<String>,
    publisherOptions: List<String>,
    stageFilter: String?,
    gradeFilter: String?,
    subjectFilter: String?,
    volumeFilter: String?,
    publisherFilter: String?,
    onStageFilterChange: (String?) -> Unit,
    onGradeFilterChange: (String?) -> Unit,
    onSubjectFilterChange: (String?) -> Unit,
    onVolumeFilterChange: (String?) -> Unit,
    onPublisherFilterChange: (String?) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp, 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the title all the spare width, which pushes the toggle button
                // to the end of the row. The count is added only when at least one filter is set.
                Text(
                    text = if (activeFilterCount == 0) {
                        "筛选"
                    } else {
                        "筛选 · 已选 $activeFilterCount 项"
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )

                // The icon and its content description both follow expanded, so the button always
                // offers the opposite of the current state.
                IconButton(onClick = onToggle) {
                    Icon(
                        imageVector = if (expanded) {
                            Icons.Rounded.ExpandLess
                        } else {
                            Icons.Rounded.ExpandMore
                        },
                        contentDescription = if (expanded) "折叠筛选" else "展开筛选"
                    )
                }
            }
            // When collapsed, only the header row shows. When expanded, sections appear in this
            // order: stage, grade, volume, subject, publisher, which differs from the parameter
            // order.
            if (expanded) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (stageOptions.isNotEmpty()) {
                        FilterSection(
                            title = "学段",
                            options = stageOptions,
                            selected = stageFilter,
                            onSelected = onStageFilterChange
                        )
                    }

                    if (gradeOptions.isNotEmpty()) {
                        FilterSection(
                            title = "年级",
                            options = gradeOptions,
                            selected = gradeFilter,
                            onSelected = onGradeFilterChange
                        )
                    }

                    if (volumeOptions.isNotEmpty()) {
                        FilterSection(
                            title = "上下册",
                            options = volumeOptions,
                            selected = volumeFilter,
                            onSelected = onVolumeFilterChange
                        )
                    }

                    if (subjectOptions.isNotEmpty()) {
                        FilterSection(
                            title = "学科",
                            options = subjectOptions,
                            selected = subjectFilter,
                            onSelected = onSubjectFilterChange
                        )
                    }

                    if (publisherOptions.isNotEmpty()) {
                        FilterSection(
                            title = "出版社",
                            options = publisherOptions,
                            selected = publisherFilter,
                            onSelected = onPublisherFilterChange
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks the dimension label above its chip row with 6dp between them; the selection is passed
 * through untouched.
 */
@Composable
private fun FilterSection(
    title: String,
    options: List<String>,
    selected: String?,
    onSelected: (String?) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )

        FilterRow(
            options = options,
            selected = selected,
            onSelected = onSelected
        )
    }
}

/**
 * Scrolls horizontally when the chips overflow. A chip counts as selected when its text equals
 * selected, so a null selection highlights no chip.
 */
@Composable
private fun FilterRow(
    options: List<String>,
    selected: String?,
    onSelected: (String?) -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by position here, since no key is given.
        items(options) { option ->
            val isSelected = selected == option
            // Tapping the selected option clears the filter
            AssistChip(
                onClick = { onSelected(if (isSelected) null else option) },
                label = { Text(option) },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = if (isSelected) {
                        // The selected chip differs only in its container colour,
                        // secondaryContainer against surface for the rest.
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                )
            )
        }
    }
}
