/*
 * Fetches a notice document and a version document over HTTP, keeps their raw JSON text in one
 * private preferences file, and delivers parsed results through a callback; a second path posts an
 * anonymous stats heartbeat and caches the returned counts. sync and sendStatsHeartbeat each do
 * their work on their own daemon thread. They call fetchText or postJson, fall back to the last
 * stored text or numbers when a request fails, and pass the result to the parse functions. All
 * methods share the preferences keys declared below, so a failed call reads back what an earlier
 * successful call stored. Callbacks are always posted to the main looper.
 */
package com.example.xdd

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object ServerManager {

    /**
     * Built only by parseNotice, which limits level to "normal", "important" or "urgent" and sets
     * id to 0 when it is missing or not numeric.
     */
    data class Notice(
        val enabled: Boolean,
        val id: Long,
        val title: String,
        val content: String,
        val buttonText: String,
        val level: String
    )

    /**
     * Built only by parseVersion; versionCode is 0 when the field is absent or not a number.
     */
    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val forceUpdate: Boolean,
        val updateTitle: String,
        val updateContent: String,
        val downloadUrl: String
    )

    /**
     * noticeLive and versionLive mean that side's text came from the network on this call, and
     * usingCache means at least one side used stored text instead. Example: notice fetched,
     * version request failed but cached, gives online true, liveEndpointCount 1 and usingCache
     * true.
     */
    data class SyncResult(
        val online: Boolean,
        val liveEndpointCount: Int,
        val notice: Notice?,
        val version: VersionInfo?,
        val noticeLive: Boolean,
        val versionLive: Boolean,
        val usingCache: Boolean
    )

    /**
     * live is false whenever the numbers come from preferences rather than this call's response.
     */
    data class StatsSnapshot(
        val totalUsers: Int,
        val onlineUsers: Int,
        val live: Boolean,
        val updatedAt: Long
    )

    /**
     * A getter rather than a stored value, so the system property is read again on every request
     * and a change applies to the next call.
     */
    val BASE_URL: String get() = System.getProperty("xdd.server.url", "http://203.0.113.10")
    private const val NOTICE_PATH = "/notice.json"
    private const val VERSION_PATH = "/version.json"
    private const val STATS_HEARTBEAT_PATH = "/api/stats/heartbeat"
    private const val PREFS = "xdd_server_cache"
    private const val KEY_NOTICE_CACHE = "notice_cache"
    private const val KEY_VERSION_CACHE = "version_cache"
    private const val KEY_INSTALL_ID = "anonymous_install_id"
    private const val KEY_NOTICE_SEEN_ID = "notice_seen_id"
    private const val KEY_STATS_TOTAL = "stats_total_users"
    private const val KEY_STATS_ONLINE = "stats_online_users"
    private const val KEY_STATS_UPDATED_AT = "stats_updated_at"
    /**
     * Both timeouts are in milliseconds and are shared by the GET and POST helpers.
     */
    private const val CONNECT_TIMEOUT_MS = 3000
    private const val READ_TIMEOUT_MS = 5000

    fun sync(context: Context, callback: (SyncResult) -> Unit) {
        // The application context is captured so the worker thread holds no reference to a
        // shorter-lived context.
        val appContext = context.applicationContext
        Thread {
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            var noticeText: String? = null
            var versionText: String? = null

            // 同时拉取 notice 和 version，避免一个慢任务拖慢另一个。
            val noticeThread = Thread { noticeText = fetchText("$BASE_URL$NOTICE_PATH") }
            val versionThread = Thread { versionText = fetchText("$BASE_URL$VERSION_PATH") }
            noticeThread.name = "XddNoticeFetch"
            versionThread.name = "XddVersionFetch"
            noticeThread.start()
            versionThread.start()

            // The joins order the fetches' writes before the reads below. An interrupt ends a wait
            // early, and that side's text may then still be null, so the cache is used.
            try { noticeThread.join() } catch (_: InterruptedException) {}
            try { versionThread.join() } catch (_: InterruptedException) {}

            val liveNoticeText = noticeText
            val liveVersionText = versionText
            // Only non-blank text replaces the cache, so an empty successful body never overwrites
            // a stored copy.
            if (!liveNoticeText.isNullOrBlank()) {
                prefs.edit().putString(KEY_NOTICE_CACHE, liveNoticeText).apply()
            }
            if (!liveVersionText.isNullOrBlank()) {
                prefs.edit().putString(KEY_VERSION_CACHE, liveVersionText).apply()
            }

            val rawNotice = liveNoticeText ?: prefs.getString(KEY_NOTICE_CACHE, null)
            val rawVersion = liveVersionText ?: prefs.getString(KEY_VERSION_CACHE, null)
            // A live body counts as live even when blank. Because ?: only replaces null, such a
            // body also hides the cached copy, and the parsed value comes out null.
            val noticeLive = liveNoticeText != null
            val versionLive = liveVersionText != null
            val liveCount = (if (noticeLive) 1 else 0) + (if (versionLive) 1 else 0)
            // usingCache only counts a side whose stored text was actually found; with no network
            // and an empty cache, everything is null and usingCache is false.
            val result = SyncResult(
                online = liveCount > 0,
                liveEndpointCount = liveCount,
                notice = parseNotice(rawNotice),
                version = parseVersion(rawVersion),
                noticeLive = noticeLive,
                versionLive = versionLive,
                usingCache = (rawNotice != null && !noticeLive) || (rawVersion != null && !versionLive)
            )
            Handler(Looper.getMainLooper()).post { callback(result) }
        }.apply {
            name = "XddServerSync"
            // As a daemon thread, it does not keep the process alive while a request is pending.
            isDaemon = true
        }.start()
    }

    /**
     * 发送匿名统计心跳，并拿到统计人数。
     * installId 不包含 IMEI/IMSI/手机号，只是首次发送心跳时生成的随机匿名 ID。
     */
    fun sendStatsHeartbeat(context: Context, callback: (StatsSnapshot) -> Unit) {
        val appContext = context.applicationContext
        Thread {
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A stored id is reused only if its length is 8 to 80. Otherwise a new random UUID,
            // which is 36 characters, is generated and saved, so later heartbeats send the same
            // id.
            val installId = prefs.getString(KEY_INSTALL_ID, null)
                ?.takeIf { it.length in 8..80 }
                ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(KEY_INSTALL_ID, it).apply()
                }

            val body = JSONObject().apply {
                put("installId", installId)
                put("versionCode", 420)
                put("versionName", "4.2")
            }.toString()

            val raw = postJson("$BASE_URL$STATS_HEARTBEAT_PATH", body)
            val parsed = parseStats(raw)
            // A parsed response refreshes all three cached values together. Any failure returns
            // the last cached values, or zeros when none were ever stored, with live false.
            val snapshot = if (parsed != null) {
                prefs.edit()
                    .putInt(KEY_STATS_TOTAL, parsed.totalUsers)
                    .putInt(KEY_STATS_ONLINE, parsed.onlineUsers)
                    .putLong(KEY_STATS_UPDATED_AT, parsed.updatedAt)
                    .apply()
                parsed.copy(live = true)
            } else {
                StatsSnapshot(
                    totalUsers = prefs.getInt(KEY_STATS_TOTAL, 0),
                    onlineUsers = prefs.getInt(KEY_STATS_ONLINE, 0),
                    live = false,
                    updatedAt = prefs.getLong(KEY_STATS_UPDATED_AT, 0L)
                )
            }
            Handler(Looper.getMainLooper()).post { callback(snapshot) }
        }.apply {
            name = "XddStatsHeartbeat"
            isDaemon = true
        }.start()
    }

    /**
     * Reads the same cache as the heartbeat's failure path, without network access, and runs on
     * the caller's thread.
     */
    fun getCachedStats(context: Context): StatsSnapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return StatsSnapshot(
            totalUsers = prefs.getInt(KEY_STATS_TOTAL, 0),
            onlineUsers = prefs.getInt(KEY_STATS_ONLINE, 0),
            live = false,
            updatedAt = prefs.getLong(KEY_STATS_UPDATED_AT, 0L)
        )
    }

    /**
     * The result depends only on notice.enabled.
     */
    fun shouldShowNotice(context: Context, notice: Notice): Boolean {
        if (!notice.enabled) return false
        // 客户端不按已读 id 去重，只看 enabled。
        return true
    }

    /**
     * Ids of 0 or below are ignored, which includes the 0 that parseNotice gives for a missing or
     * non-numeric id.
     */
    fun markNoticeSeen(context: Context, noticeId: Long) {
        if (noticeId <= 0L) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_NOTICE_SEEN_ID, noticeId)
            .apply()
    }

    /**
     * Returns the body for a 2xx status and null for any other status or any exception, such as a
     * malformed URL, timeout or I/O error.
     */
    private fun fetchText(urlString: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.useCaches = false
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "XDD-Toolbox/4.2")
            conn.connect()

            val code = conn.responseCode
            // Returning here still runs the finally block, so the connection is disconnected on
            // every path.
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Same contract as fetchText, but it writes the UTF-8 body first. Reading responseCode after
     * the output stream is closed is what completes the request.
     */
    private fun postJson(urlString: String, body: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.useCaches = false
            conn.doOutput = true
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("User-Agent", "XDD-Toolbox/4.2")

            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = conn.responseCode
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Returns null unless the JSON has "ok": true. Negative counts are clamped to 0, so
     * "totalUsers": -5 becomes 0. A missing serverTime defaults to the current time in epoch
     * seconds.
     */
    private fun parseStats(raw: String?): StatsSnapshot? {
        if (raw.isNullOrBlank()) return null
        return try {
            val o = JSONObject(raw)
            if (!o.optBoolean("ok", false)) return null
            StatsSnapshot(
                totalUsers = o.optInt("totalUsers", 0).coerceAtLeast(0),
                onlineUsers = o.optInt("onlineUsers", 0).coerceAtLeast(0),
                live = true,
                updatedAt = o.optLong("serverTime", System.currentTimeMillis() / 1000L)
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * enabled defaults to true, so a notice without that field is shown. id accepts a number or a
     * numeric string: 7.9 becomes 7, "12" becomes 12, and "abc" becomes 0.
     */
    private fun parseNotice(raw: String?): Notice? {
        if (raw.isNullOrBlank()) return null
        return try {
            val o = JSONObject(raw)
            val enabled = o.optBoolean("enabled", true)
            val id = when (val idValue = o.opt("id")) {
                is Number -> idValue.toLong()
                is String -> idValue.toLongOrNull() ?: 0L
                else -> 0L
            }
            // Title and button text fall back to their defaults when missing or blank. level is
            // trimmed and lowercased before matching, so " URGENT " maps to urgent, and any
            // unknown value maps to normal.
            Notice(
                enabled = enabled,
                id = id,
                title = o.optString("title", "工具箱公告").ifBlank { "工具箱公告" },
                content = o.optString("content", ""),
                buttonText = o.optString("buttonText", "我知道了").ifBlank { "我知道了" },
                level = when (o.optString("level", "normal").trim().lowercase()) {
                    "urgent" -> "urgent"
                    "important" -> "important"
                    "紧急" -> "urgent"
                    "重要" -> "important"
                    else -> "normal"
                }
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * versionCode accepts a number or a numeric string, for example "42" gives 42 and 41.9 gives
     * 41. forceUpdate defaults to false, and downloadUrl is trimmed and may be empty.
     */
    private fun parseVersion(raw: String?): VersionInfo? {
        if (raw.isNullOrBlank()) return null
        return try {
            val o = JSONObject(raw)
            val code = when (val codeValue = o.opt("versionCode")) {
                is Number -> codeValue.toInt()
                is String -> codeValue.toIntOrNull() ?: 0
                else -> 0
            }
            VersionInfo(
                versionCode = code,
                versionName = o.optString("versionName", ""),
                forceUpdate = o.optBoolean("forceUpdate", false),
                updateTitle = o.optString("updateTitle", "发现新版本").ifBlank { "发现新版本" },
                updateContent = o.optString("updateContent", ""),
                downloadUrl = o.optString("downloadUrl", "").trim()
            )
        } catch (_: Exception) {
            null
        }
    }
}
