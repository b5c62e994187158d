/*
 * Tests ServerManager's sync and stats heartbeat, and MainActivity's startup dialogs, against an
 * HTTP server on a free loopback port. serve keeps the server for the @After hook and sets the
 * xdd.server.url system property to its address. stop shuts the server and points the property at
 * another loopback address, so no test inherits a server. await turns each callback on the main
 * thread into a return value by pumping the looper with idleUntil.
 */
package com.example.xdd

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    private fun serve(server: HttpServer) {
        this.server = server
        System.setProperty("xdd.server.url", "http://127.0.0.1:${server.address.port}")
    }

    /** The stand-in, serving its own files or those written to a folder of the test's. */
    private fun serveStandIn(dir: Path = Paths.get("stubs")) = serve(NoticeServer.start(0, dir))

    /**
     * NoticeServer reads these files on every request, so a test may rewrite them while the server
     * runs.
     */
    private fun folder(notice: String, version: String): Path = Files.createTempDirectory("xdd-server").also {
        Files.writeString(it.resolve("notice.json"), notice)
        Files.writeString(it.resolve("version.json"), version)
    }

    /** Starts a call and waits for the value that it hands to its callback on the main thread. */
    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        call { value = it }
        idleUntil { value != null }
        return value!!
    }

    private fun sync() = await<ServerManager.SyncResult> { ServerManager.sync(app, it) }

    private fun heartbeat() = await<ServerManager.StatsSnapshot> { ServerManager.sendStatsHeartbeat(app, it) }

    @After
    fun stop() {
        server?.stop(0)
        System.setProperty("xdd.server.url", "http://127.0.0.1:9")
    }

    @Test
    fun syncReadsBothEndpointsLiveThenTheCachedCopiesWhenTheServerIsDown() {
        serveStandIn()
        val live = sync()
        assertTrue(live.online)
        assertEquals(2, live.liveEndpointCount)
        assertFalse(live.usingCache)
        assertEquals("important", live.notice!!.level)
        assertEquals(430, live.version!!.versionCode)

        // Stopping the server makes the second sync unable to connect, so its equal notice and
        // version can only come from what the first sync saved.
        server!!.stop(0)
        val cached = sync()
        assertFalse(cached.online)
        assertTrue(cached.usingCache)
        assertEquals(live.notice, cached.notice)
        assertEquals(live.version, cached.version)
    }

    @Test
    fun theHeartbeatGetsTheServersCountsThenTheSavedOnesWhenOffline() {
        serveStandIn()
        val live = heartbeat()
        assertTrue(live.live)
        // A fresh server has seen only this install, so both counts are 1.
        assertEquals(1, live.totalUsers)
        assertEquals(1, live.onlineUsers)
        // The saved snapshot is the live one with live set to false, and offline heartbeats hand
        // back exactly that.
        assertEquals(live.copy(live = false), ServerManager.getCachedStats(app))

        server!!.stop(0)
        assertEquals(live.copy(live = false), heartbeat())
    }

    @Test
    fun theFirstRunShowsTheServersNoticeThenItsUpdate() {
        serveStandIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        // Waits for a dialog and for the stats line of one total and one online user; by then both
        // endpoints must show as live.
        idleUntil { ShadowDialog.getLatestDialog() != null && findText(screen, "累计用户 1 · 当前在线 1") != null }
        assertNotNull(findText(screen, "服务器在线 · 2/2"))
        val notice = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(findText(notice, "服务器维护通知"))

        // Moves the main looper's clock on 3 s before tapping the notice's dismiss button; the
        // update prompt for 4.3 is expected as the newest dialog only after that tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3L))
        findText(notice, "我知道了")!!.performClick()
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "发现新版本 4.3"))
    }

    @Test
    fun levelWordsAndNumbersGivenAsStringsAreRead() {
        val dir = folder("{}", """{"versionCode":"431"}""")
        serveStandIn(dir)
        // Served words and expected levels: case and outer spaces don't count, the Chinese words
        // map like the English ones, and an unknown word gives normal.
        val levels = listOf("urgent" to "urgent", " 紧急 " to "urgent", "IMPORTANT" to "important", "重要" to "important", "info" to "normal")
        for ((word, level) in levels) {
            Files.writeString(dir.resolve("notice.json"), """{"id":"12","level":"$word"}""")
            val result = sync()
            // The word is the failure message; the string id and versionCode must come back as
            // numbers.
            assertEquals(word, level, result.notice!!.level)
            assertEquals(12L, result.notice!!.id)
            assertEquals(431, result.version!!.versionCode)
        }
    }

    @Test
    fun aDisabledNoticeIsSkippedAndTheUpdatePromptOpensAtOnce() {
        serveStandIn(folder("""{"enabled":false,"title":"旧公告"}""", """{"versionCode":431}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // A notice with enabled false gives no dialog, so the single dialog shown is the update
        // prompt, and the startup overlay is already gone by then.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "发现新版本"))
        assertFalse(activity.startupOverlayShowing)
    }

    @Test
    fun aHeartbeatAnswerWithoutOkIsIgnored() {
        serve(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api/stats/heartbeat") { exchange ->
                val body = """{"totalUsers":99,"onlineUsers":9}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        })
        val snapshot = heartbeat()
        // With no ok field the answer is dropped, so the snapshot is not live and shows 0 rather
        // than the served 99 users.
        assertFalse(snapshot.live)
        assertEquals(0, snapshot.totalUsers)
    }
}
