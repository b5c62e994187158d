package com.example.xdd

import android.content.Context
import java.io.File
import java.util.LinkedHashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.system.exitProcess

/**
 * Shizuku-side file worker: replaces, switches and restores target files and samples SurfaceFlinger frame rates.
 */
class ShizukuFileService() : IFileOps.Stub() {

    @Volatile private var lastFpsTimestampNs: Long = 0L
    /**
     * Holds the message of the latest failing call. Each public operation clears it on entry, and
     * getLastError returns it.
     */
    @Volatile private var lastErrorMessage: String = ""

    private data class CommandResult(
        val exitCode: Int,
        val output: String
    )

    /**
     * The layer that last gave a valid timeline, and the package it was chosen for. It is reused by
     * getSurfaceFps for that package until it stops yielding frames.
     */
    @Volatile private var cachedSurfaceLayer: String = ""
    @Volatile private var cachedSurfacePackage: String = ""
    /**
     * lastFpsLayer and lastFpsTimestampNs together detect that no new frame arrived between two
     * calls.
     */
    @Volatile private var lastFpsLayer: String = ""

    // 下面的文件操作不会依赖应用 Context。
    constructor(context: Context) : this()

    /**
     * Clears cached state and then ends the whole service process. Nothing after exitProcess runs.
     */
    override fun destroy() {
        try {
            cachedSurfaceLayer = ""
            lastFpsLayer = ""
            lastErrorMessage = ""
        } catch (_: Exception) {
        }
        try {
            exitProcess(0)
        } catch (_: Throwable) {
        }
    }

    override fun targetExists(targetDir: String?, fileName: String?): Boolean {
        return try {
            // Blank arguments return false instead of resolving against the current directory.
            if (targetDir.isNullOrBlank() || fileName.isNullOrBlank()) false
            else File(targetDir, fileName).isFile
        } catch (_: Exception) {
            false
        }
    }

    override fun replaceFile(targetDir: String?, fileName: String?, data: ByteArray?): Boolean {
        lastErrorMessage = ""
        if (targetDir.isNullOrBlank()) {
            lastErrorMessage = "目标目录为空"
            return false
        }
        if (fileName.isNullOrBlank()) {
            lastErrorMessage = "目标文件名为空"
            return false
        }
        if (data == null || data.isEmpty()) {
            lastErrorMessage = "内置文件为空"
            return false
        }

        return try {
            val dir = File(targetDir)
            if (!dir.isDirectory) {
                lastErrorMessage = "目标目录不存在或不可访问：$targetDir"
                return false
            }

            val target = File(dir, fileName)
            if (!target.isFile) {
                lastErrorMessage = "没有找到同名目标文件：$fileName"
                return false
            }

            val backup = File(dir, "$fileName.xdd_backup")
            // The backup is made only once, so it always holds the file as it was before the first
            // replacement. switchConfigFile and restoreFile depend on this backup existing.
            if (!backup.exists()) {
                try {
                    target.inputStream().use { input ->
                        backup.outputStream().use { output ->
                            input.copyTo(output)
                            output.flush()
                            try { output.fd.sync() } catch (_: Exception) {}
                        }
                    }
                } catch (e: Exception) {
                    // A partial backup is removed, so the next call makes it again from the target.
                    backup.delete()
                    throw e
                }
                if (!backup.isFile) {
                    lastErrorMessage = "原文件备份失败"
                    return false
                }
            }

            val temp = File(dir, ".$fileName.xdd_tmp")
            if (temp.exists()) temp.delete()
            // The new data is written and size-checked in a temp file first, so a failed write
            // cannot leave the target truncated.
            temp.outputStream().use { output ->
                output.write(data)
                output.flush()
                try { output.fd.sync() } catch (_: Exception) {}
            }

            if (!temp.isFile || temp.length() != data.size.toLong()) {
                temp.delete()
                lastErrorMessage = "临时文件大小校验失败"
                return false
            }

            // The data is copied into the existing target rather than renamed over it, so the
            // target file itself stays in place. A failed copy refills the target from the backup.
            try {
                temp.inputStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                        output.flush()
                        try { output.fd.sync() } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                restoreFile(targetDir, fileName)
                throw e
            }
            temp.delete()

            // If the size is wrong after copying, the target is refilled from the backup and the
            // call still returns false.
            if (target.length() == data.size.toLong()) {
                true
            } else {
                try {
                    backup.inputStream().use { input ->
                        target.outputStream().use { output ->
                            input.copyTo(output)
                            output.flush()
                        }
                    }
                } catch (_: Exception) {}
                lastErrorMessage = "替换后校验失败，已尝试恢复"
                false
            }
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: e.javaClass.simpleName
            false
        }
    }

