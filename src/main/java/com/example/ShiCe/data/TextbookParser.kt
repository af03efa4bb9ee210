/*
 * Turns raw textbook records, given either as decoded maps or as JSONObjects, into Textbook
 * values, and searches lists of them. Both parse entry points pull the same fields and pass them
 * to buildBook. buildBook rejects a record that lacks an id, a title or a preview URL containing a
 * /zh-CN/<digits>/ segment. It then derives grade, stage, subject, version, category and two
 * search strings from the title and publisher name. search depends on those prebuilt strings:
 * splitQuery turns the query into tokens, and each token is a plain substring test. All fields are
 * read-only regexes and lookup tables, so calls share no changing state.
 */
package com.example.ShiCe.data

import com.example.ShiCe.data.model.SearchResponse
import com.example.ShiCe.data.model.Textbook
import org.json.JSONObject

object TextbookParser {
    /**
     * Captures the digit run between /zh-CN/ and the next slash; buildBook stores it as the
     * timestamp and drops the book if it is absent.
     */
    private val timestampRegex = Regex("""/zh-CN/(\d+)/""")
    /**
     * Captures everything up to and including /transcode/image, so the stored base omits whatever
     * page-specific suffix follows.
     */
    private val baseRegex = Regex("""(https?://[^/]+/edu_product/esp/[^/]+/[^ ]+?\.t/zh-CN/\d+/transcode/image)""")
    /**
     * Alternatives are tried left to right at the leftmost match position, so 人教A版 and 人教版PEP must
     * stay ahead of 人教版, or 人教版 would win on those titles.
     */
    private val titleVersionRegex = Regex("""(人教A版|人教版PEP|人教版|外研版|北师大版|苏教版|冀教版|教科版|沪教版|粤教版|浙教版|鲁教版|湘教版|译林版|科普版|北京版|闽教版|陕旅版|青岛版|湘少版|冀少版|苏少版|桂美版|西师大版|华师大版|部编版|统编版|PEP|剑桥版|清华版)""")
    /**
     * Accepts optional spaces and full- or half-width brackets around the term, so 七年级 上册 and
     * 七年级（上册） both yield 七 and 上册.
     */
    private val gradeRegex = Regex("""([一二三四五六七八九])\s*年级[（(]?\s*(上册|下册|全一册)\s*[）)]?""")
    private val levelRegex = Regex("""(小学|初中|高中)?\s*(低年级|高年级)""")
    private val rangeRegex = Regex("""([1-6])至([1-6])年级全一册""")
    private val levelNumberRegex = Regex("""水平([一二三])""")
    /**
     * For 选择性必修第二册 the groups are 选择性必修 and 二; parseGrade turns these into 选必二册.
     */
    private val highGradeRegex = Regex("""(选择性必修|必修)[（(]?第?([一二三四])[）)]?册""")
    /**
     * Lists grade-plus-term phrases, multi-character subjects, editions and school stages that
     * splitQuery cuts out of a query typed without spaces.
     */
    private val tokenRegex = Regex(
        """((?:[一二三四五六七八九]|初|小|高)年级(?:上册|下册|全一册)|道德与法治|综合实践活动|体育与健康|信息技术|人教A版|人教版|外研版|北师大版|苏教版|冀教版|教科版|沪教版|粤教版|浙教版|鲁教版|湘教版|译林版|科普版|北京版|闽教版|陕旅版|青岛版|PEP|语文|数学|英语|日语|俄语|科学|音乐|美术|体育|物理|化学|生物|历史|地理|书法|劳动|心理健康|高中|初中|小学)""",
    )
    /**
     * Strips whitespace, brackets, dashes, underscores and CJK punctuation, so a bracketed title
     * and an unbracketed query compare equal.
     */
    private val compactSeparators = Regex("""[\s·•、，。：:（）()\-_]+""")

