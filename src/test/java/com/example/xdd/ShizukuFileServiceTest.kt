/*
 * Calls ShizukuFileService directly in this process, on a fresh temporary folder per test. It
 * checks that the service refuses changes it can't make safely and leaves files as they were, with
 * lastError holding the message of the failure.
 */
package com.example.xdd

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShizukuFileServiceTest {
    private val service = ShizukuFileService()
    private val dir = Files.createTempDirectory("xdd-service").toFile()

    @Test
    fun switchingNeedsTheBackupWhichIsMadeOnlyOnce() {
        val target = File(dir, "a.ini").apply { writeText("original") }
        // Switching needs the .xdd_backup copy, which doesn't exist yet, so it fails and the file
        // is untouched.
        assertFalse(service.switchConfigFile(dir.path, "a.ini", "x".toByteArray()))
        assertEquals("原始备份不存在，无法安全切换配置", service.lastError)
        assertEquals("original", target.readText())

        assertTrue(service.replaceFile(dir.path, "a.ini", "one".toByteArray()))
        assertTrue(service.replaceFile(dir.path, "a.ini", "two".toByteArray()))
        assertEquals("two", target.readText())
        // The first replace saved the original as the backup, and the second left that backup
        // alone.
        assertEquals("original", File(dir, "a.ini.xdd_backup").readText())
    }

    @Test
    fun aContainerWithoutTheSettingsEntryIsRefusedAndLeftAsItWas() {
        val zip = File(dir, "main.obb.png")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("Other.ini"))
            it.write("a=1".toByteArray())
        }
        val before = zip.readBytes()
        // The zip holds only Other.ini, so the write is refused rather than adding the entry.
        assertFalse(service.writeZipTextEntry(dir.path, "main.obb.png", "OpenWorldSettings.ini", "b=2"))
        assertEquals("main.obb.png 内没有找到 OpenWorldSettings.ini", service.lastError)
        assertArrayEquals(before, zip.readBytes())
        assertNull(service.readZipTextEntry(dir.path, "main.obb.png", "OpenWorldSettings.ini"))
    }

    @Test
    fun theRateIsOfTheAskedAppNotOfTheOneMeasuredBefore() {
        val foreground = File("/tmp/xdd-foreground")
        // The rate depends on /tmp/xdd-foreground, which the finally block deletes so no later
        // test sees it; the second package must get 30, not the 60 measured for the first.
        try {
            assertEquals(60, service.getSurfaceFps("com.example.game"))
            foreground.writeText("com.example.video")
            assertEquals(30, service.getSurfaceFps("com.example.video"))
        } finally {
            foreground.delete()
        }
    }

    @Test
    fun withoutDumpsysTheRateIsMinusOneWithItsError() {
        val dumpsys = File("/system/bin/dumpsys")
        val aside = File("/system/bin/dumpsys.aside")
        // Moves dumpsys aside only if it exists, and puts it back only if the move worked.
        val moved = dumpsys.exists() && dumpsys.renameTo(aside)
        try {
            assertEquals(-1, service.getSurfaceFps("com.example.game"))
            assertTrue(service.lastError, service.lastError.contains("/system/bin/dumpsys"))
        } finally {
            if (moved) aside.renameTo(dumpsys)
        }
    }
}