    override fun initializeGraphicsFile(targetDir: String?, outputName: String?, legacyName: String?, data: ByteArray?): Boolean {
        lastErrorMessage = ""

        if (targetDir.isNullOrBlank()) {
            lastErrorMessage = "初始化目录为空"
            return false
        }
        if (outputName.isNullOrBlank() || legacyName.isNullOrBlank()) {
            lastErrorMessage = "初始化文件名为空"
            return false
        }
        if (data == null || data.isEmpty()) {
            lastErrorMessage = "初始化文件为空"
            return false
        }

        return try {
            val dir = File(targetDir)
            if (!dir.isDirectory) {
                lastErrorMessage = "初始化目录不存在或不可访问"
                return false
            }

            val output = File(dir, outputName)
            val legacy = File(dir, legacyName)

            // Both the output and the legacy file are removed first, but only the output is
            // written. A failed delete stops before anything is written.
            if (output.exists() && !output.delete()) {
                lastErrorMessage = "无法删除旧 main.obb.png"
                return false
            }
            if (legacy.exists() && !legacy.delete()) {
                lastErrorMessage = "无法删除旧 main.obb.txr"
                return false
            }

            output.outputStream().use { stream ->
                stream.write(data)
                stream.flush()
                try { stream.fd.sync() } catch (_: Exception) {}
            }

            if (output.isFile && output.length() == data.size.toLong()) {
                true
            } else {
                lastErrorMessage = "main.obb.png 写入后大小校验失败"
                false
            }
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: e.javaClass.simpleName
            false
        }
    }

    /**
     * 恢复时只删除画质容器，不额外写旧 txr。
     */
    override fun removeGraphicsFile(targetDir: String?, outputName: String?): Boolean {
        lastErrorMessage = ""

        if (targetDir.isNullOrBlank()) {
            lastErrorMessage = "恢复画质目录为空"
            return false
        }
        if (outputName.isNullOrBlank()) {
            lastErrorMessage = "恢复画质文件名为空"
            return false
        }

        return try {
            val dir = File(targetDir)
            if (!dir.isDirectory) {
                lastErrorMessage = "恢复画质目录不存在或不可访问"
                return false
            }

            val output = File(dir, outputName)
            if (output.exists() && !output.delete()) {
                lastErrorMessage = "删除画质配置文件失败"
                return false
            }
            // Checks again after deleting, since delete() can report success while the file
            // remains.
            if (output.exists()) {
                lastErrorMessage = "画质配置文件删除后仍然存在"
                return false
            }
            true
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: e.javaClass.simpleName
            false
        }
    }