    /**
     * Looked up by the exact publisher string, and only after neither the title nor the 人民教育 check
     * settled the edition; a name not listed here gives an empty version.
     */
    private val providerVersions = mapOf(
        "人民教育出版社" to "人教版",
        "北京师范大学出版社" to "北师大版",
        "江苏凤凰教育出版社" to "苏教版",
        "江苏凤凰少年儿童出版社" to "苏少版",
        "江苏凤凰科学技术出版社" to "苏科版",
        "广东教育出版社" to "粤教版",
        "青岛出版社" to "青岛版",
        "河北教育出版社" to "冀教版",
        "河北少年儿童出版社" to "冀少版",
        "北京出版社" to "北京版",
        "上海教育出版社" to "沪教版",
        "上海科学技术出版社" to "沪科版",
        "上海科技教育出版社" to "沪科版",
        "上海外语教育出版社" to "上外版",
        "辽海出版社" to "辽教版",
        "接力出版社" to "接力版",
        "教育科学出版社" to "教科版",
        "大象出版社" to "大象版",
        "科学普及出版社" to "科普版",
        "湖南教育出版社" to "湘教版",
        "湖南美术出版社" to "湘美版",
        "湖南文艺出版社" to "湘艺版",
        "湖南科学技术出版社" to "湘科版",
        "湖南少年儿童出版社" to "湘少版",
        "外语教学与研究出版社" to "外研版",
        "西南大学出版社" to "西师大版",
        "广西美术出版社" to "桂美版",
        "广西教育出版社" to "桂教版",
        "江西美术出版社" to "赣美版",
        "河北人民出版社" to "冀人版",
        "河北美术出版社" to "冀美版",
        "译林出版社" to "译林版",
        "人民美术出版社" to "人美版",
        "陕西旅游出版社" to "陕旅版",
        "浙江人民美术出版社" to "浙美版",
        "浙江教育出版社" to "浙教版",
        "四川教育出版社" to "川教版",
        "岭南美术出版社" to "岭南版",
        "重庆大学出版社" to "渝教版",
        "福建教育出版社" to "闽教版",
        "辽宁师范大学出版社" to "辽师大版",
        "华东师范大学出版社" to "华师大版",
        "华中师范大学出版社" to "华中师大版",
        "山西人民出版社" to "晋教版",
        "华文出版社" to "华文版",
    )

    /**
     * detectSubject returns the first entry contained in the title, so compound names such as
     * 体育与健康 and 道德与法治 must come before 体育 and 道德.
     */
    private val subjects = listOf(
        "道德与法治", "综合实践活动", "体育与健康", "信息技术", "语文", "数学",
        "英语", "日语", "俄语", "科学", "音乐", "美术", "体育", "物理", "化学",
        "生物", "历史", "地理", "书法", "心理健康", "劳动", "道德", "法治", "艺术",
    )

