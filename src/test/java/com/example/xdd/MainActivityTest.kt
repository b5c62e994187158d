/*
 * Tests MainActivity on the main looper: the overlay parking a sync result, the notice countdown
 * leading into the update prompt, the rules for showing the update prompt, its link, and tab
 * switching.
 */
package com.example.xdd

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh activity per test, built through onCreate, so each test starts with the overlay up.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen get() = activity.window.decorView
    private val dialogScreen get() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Online with 2 live endpoints, a live notice and no cache, so the status reads "2/2". Only
     * the version's liveness varies.
     */
    private fun result(notice: ServerManager.Notice? = null, version: ServerManager.VersionInfo? = null, versionLive: Boolean = true) =
        ServerManager.SyncResult(true, 2, notice, version, noticeLive = true, versionLive = versionLive, usingCache = false)

    private fun version(code: Int, downloadUrl: String = "", forceUpdate: Boolean = false) =
        ServerManager.VersionInfo(code, "4.x", forceUpdate, "新版本 $code", "更新内容", downloadUrl)

    /**
     * Advances the looper's clock so that delayed posts, such as the countdown ticks, run.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun theStartupOverlayGoesAndThenThePendingResultIsHandled() {
        // No server answers in tests: the offline result comes while the overlay shows, and waits.
        idleUntil { activity.pendingServerResult != null }
        assertTrue(activity.startupOverlayShowing)
        // Swaps the parked offline result for an online one before the overlay goes, to check
        // which result gets handled.
        activity.pendingServerResult = result()
        idleUntil { !activity.startupOverlayShowing }
        assertNull(activity.pendingServerResult)
        assertNull(findText(screen, "加载完成"))
        assertNotNull(findText(screen, "服务器在线 · 2/2"))
    }

    @Test
    fun aNoticeUnlocksAfterItsCountdownAndClosesOnceIntoTheUpdatePrompt() {
        idleUntil { !activity.startupOverlayShowing }
        // Notice id 5, urgent, followed by version 430.
        activity.handleServerResult(result(ServerManager.Notice(true, 5L, "维护公告", "今晚维护", "好的", "urgent"), version(430)))
        val noticeDialog = ShadowDialog.getLatestDialog()
        val close = findText(dialogScreen, "3 秒后可关闭")!!
        assertFalse(close.isClickable)
        // After 2 s the label shows one second left and is still locked.
        idleFor(2000L)
        assertEquals("1 秒后可关闭", close.text.toString())
        assertFalse(close.isClickable)
        idleFor(1000L)
        assertEquals("好的", close.text.toString())

        close.performClick()
        assertFalse(noticeDialog.isShowing)
        val updateDialog = ShadowDialog.getLatestDialog()
        assertNotNull(findText(dialogScreen, "新版本 430"))
        // Closing records the notice id in the server cache prefs.
        assertEquals(5L, activity.getSharedPreferences("xdd_server_cache", 0).getLong("notice_seen_id", 0L))
        // A second click reaches finishNotice's once-only guard, so no third dialog opens.
        close.performClick()
        assertSame(updateDialog, ShadowDialog.getLatestDialog())
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun theUpdatePromptIsOnlyForALiveVersionAbove420() {
        idleUntil { !activity.startupOverlayShowing }
        // 420 is not above 420, and a non-live 430 is ignored, so neither shows a dialog.
        activity.handleServerResult(result(version = version(420)))
        activity.handleServerResult(result(version = version(430), versionLive = false))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        activity.handleServerResult(result(version = version(421)))
        assertNotNull(findText(dialogScreen, "新版本 421"))
    }

    @Test
    fun theUpdatePromptOpensItsDownloadLink() {
        idleUntil { !activity.startupOverlayShowing }
        activity.handleServerResult(result(version = version(430, "http://127.0.0.1/xdd.apk", forceUpdate = true)))
        // A forced update has no later button.
        assertNull(findText(dialogScreen, "稍后"))
        findText(dialogScreen, "立即更新")!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1/xdd.apk", opened.dataString)

        // An empty download URL makes the button show a toast instead of opening anything.
        activity.handleServerResult(result(version = version(431)))
        findText(dialogScreen, "立即更新")!!.performClick()
        assertEquals("暂无下载地址", ShadowToast.getTextOfLatestToast())
        // A non-forced prompt closes with its later button.
        findText(dialogScreen, "稍后")!!.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theTabBarSwitchesPages() {
        idleUntil { !activity.startupOverlayShowing }
        findText(screen, "工具")!!.performClick()
        assertNotNull(findText(screen, "连接文件服务"))
        assertNull(findText(screen, "XDD 工具箱"))
        findText(screen, "设置")!!.performClick()
        assertNotNull(findText(screen, "界面字体"))
        assertNull(findText(screen, "连接文件服务"))
        findText(screen, "首页")!!.performClick()
        assertNotNull(findText(screen, "XDD 工具箱"))
    }
}
