/*
 * Exercises TextbookParser without the Robolectric runner. parse builds one catalog record as a
 * JSONObject and hands it to parseJson. Each test then reads back the fields the parser derives
 * from the title, the publisher and the preview address. The last test covers splitQuery and
 * search over two parsed books.
 */
package com.example.ShiCe.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextbookParserTest {
    /**
     * Only title, publisher and preview vary; every record has the same id, update time and a size
     * of 1536. The preview sits under key a of custom_properties.preview, and the publisher is the
     * first provider_list name.
     */
    private fun parse(title: String, publisher: String = "", preview: String = PREVIEW) = TextbookParser.parseJson(
        JSONObject().put("id", "book-1").put("title", title).put("update_time", "2024-07-15T10:20:00")
            .put("custom_properties", JSONObject().put("preview", JSONObject().put("a", preview)).put("size", 1536))
            .put("provider_list", JSONArray().put(JSONObject().put("name", publisher)))
    )

    @Test
    fun gradeAndStageComeFromTheTitle() {
        fun gradeAndStage(title: String) = parse(title)!!.let { it.grade to it.stage }
        // The grade keeps the volume's first character (上 or 下), even inside full-width brackets.
        // A 3-to-4 range becomes 中年级, and 必修 or 选择性必修 with a volume number gives the 高中 stage.
        assertEquals("三年级上" to "小学", gradeAndStage("数学三年级上册"))
        assertEquals("八年级下" to "初中", gradeAndStage("数学八年级（下册）"))
        assertEquals("中年级" to "小学", gradeAndStage("书法练习指导3至4年级全一册"))
        assertEquals("水平二" to "小学", gradeAndStage("体育与健康水平二"))
        assertEquals("必修一册" to "高中", gradeAndStage("普通高中教科书·数学必修第一册"))
        assertEquals("选必二册" to "高中", gradeAndStage("化学选择性必修第二册"))
    }

    @Test
    fun versionPrefersTheTitleThenThePublisher() {
        // A version named in the title wins. Otherwise the publisher decides, and the subject
        // chooses among one publisher's versions: 语文 gives 统编版 and 数学 gives 人教版. An unknown
        // publisher gives an empty version.
        assertEquals("人教A版", parse("数学（人教A版）必修第一册", "人民教育出版社")!!.version)
        assertEquals("统编版", parse("语文一年级上册", "人民教育出版社")!!.version)
        assertEquals("人教版", parse("数学一年级上册", "人民教育出版社")!!.version)
        assertEquals("人教版PEP", parse("英语（PEP）三年级下册", "人民教育出版社")!!.version)
        assertEquals("北师大版", parse("数学三年级上册", "北京师范大学出版社")!!.version)
        assertEquals("", parse("数学三年级上册", "某出版社")!!.version)
    }

    @Test
    fun categoryFollowsTheSchoolSystem() {
        // Under 五四学制, 五年级 is primary54 and 六年级 is junior54; otherwise 培智学校, 普通高中 and the grade
        // number choose the category.
        assertEquals("primary54", parse("五四学制 数学五年级上册")!!.category)
        assertEquals("junior54", parse("五四学制 数学六年级上册")!!.category)
        assertEquals("special", parse("培智学校 生活语文一年级上册")!!.category)
        assertEquals("senior", parse("普通高中教科书·物理必修第一册")!!.category)
        assertEquals("junior", parse("数学七年级上册")!!.category)
        assertEquals("primary", parse("数学一年级上册")!!.category)
    }

    @Test
    fun previewGivesTheImageBaseAndTheTimestamp() {
        val book = parse("数学一年级上册")!!
        assertEquals(PREVIEW.removeSuffix("/1.jpg"), book.base)
        assertEquals("1721010000000", book.timestamp)
        // 1536 bytes / 1024 = 1.5, so the size reads 1.5 KB; the update time keeps only the year
        // and month.
        assertEquals("1.5 KB", book.sizeText)
        assertEquals("2024-07", book.updateTime)
        // Another layout keeps the timestamp and rebuilds the base from the id.
        assertEquals(
            "https://r1-ndr.ykt.cbern.com.cn/edu_product/esp/assets/book-1.t/zh-CN/1721010000000/transcode/image",
            parse("数学一年级上册", preview = "https://example.org/x/zh-CN/1721010000000/cover.png")!!.base,
        )
        // A preview without a zh-CN timestamp segment, or an empty title, makes the record null.
        assertNull(parse("数学一年级上册", preview = "https://example.org/cover.png"))
        assertNull(parse(""))
    }

    @Test
    fun queriesSplitByWhitespaceElseByKnownWords() {
        assertEquals(listOf("九年级", "道德与法治"), TextbookParser.splitQuery(" 九年级  道德与法治 "))
        // With no whitespace, the query is cut at known words: 人教版, 数学 and 三年级上册.
        assertEquals(listOf("人教版", "数学", "三年级上册"), TextbookParser.splitQuery("人教版数学三年级上册"))
        // After a known word, the rest stays one piece, as does a query with no known word at all.
        assertEquals(listOf("数学", "习题"), TextbookParser.splitQuery("数学习题"))
        assertEquals(listOf("函数"), TextbookParser.splitQuery("函数"))
        val books = listOf(parse("数学三年级上册", "人民教育出版社")!!, parse("语文三年级上册", "人民教育出版社")!!)
        // Every word of this query matches the maths book, so relaxed is false.
        val exact = TextbookParser.search(books, "人教版数学三年级上册")
        assertEquals(listOf("数学三年级上册"), exact.books.map { it.title })
        assertFalse(exact.relaxed)
        // No book matches both 北师大版 and 语文, so the search relaxes and returns the book that
        // matches part of the query.
        val relaxed = TextbookParser.search(books, "北师大版语文")
        assertEquals(listOf("语文三年级上册"), relaxed.books.map { it.title })
        assertTrue(relaxed.relaxed)
    }

    private companion object {
        const val PREVIEW =
            "https://r2-ndr.ykt.cbern.com.cn/edu_product/esp/assets/book-1.t/zh-CN/1721010000000/transcode/image/1.jpg"
    }
}
