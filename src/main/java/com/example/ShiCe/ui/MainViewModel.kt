package com.example.ShiCe.ui

import com.example.ShiCe.data.model.Textbook

internal val gradeOrder = listOf(
    "一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
    "七年级", "八年级", "九年级", "低年级", "中年级", "高年级",
    "水平一", "水平二", "水平三", "必修1册", "必修2册", "必修3册", "必修4册",
    "选必1册", "选必2册", "选必3册", "选必4册"
)

// --- 多条件筛选 ---

private fun filterBy(books: List<Textbook>, selection: LibraryFilterSelection): List<Textbook> =
    filterBy(books.asSequence(), selection).toList()

private fun filterBy(
    books: Sequence<Textbook>,
    selection: LibraryFilterSelection,
): Sequence<Textbook> {
    // A book passes only if every non-null criterion matches; grade and volume compare values
    // derived from tb.grade.
    return books.filter { tb ->
        (selection.stage == null || tb.stage == selection.stage) &&
                (selection.grade == null || gradeBase(tb) == selection.grade) &&
                (selection.subject == null || tb.subject == selection.subject) &&
                (selection.volume == null || gradeVolume(tb) == selection.volume) &&
                (selection.publisher == null || tb.publisher == selection.publisher)
    }
}

// Strips the volume suffix (上/下/全) from grades like "三年级上"
internal fun gradeBase(textbook: Textbook): String {
    if (textbook.grade.isBlank()) return ""
    // "三年级上" gives "三年级"; grades outside this pattern, such as "必修1册", come back unchanged.
    return Regex("^([一二三四五六七八九])年级[上下全]?$").find(textbook.grade)
        ?.groupValues?.get(1)?.plus("年级")
        ?: textbook.grade
}

// Maps the volume suffix of grades like "三年级上" to its volume name
internal fun gradeVolume(textbook: Textbook): String? {
    // matches needs the whole string, so a grade without a suffix, like "三年级", has no volume.
    if (!textbook.grade.matches(Regex("^[一二三四五六七八九]年级[上下全]"))) {
        return null
    }

    return when {
        textbook.grade.endsWith("上") -> "上册"
        textbook.grade.endsWith("下") -> "下册"
        textbook.grade.endsWith("全") -> "全一册"
        else -> null
    }
}
