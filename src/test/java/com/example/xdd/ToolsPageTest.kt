/*
 * Drives MainActivity's tools page through its UI. Before each test a ShizukuServerStub binder
 * goes to Shizuku, the activity is set up and its startup overlay waited out, the file service is
 * connected, and a fresh temporary folder is typed in as the target directory. Tests then tap
 * buttons by label, wait for status texts and compare the files with the app's assets.
 */
package com.example.xdd

import android.widget.EditText
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rikka.shizuku.Shizuku

@RunWith(RobolectricTestRunner::class)
class ToolsPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val screen get() = controller.get().window.decorView
    private val dir = Files.createTempDirectory("xdd-target").toFile()

    private fun tap(label: String) = findText(screen, label)!!.performClick()
    private fun type(hint: String, value: String) = (findText(screen, hint) as EditText).setText(value)
    private fun waitFor(status: String) = idleUntil { findText(screen, status) != null }
    private fun asset(path: String) = app.assets.open(path).use { it.readBytes() }

    @Before
    fun connect() {
        // Handed to Shizuku before setup, so a binder is there when the activity starts.
        Shizuku.onBinderReceived(ShizukuServerStub(app), app.packageName)
        controller.setup()
        idleUntil { !controller.get().startupOverlayShowing }
        tap("工具")
        tap("连接文件服务")
        // Checked before any idling: the grant is posted to the main looper, so only the request
        // has happened yet.
        assertNotNull(findText(screen, "已请求 Shizuku 授权"))
        waitFor("文件服务已连接")
        type("目标目录", dir.path)
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    @Test
    fun presetsReplaceThenSwitchThenRestoreTheOriginal() {
        val target = File(dir, "UserCustom.ini").apply { writeText("original") }
        tap("应用预设 quality")
        waitFor("已应用预设 quality")
        assertArrayEquals(asset("configs/quality/UserCustom.ini"), target.readBytes())
        // The first preset saved the original as the backup, which restore later writes back.
        assertEquals("original", File(dir, "UserCustom.ini.xdd_backup").readText())
        tap("应用预设 smooth")
        waitFor("已应用预设 smooth")
        assertArrayEquals(asset("configs/smooth/UserCustom.ini"), target.readBytes())
        tap("恢复原始配置")
        waitFor("已恢复原始配置")
        assertEquals("original", target.readText())
    }

    @Test
    fun theGraphicsContainerIsWrittenItsSettingsEditedAndItIsRemoved() {
        // An older container file, which initialising must delete.
        val legacy = File(dir, "main.obb.txr").apply { writeText("legacy") }
        tap("初始化画质配置")
        waitFor("画质配置已初始化")
        assertFalse(legacy.exists())
        assertArrayEquals(asset("main.obb.png"), File(dir, "main.obb.png").readBytes())

        tap("读取画质设置")
        waitFor("ViewDistance=2")
        val editor = findText(screen, "ViewDistance=2") as EditText
        editor.setText(editor.text.toString().replace("ViewDistance=2", "ViewDistance=3"))
        tap("保存画质设置")
        waitFor("画质设置已保存")
        // Clearing the editor first means ViewDistance=3 can only reappear by being read back from
        // the container.
        editor.setText("")
        tap("读取画质设置")
        waitFor("ViewDistance=3")

        tap("移除画质配置")
        waitFor("画质配置已移除")
        assertFalse(File(dir, "main.obb.png").exists())
    }

    @Test
    fun theFpsMonitorShowsTheRateThroughDumpsys() {
        type("应用包名", "com.example.game")
        tap("开始监测")
        waitFor("60 FPS")
        tap("停止监测")
    }

    @Test
    fun anEmptyTargetDirectoryShowsTheServicesError() {
        // Finds the field by the path typed in connect, since findText matches text before hint,
        // and then clears it.
        type(dir.path, "")
        tap("应用预设 smooth")
        waitFor("目标目录为空")
    }
}