    /**
     * Returns null when no http preview URL is found; this early return inside the argument list
     * skips buildBook entirely. Only the first provider entry's name is used.
     */
    fun parse(raw: Map<String, Any?>): Textbook? {
        val properties = raw["custom_properties"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        return buildBook(
            title = asText(raw["title"]),
            preview = previewUrl(properties["preview"]) ?: return null,
            bookId = asText(raw["id"]),
            provider = asText(((raw["provider_list"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("name")),
            size = asLong(properties["size"]),
            updateRaw = asText(raw["update_time"]),
        )
    }

    /**
     * Mirrors parse for JSONObject input; missing strings become empty via optString, and a
     * missing size becomes 0.
     */
    fun parseJson(raw: JSONObject): Textbook? =
        buildBook(
            title = raw.optString("title"),
            preview = previewUrl(raw.optJSONObject("custom_properties")?.opt("preview")) ?: return null,
            bookId = raw.optString("id"),
            provider = raw.optJSONArray("provider_list")?.optJSONObject(0)?.optString("name").orEmpty(),
            size = raw.optJSONObject("custom_properties")?.optLong("size") ?: 0L,
            updateRaw = raw.optString("update_time"),
        )

    private fun buildBook(
        title: String,
        preview: String,
        bookId: String,
        provider: String,
        size: Long,
        updateRaw: String,
    ): Textbook? {
        if (bookId.isBlank() || title.isBlank()) return null
        // A preview without the /zh-CN/<digits>/ segment makes the whole record unusable, because
        // the timestamp is required for the image path.
        val timestamp = timestampRegex.find(preview)?.groupValues?.get(1) ?: return null
        // When the preview does not match the full pattern, the base is rebuilt from a fixed asset
        // path using the book id and the extracted timestamp.
        val base = baseRegex.find(preview)?.groupValues?.get(1)
            ?: "https://r1-ndr.ykt.cbern.com.cn/edu_product/esp/assets/$bookId.t/zh-CN/$timestamp/transcode/image"
        val (grade, stage) = parseGrade(title)
        val subject = detectSubject(title)
        val version = detectVersion(title, provider, subject)
        val updateTime = formatUpdate(updateRaw)
        val compactTitle = title.lowercase()
        // Provider names containing 人民教育 always add 人教版, 统编版 and 部编版, so any of these words finds
        // the book even when its detected version is another.
        val versionAliases = buildList {
            if (version.isNotBlank()) add(version)
            if (provider.contains("人民教育")) {
                add("人教版"); add("统编版"); add("部编版")
            }
            if (version == "人教版PEP") add("PEP")
        }
        val gradeAlias = gradeNumericAlias(grade)
        // Joins every non-blank attribute into one lowercased string that matches tests as a
        // substring; blanks are dropped to avoid double spaces.
        val searchText = listOf(compactTitle, provider, version, stage, grade, gradeAlias, subject, *versionAliases.toTypedArray())
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .lowercase()
        // Separator-free copy of the title, numeric grade and aliases, e.g. 九年级（上册） becomes 九年级上册,
        // so a query typed without punctuation still matches.
        val compactSearchText = "$compactTitle $gradeAlias ${versionAliases.joinToString(" ")}"
            .replace(compactSeparators, "")
        return Textbook(
            id = bookId,
            title = title,
            stage = stage,
            grade = grade,
            subject = subject,
            version = version,
            size = size,
            sizeText = formatSize(size),
            updateTime = updateTime,
            timestamp = timestamp,
            base = base,
            publisher = provider,
            category = bookCategory(title, grade, stage),
            searchText = searchText,
            compactSearchText = compactSearchText,
        )
    }

    /**
     * With a blank query, returns the first limit books and the full list size. The reported total
     * is always the count before truncation to limit.
     */
    fun search(books: List<Textbook>, query: String, limit: Int = 100): SearchResponse {
        val tokens = splitQuery(query)
        if (tokens.isEmpty()) return SearchResponse(books.take(limit), books.size, false)
        var fallback = false
        var matched = books.filter { book -> tokens.all { matches(book, it) } }
        // If no book has every token, books matching any token are returned and flagged as a
        // fallback; a single token has no fallback.
        if (matched.isEmpty() && tokens.size > 1) {
            fallback = true
            matched = books.filter { book -> tokens.any { matches(book, it) } }
        }
        return SearchResponse(matched.take(limit), matched.size, fallback)
    }

    /**
     * Prefer the user's own whitespace before applying any semantic splitting.
     * `九年级 道德与法治` must remain two tokens; a single token is only split
     * further by [tokenRegex].
     */
    fun splitQuery(query: String): List<String> {
        val trimmed = query.trim().lowercase()
        if (trimmed.isEmpty()) return emptyList()
        val whitespaceTokens = trimmed.split(Regex("""\s+""")).filter { it.isNotBlank() }
        // Several user-separated words are kept exactly as typed, with no further semantic
        // splitting.
        if (whitespaceTokens.size > 1) return whitespaceTokens
        // The recognised words themselves and the pieces between them are the tokens.
        val semanticTokens = (tokenRegex.findAll(trimmed).map { it.value } + tokenRegex.split(trimmed))
            .filter { it.isNotBlank() }.toList()
        // A query with at most one recognisable part stays as the single whitespace token.
        return if (semanticTokens.size > 1) semanticTokens else whitespaceTokens
    }

    private fun matches(book: Textbook, token: String): Boolean {
        val normalized = token.trim().lowercase()
        // Plain substring containment, so 数学 also matches any longer title that contains it.
        return normalized in book.searchText || normalized in book.compactSearchText
    }

    /**
     * Accepts a bare string, a map or a JSONObject and returns the first string value starting
     * with http, or null.
     */
    private fun previewUrl(value: Any?): String? = when (value) {
        is String -> value.takeIf { it.startsWith("http") }
        is Map<*, *> -> value.values.filterIsInstance<String>().firstOrNull { it.startsWith("http") }
        is JSONObject -> value.keys().asSequence()
            .mapNotNull { value.opt(it) as? String }
            .firstOrNull { it.startsWith("http") }
        else -> null
    }

    private fun detectVersion(title: String, provider: String, subject: String): String {
        titleVersionRegex.find(title)?.groupValues?.get(1)?.let {
            // A bare PEP edition becomes 人教版PEP when the publisher name contains 人民教育; otherwise
            // it stays PEP.
            return if (it.equals("PEP", ignoreCase = true)) {
                if (provider.contains("人民教育")) "人教版PEP" else "PEP"
            } else it
        }
        if (provider.contains("人民教育")) {
            // Without an edition in the title, 人民教育 books of 语文, 道德与法治, 历史 or 思想政治 are labelled
            // 统编版 and all others 人教版.
            return if (subject in setOf("语文", "道德与法治", "历史", "思想政治")) "统编版" else "人教版"
        }
        return providerVersions[provider] ?: ""
    }

    private fun parseGrade(title: String): Pair<String, String> {
        // Uses the last grade phrase in the title, e.g. 七年级上册 gives 七年级上 with stage 初中, since 7
        // falls outside 1..6.
        gradeRegex.findAll(title).lastOrNull()?.let { match ->
            val number = chineseNumber(match.groupValues[1])
            val term = mapOf("上册" to "上", "下册" to "下", "全一册" to "全")[match.groupValues[2]].orEmpty()
            if (number.isNotEmpty()) {
                val stage = when (number.toIntOrNull()) {
                    in 1..6 -> "小学"
                    else -> "初中"
                }
                return "${match.groupValues[1]}年级$term" to stage
            }
        }
        // For 低年级 or 高年级 the stage comes from the preceding 小学, 初中 or 高中, and defaults to 小学 when
        // none precedes it.
        levelRegex.find(title)?.let { match ->
            return match.groupValues[2] to (match.groupValues[1].ifBlank { "小学" })
        }
        // Grade ranges are classified by their start year: 3至4年级全一册 starts at 3 and yields 中年级
        // with stage 小学.
        rangeRegex.find(title)?.let { match ->
            val start = match.groupValues[1].toInt()
            val level = when {
                start <= 2 -> "低年级"
                start <= 4 -> "中年级"
                else -> "高年级"
            }
            return level to "小学"
        }
        levelNumberRegex.find(title)?.let { return "水平${it.groupValues[1]}" to "小学" }
        highGradeRegex.find(title)?.let { match ->
            val prefix = if (match.groupValues[1] == "选择性必修") "选必" else "必修"
            return "$prefix${match.groupValues[2]}册" to "高中"
        }
        // Senior-school books with no recognised grade still get the 高中 stage from a keyword in
        // the title.
        if ("高中" in title || "必修" in title) return "" to "高中"
        return "" to ""
    }

    private fun bookCategory(title: String, grade: String, stage: String): String {
        // Titles containing 五四 are split by grade number: grades up to 5 are primary54, while
        // higher grades and unparseable grades are junior54.
        if ("五四" in title) {
            val number = Regex("""([一二三四五六七八九十]+)年级""").find(grade)?.groupValues?.get(1)?.let(::chineseNumber)?.toIntOrNull()
            return if (number != null && number <= 5) "primary54" else "junior54"
        }
        if (listOf("特殊教育", "培智", "盲校", "聋校").any { it in title }) return "special"
        // Senior detection runs before the junior check, so a title mentioning 必修 is senior
        // whatever its stage.
        if (stage == "高中" || "高中" in title || "必修" in title) return "senior"
        return if (stage == "初中") "junior" else "primary"
    }

    private fun detectSubject(title: String): String = subjects.firstOrNull { it in title }.orEmpty()

    private fun chineseNumber(value: String): String {
        // Single Arabic digits pass through unchanged; anything not in the table becomes an empty
        // string.
        if (value.length == 1 && value[0] in '1'..'9') return value
        return mapOf(
            "一" to "1", "二" to "2", "三" to "3", "四" to "4", "五" to "5",
            "六" to "6", "七" to "7", "八" to "8", "九" to "9", "十" to "10",
        )[value].orEmpty()
    }

    /**
     * Gives the Arabic-numeral form of a parsed grade, e.g. 九年级上 becomes 9年级上, so queries written
     * with digits also match.
     */
    private fun gradeNumericAlias(grade: String): String {
        val match = Regex("""([一二三四五六七八九])年级([上中下全])?""").find(grade) ?: return ""
        val number = chineseNumber(match.groupValues[1])
        val term = match.groupValues[2]
        return if (number.isBlank()) "" else "${number}年级$term"
    }

    private fun asText(value: Any?): String = value?.toString().orEmpty()

    /**
     * Numbers and numeric strings are converted; anything else, including unparseable text,
     * becomes 0, which formatSize shows as -.
     */
    private fun asLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }

    private fun formatUpdate(raw: String): String {
        if (raw.isBlank()) return ""
        // Keeps only the first four-digit, hyphen, two-digit run (year and month); without one,
        // the first seven characters are kept as they stand.
        Regex("""(\d{4})-(\d{2})""").find(raw)?.let { return "${it.groupValues[1]}-${it.groupValues[2]}" }
        return raw.take(7)
    }

    /**
     * Zero or negative sizes give -, sizes under 1024 are shown in bytes, and larger sizes are
     * divided by 1024 until below 1024 or at GB; e.g. 1536 becomes 1.5 KB.
     */
    fun formatSize(size: Long): String {
        if (size <= 0) return "-"
        if (size < 1024) return "$size B"
        var value = size.toDouble()
        // Starts at -1 because a size reaching this point is at least 1024, so the loop always
        // runs at least once and the index ends at 0 or more.
        var unit = -1
        val units = listOf("KB", "MB", "GB")
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format("%.1f %s", value, units[unit])
    }
}