    override fun readZipTextEntry(targetDir: String?, archiveName: String?, entryPath: String?): String? {
        lastErrorMessage = ""
        if (targetDir.isNullOrBlank()) {
            lastErrorMessage = "画质容器目录为空"
            return null
        }
        if (archiveName.isNullOrBlank()) {
            lastErrorMessage = "画质容器文件名为空"
            return null
        }
        if (entryPath.isNullOrBlank()) {
            lastErrorMessage = "容器内部配置路径为空"
            return null
        }

        return try {
            val archive = File(targetDir, archiveName)
            if (!archive.isFile) {
                lastErrorMessage = "没有找到 main.obb.png，请先执行画质配置初始化"
                return null
            }

            ZipFile(archive).use { zip ->
                val entry = zip.getEntry(entryPath)
                if (entry == null || entry.isDirectory) {
                    lastErrorMessage = "main.obb.png 内没有找到 OpenWorldSettings.ini"
                    return null
                }
                zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        } catch (e: Exception) {
            lastErrorMessage = "读取 main.obb.png 内部配置失败：${e.message ?: e.javaClass.simpleName}"
            null
        }
    }

    override fun writeZipTextEntry(targetDir: String?, archiveName: String?, entryPath: String?, content: String?): Boolean {
        lastErrorMessage = ""
        if (targetDir.isNullOrBlank()) {
            lastErrorMessage = "画质容器目录为空"
            return false
        }
        if (archiveName.isNullOrBlank()) {
            lastErrorMessage = "画质容器文件名为空"
            return false
        }
        if (entryPath.isNullOrBlank()) {
            lastErrorMessage = "容器内部配置路径为空"
            return false
        }
        if (content == null) {
            lastErrorMessage = "写入的画质配置为空"
            return false
        }

        return try {
            val dir = File(targetDir)
            if (!dir.isDirectory) {
                lastErrorMessage = "画质容器目录不存在或不可访问"
                return false
            }

            val source = File(dir, archiveName)
            if (!source.isFile) {
                lastErrorMessage = "没有找到 main.obb.png，请先执行画质配置初始化"
                return false
            }

            val temp = File(dir, ".$archiveName.xdd_zip_tmp")
            if (temp.exists()) temp.delete()

            var patched = false
            // Rebuilds the whole archive into a temp file, streaming every entry through. Every
            // entry whose name equals entryPath exactly is replaced with the UTF-8 content.
            ZipInputStream(source.inputStream().buffered()).use { zipIn ->
                ZipOutputStream(temp.outputStream().buffered()).use { zipOut ->
                    while (true) {
                        val entry = zipIn.nextEntry ?: break
                        // A fresh ZipEntry is used so size, CRC and compression are recomputed for
                        // the new data instead of copied from the source entry.
                        val output = ZipEntry(entry.name)
                        // A time of -1 means unknown, and it is not copied.
                        if (entry.time >= 0) output.time = entry.time
                        entry.comment?.let { output.comment = it }
                        entry.extra?.let { output.extra = it }
                        zipOut.putNextEntry(output)

                        if (!entry.isDirectory && entry.name == entryPath) {
                            zipOut.write(content.toByteArray(Charsets.UTF_8))
                            patched = true
                        } else {
                            zipIn.copyTo(zipOut)
                        }

                        zipOut.closeEntry()
                        zipIn.closeEntry()
                    }
                }
            }

            if (!patched) {
                temp.delete()
                lastErrorMessage = "main.obb.png 内没有找到 OpenWorldSettings.ini"
                return false
            }
            if (!temp.isFile || temp.length() <= 0L) {
                temp.delete()
                lastErrorMessage = "main.obb.png 临时文件生成失败"
                return false
            }

            val backup = File(dir, ".$archiveName.xdd_before_zip_patch")
            if (backup.exists()) backup.delete()

            // The source is renamed aside before the temp takes its name. If the second rename
            // fails, the original is moved back.
            if (!source.renameTo(backup)) {
                temp.delete()
                lastErrorMessage = "无法准备 main.obb.png 更新"
                return false
            }
            if (!temp.renameTo(source)) {
                try { backup.renameTo(source) } catch (_: Exception) {}
                temp.delete()
                lastErrorMessage = "替换 main.obb.png 失败，已尝试恢复原文件"
                return false
            }
            // The pre-patch copy is kept only until the new archive is in place.
            backup.delete()

            if (source.isFile && source.length() > 0L) {
                true
            } else {
                lastErrorMessage = "main.obb.png 更新后校验失败"
                false
            }
        } catch (e: Exception) {
            lastErrorMessage = "更新 main.obb.png 内部配置失败：${e.message ?: e.javaClass.simpleName}"
            false
        }
    }

    override fun switchConfigFile(targetDir: String?, fileName: String?, data: ByteArray?): Boolean {
        lastErrorMessage = ""
        if (targetDir.isNullOrBlank()) {
            lastErrorMessage = "目标目录为空"
            return false
        }
        if (fileName.isNullOrBlank()) {
            lastErrorMessage = "目标文件名为空"
            return false
        }
        if (data == null || data.isEmpty()) {
            lastErrorMessage = "新配置文件为空"
            return false
        }

        return try {
            val dir = File(targetDir)
            if (!dir.isDirectory) {
                lastErrorMessage = "目标目录不存在或不可访问：$targetDir"
                return false
            }

            val target = File(dir, fileName)
            if (!target.isFile) {
                lastErrorMessage = "没有找到当前配置目标文件：$fileName"
                return false
            }

            // Switching is refused without the original backup, because the backup is the only
            // recovery source if writing the target fails.
            val backup = File(dir, "$fileName.xdd_backup")
            if (!backup.isFile) {
                lastErrorMessage = "原始备份不存在，无法安全切换配置"
                return false
            }

            val temp = File(dir, ".$fileName.xdd_switch_tmp")
            if (temp.exists()) temp.delete()

            temp.outputStream().use { output ->
                output.write(data)
                output.flush()
                try { output.fd.sync() } catch (_: Exception) {}
            }

            if (!temp.isFile || temp.length() != data.size.toLong()) {
                temp.delete()
                lastErrorMessage = "新配置临时文件校验失败"
                return false
            }

            try {
                temp.inputStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                        output.flush()
                        try { output.fd.sync() } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                try {
                    backup.inputStream().use { input ->
                        target.outputStream().use { output ->
                            input.copyTo(output)
                            output.flush()
                            try { output.fd.sync() } catch (_: Exception) {}
                        }
                    }
                } catch (_: Exception) {}
                temp.delete()
                lastErrorMessage = "切换配置写入失败，已尝试恢复原文件：${e.message ?: e.javaClass.simpleName}"
                return false
            }

            temp.delete()

            if (target.length() == data.size.toLong()) {
                true
            } else {
                try {
                    backup.inputStream().use { input ->
                        target.outputStream().use { output ->
                            input.copyTo(output)
                            output.flush()
                            try { output.fd.sync() } catch (_: Exception) {}
                        }
                    }
                } catch (_: Exception) {}
                lastErrorMessage = "切换后文件校验失败，已尝试恢复原文件"
                false
            }
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: e.javaClass.simpleName
            false
        }
    }

    override fun restoreFile(targetDir: String?, fileName: String?): Boolean {
        lastErrorMessage = ""
        if (targetDir.isNullOrBlank() || fileName.isNullOrBlank()) {
            lastErrorMessage = "参数错误"
            return false
        }

        return try {
            val dir = File(targetDir)
            val target = File(dir, fileName)
            val backup = File(dir, "$fileName.xdd_backup")
            if (!backup.isFile) {
                lastErrorMessage = "没有找到备份文件"
                return false
            }

            backup.inputStream().use { input ->
                target.outputStream().use { output ->
                    input.copyTo(output)
                    output.flush()
                    try { output.fd.sync() } catch (_: Exception) {}
                }
            }
            // Success is judged by equal length with the backup, not by comparing content.
            if (target.length() == backup.length()) {
                true
            } else {
                lastErrorMessage = "恢复后文件大小校验失败"
                false
            }
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: e.javaClass.simpleName
            false
        }
    }

    override fun getSurfaceFps(packageName: String?): Int {
        lastErrorMessage = ""
        if (packageName.isNullOrBlank()) {
            lastErrorMessage = "包名为空"
            return -1
        }

        return try {
            // Reuses the layer chosen for this package while it still yields at least 3 timestamps.
            // Otherwise the cache is cleared and every candidate is scanned again.
            if (cachedSurfaceLayer.isNotBlank() && cachedSurfacePackage == packageName) {
                val cachedTimeline = readSurfaceTimestamps(cachedSurfaceLayer)
                if (cachedTimeline.size >= 3) {
                    return calculateSurfaceFps(cachedSurfaceLayer, cachedTimeline)
                }
                cachedSurfaceLayer = ""
            }

            val candidates = findSurfaceCandidates(packageName)
            if (candidates.isEmpty()) {
                // Keeps the error findSurfaceCandidates gave when dumpsys itself failed.
                if (lastErrorMessage.isEmpty()) lastErrorMessage = "没有找到可用 Surface"
                return -1
            }

            var bestLayer = ""
            var bestTimeline: List<Long> = emptyList()
            var bestLast = 0L
            // Probes only the first 14 ranked candidates, because each probe starts a dumpsys
            // process. The winner is the layer whose newest frame is latest, i.e. the one drawing
            // most recently.
            for (layer in candidates.take(14)) {
                val timeline = readSurfaceTimestamps(layer)
                if (timeline.size < 3) continue
                val last = timeline.last()
                if (bestLayer.isBlank() || last > bestLast) {
                    bestLayer = layer
                    bestTimeline = timeline
                    bestLast = last
                }
            }

            if (bestLayer.isBlank()) {
                lastErrorMessage = "SurfaceFlinger 没有返回有效帧时间"
                return -1
            }
            cachedSurfaceLayer = bestLayer
            cachedSurfacePackage = packageName
            calculateSurfaceFps(bestLayer, bestTimeline)
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: e.javaClass.simpleName
            -1
        }
    }

    override fun getLastError(): String = lastErrorMessage

    private fun findSurfaceCandidates(packageName: String): List<String> {
        val listResult = runCommand(listOf("/system/bin/dumpsys", "SurfaceFlinger", "--list"))
        if (listResult.exitCode != 0 || listResult.output.isBlank()) {
            lastErrorMessage = if (listResult.output.isBlank()) {
                "SurfaceFlinger --list 失败"
            } else {
                // Reports only the first output line, cut to 160 characters, as the error.
                listResult.output.lineSequence().firstOrNull()?.trim()?.take(160) ?: "SurfaceFlinger --list 失败"
            }
            return emptyList()
        }

        val windowResult = runCommand(listOf("/system/bin/dumpsys", "window", "windows"))
        val focusTokens = LinkedHashSet<String>()
        if (windowResult.output.isNotBlank()) {
            // Collects focus hints from at most 8 window-dump lines that mention the package
            // together with a focus or resumed marker.
            windowResult.output.lineSequence()
                .filter { it.contains(packageName, ignoreCase = true) && (
                    it.contains("mCurrentFocus") ||
                        it.contains("mFocusedApp") ||
                        it.contains("mResumedActivity") ||
                        it.contains("mTopResumedActivity") ||
                        it.contains("mObscuringWindow")
                    ) }
                .take(8)
                .forEach { line ->
                    Regex("""([A-Za-z0-9_.]+/[A-Za-z0-9_.$]+)""").findAll(line).forEach { match ->
                        val shortName = match.value.substringAfter("/").substringAfterLast(".")
                        // From a match like "pkg/.MainActivity" this keeps "MainActivity". Names
                        // under 3 characters are skipped because they would match too many layer
                        // names.
                        if (shortName.length >= 3) focusTokens += shortName
                    }
                }
        }

        // System bars, keyboard and wallpaper layers are never candidates. This app's own package
        // is excluded as well, so its own windows are not measured.
        val excludeTokens = listOf(
            "com.example.xdd",
            "StatusBar",
            "NavigationBar",
            "InputMethod",
            "Keyboard",
            "Wallpaper",
            "ScreenDecor",
            "EdgeBackGesture",
            "NotificationShade"
        )

        val scored = listResult.output
            .lineSequence()
            .map { line -> line.trim().trim('"', '\'').removePrefix("Layer ").trim() }
            .filter { it.isNotBlank() }
            .filter { excludeTokens.none { token -> it.contains(token, ignoreCase = true) } }
            .map { layer ->
                var score = 0
                // Scores are additive. A layer naming the package that contains both SurfaceView
                // and BLAST scores 1000 + 260 + 220 + 120 = 1600.
                if (layer.contains(packageName, ignoreCase = true)) score += 1000
                if (focusTokens.any { token -> layer.contains(token, ignoreCase = true) }) score += 420
                if (layer.contains("SurfaceView", ignoreCase = true)) score += 260
                if (layer.contains("BLAST", ignoreCase = true)) score += 220
                if (layer.contains("SurfaceView", ignoreCase = true) && layer.contains(packageName, ignoreCase = true)) score += 120
                if (layer.contains("InsetsSourceSurface", ignoreCase = true)) score -= 180
                if (layer.contains("starting", ignoreCase = true)) score -= 160
                // Task container layers get -900. The filter below keeps only scores above -900,
                // so a task layer survives only when other bonuses lift it, e.g. 1000 - 900 = 100
                // when it names the package.
                if (layer.contains("Task=", ignoreCase = true) || layer.contains("TaskC", ignoreCase = true) || layer.contains("OSP.task", ignoreCase = true)) score -= 900
                if (layer.contains("ActionBar", ignoreCase = true)) score -= 220
                if (layer.contains("simulate window", ignoreCase = true)) score -= 220
                if (layer.contains("ShadowDrawer", ignoreCase = true)) score -= 260
                if (layer.contains("ShadowBackground", ignoreCase = true)) score -= 180
                if (layer.contains("Dim Layer", ignoreCase = true)) score -= 220
                if (layer.contains("Application Error", ignoreCase = true) || layer.contains("ANR in ", ignoreCase = true)) score -= 180
                if (layer.contains("ScreenshotSurface", ignoreCase = true) || layer.contains("Screenshot", ignoreCase = true)) score -= 160
                score to layer
            }
            .filter { it.first > -900 }
            .sortedByDescending { it.first }
            .map { it.second }
            .distinct()
            .toMutableList()

        // Appends, after every scored layer, inset BLAST/SurfaceView layers that fell below the
        // score cut-off, so they are still probed last. Layers already present keep their ranked
        // place.
        listResult.output
            .lineSequence()
            .map { it.trim().trim('"', '\'').removePrefix("Layer ").trim() }
            .filter { it.isNotBlank() }
            .filter { layer -> excludeTokens.none { token -> layer.contains(token, ignoreCase = true) } }
            .filter {
                it.contains("InsetsSourceSurface", ignoreCase = true) &&
                    (it.contains("BLAST", ignoreCase = true) || it.contains("SurfaceView", ignoreCase = true)) &&
                    !it.contains("Task=", ignoreCase = true) && !it.contains("TaskC", ignoreCase = true) && !it.contains("OSP.task", ignoreCase = true) &&
                    !it.contains("ActionBar", ignoreCase = true) && !it.contains("simulate window", ignoreCase = true)
            }
            .forEach { layer ->
                if (!scored.contains(layer)) scored.add(layer)
            }

        return scored
    }

    private fun readSurfaceTimestamps(layer: String): List<Long> {
        val result = runCommand(listOf("/system/bin/dumpsys", "SurfaceFlinger", "--latency", layer))
        if (result.exitCode != 0 || result.output.isBlank()) return emptyList()

        // 尚未呈现的帧以 Long.MAX_VALUE 作为时间戳
        val pendingFence = Long.MAX_VALUE
        // The first line of --latency output is the refresh period, not a frame, so it is skipped.
        // The first column of each remaining row is the timestamp taken.
        return result.output
            .lineSequence()
            .drop(1)
            .map { it.trim().removePrefix("0x") }
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val first = line.split(Regex("\\s+")).firstOrNull() ?: return@mapNotNull null
                // Parses the timestamp as decimal first and falls back to hex. A leading "0x" has
                // already been removed from the line.
                val value = first.removePrefix("0x").removePrefix("0X").toLongOrNull()
                    ?: first.removePrefix("0x").toLongOrNull(16)
                // Zero and Long.MAX_VALUE, the pending-fence marker, are discarded. The remaining
                // stamps are de-duplicated and sorted ascending, so last() is the newest.
                value?.takeIf { it > 0L && it < pendingFence }
            }
            .distinct()
            .sorted()
            .toList()
    }

    private fun calculateSurfaceFps(layer: String, timeline: List<Long>): Int {
        if (timeline.size < 3) return -1
        val newest = timeline.last()
        // Returns 0, not -1, when this layer has shown no new frame since the previous call.
        // Callers get -1 for failure, 0 for "no new frame" and 1..360 for a rate.
        if (layer == lastFpsLayer && newest == lastFpsTimestampNs) return 0
        lastFpsLayer = layer
        lastFpsTimestampNs = newest

        // Uses at most the newest 45 timestamps, giving up to 44 intervals.
        val recent = timeline.takeLast(min(timeline.size, 45))
        val deltas = recent.zipWithNext { a, b -> b - a }
            .filter { it in 1_000_000L..500_000_000L }
        if (deltas.size < 2) return -1

        // Drops the fastest and slowest 10% before averaging. With 44 intervals, trim = 4, so the
        // middle 36 are averaged. Fewer than 10 intervals are used untrimmed.
        val sampleDeltas = deltas.sorted().let { sorted ->
            val trim = if (sorted.size >= 10) sorted.size / 10 else 0
            if (trim > 0 && sorted.size - trim * 2 >= 3) sorted.subList(trim, sorted.size - trim) else sorted
        }
        val avgNs = sampleDeltas.average()
        if (avgNs <= 0.0) return -1
        // An average of 16,666,667 ns gives 1e9 / 16,666,667 = 59.99..., rounded to 60 fps. The result
        // is then clamped to 1..360.
        val fps = (1_000_000_000.0 / avgNs).roundToInt()
        return fps.coerceIn(1, 360)
    }

    private fun runCommand(args: List<String>): CommandResult {
        return try {
            val process = ProcessBuilder(args)
                .redirectErrorStream(true)
                .start()
            // Reads all output before waitFor() so a full pipe cannot block the child. stderr is
            // merged into this same stream.
            val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val code = process.waitFor()
            CommandResult(code, output)
        } catch (e: Exception) {
            // A process that could not be started is reported as exit code -1, with the exception
            // text as its output.
            CommandResult(-1, e.message ?: e.javaClass.simpleName)
        }
    }
}
