/*
 * Builds the app's only screen in code: three scrollable pages behind a tab bar, a startup overlay
 * on top, and dialogs for server notices and updates. onCreate lays out the pages, shows the
 * overlay and starts a server sync. The sync result is handled at once, or parked in
 * pendingServerResult while the overlay shows. handleServerResult shows a notice dialog whose
 * close leads through finishNotice to UpdateAction, or it runs UpdateAction directly. Tool buttons
 * call a Shizuku user service through IFileOps, bound after a permission check, on worker threads
 * that post their outcome back through mainHandler.
 */
package com.example.xdd

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import rikka.shizuku.Shizuku

class MainActivity : Activity() {

    /**
     * Main-thread handler. Worker threads in runFileOp and the FPS loop post view updates through
     * it, and the notice countdown and the startup loader are scheduled on it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val COLOR_TEXT = Color.rgb(238, 238, 242)
    val COLOR_GREEN = Color.rgb(76, 217, 100)
    private val COLOR_DIM = Color.rgb(150, 152, 160)
    private val COLOR_BG = Color.rgb(18, 19, 24)
    private val COLOR_CARD = Color.rgb(34, 35, 43)
    val COLOR_RED = Color.rgb(255, 77, 83)
    val COLOR_RED_DARK = Color.rgb(171, 38, 44)

    /**
     * Set by showStartupOverlay. While it is true, the sync callback parks its result in
     * pendingServerResult instead of showing dialogs under the overlay. The tests check that this
     * is false and the parked result handled once the overlay is gone.
     */
    var startupOverlayShowing = false
    var pendingServerResult: ServerManager.SyncResult? = null

    private lateinit var root: FrameLayout
    /**
     * Keyed "home", "tools" and "settings". Insertion order matches the order in which the pages
     * were added to the page area, and setPage shows exactly one of them.
     */
    private val pages = LinkedHashMap<String, View>()
    private val tabs = HashMap<String, TextView>()
    private lateinit var serverStatusText: TextView
    private lateinit var statsText: TextView
    /**
     * One button per font, in FontManager.getFontNames() order. markCurrentFont relies on row i
     * matching the i-th name.
     */
    private val fontRows = ArrayList<TextView>()

    private lateinit var fileStatusText: TextView
    private lateinit var targetDirField: EditText
    private lateinit var settingsEditor: EditText
    private lateinit var fpsPackageField: EditText
    private lateinit var fpsText: TextView
    private lateinit var fpsButton: TextView
    /**
     * The running FPS loop. The loop keeps going only while this still points at its own thread,
     * so setting it to null, or starting a new thread, ends the old loop after its current sleep.
     */
    @Volatile private var fpsThread: Thread? = null
    /**
     * Non-null only between fileServiceConnection's connect and disconnect. connectedOps,
     * connectFileService and onDestroy all test it.
     */
    @Volatile private var fileOps: IFileOps? = null

    /**
     * Lazy because packageName needs the attached context, which a field initializer runs too
     * early to have. The same object is passed to bind and unbind.
     */
    private val fileServiceArgs by lazy {
        Shizuku.UserServiceArgs(ComponentName(packageName, ShizukuFileService::class.java.name))
            .daemon(false)
            .processNameSuffix("file_service")
            .debuggable(BuildConfig.DEBUG)
            .version(420)
    }

    private val fileServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Wraps Shizuku's binder as an IFileOps proxy; tool calls then go through it.
            fileOps = IFileOps.Stub.asInterface(binder)
            fileStatusText.text = "文件服务已连接"
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            fileOps = null
            fileStatusText.text = "文件服务已断开"
        }
    }

    /**
     * Ignores other request codes. A grant binds straight away, so the user doesn't have to tap
     * connect again.
     */
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode == SHIZUKU_REQUEST_CODE) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) bindFileService()
            else fileStatusText.text = "Shizuku 授权被拒绝"
        }
    }

    private val fontReceiver = object : BroadcastReceiver() {
        // Triggered by the settings page's own broadcast. It moves the checkmark first, then
        // reapplies the chosen typeface to everything under root.
        override fun onReceive(context: Context, intent: Intent) {
            markCurrentFont()
            FontManager.applyToViewTree(this@MainActivity, root)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any view, receiver or listener exists. onDestroy then finds root
        // uninitialized and skips unregistering.
        if (!AppIntegrity.isTrusted(this)) {
            finish()
            return
        }

        root = FrameLayout(this).apply { setBackgroundColor(COLOR_BG) }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val pageArea = FrameLayout(this)
        // Each page is built right here, so the lateinit views it assigns exist before
        // updateUsageStats and the sync callback touch them below.
        pages["home"] = page(pageArea) { buildHomePage(it) }
        pages["tools"] = page(pageArea) { buildToolsPage(it) }
        pages["settings"] = page(pageArea) { buildSettingsPage(it) }
        // Height 0 with weight 1 gives the page area all the height left after the tab bar.
        content.addView(pageArea, LinearLayout.LayoutParams(-1, 0, 1f))

        val tabBar = LinearLayout(this).apply { setBackgroundColor(COLOR_CARD) }
        for ((page, label) in listOf("home" to "首页", "tools" to "工具", "settings" to "设置")) {
            val tab = TextView(this).apply {
                text = label
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(0, dp(14), 0, dp(14))
                // A tab click hands its page key to TabPageAction.
                setOnClickListener { TabPageAction(this@MainActivity, page)() }
            }
            tabs[page] = tab
            tabBar.addView(tab, LinearLayout.LayoutParams(0, -2, 1f))
        }
        content.addView(tabBar, LinearLayout.LayoutParams(-1, -2))
        root.addView(content, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        setPage("home")
        // Added to root after the content, so it lies on top in the FrameLayout.
        showStartupOverlay()

        // Cached counts are shown first so the line isn't blank while the server is asked.
        updateUsageStats(ServerManager.getCachedStats(this))
        ServerManager.sendStatsHeartbeat(this, StatsUpdate(this))
        // The callback can arrive after the user has left; the guard drops it if the activity is
        // finishing or destroyed.
        ServerManager.sync(this) { result ->
            if (isFinishing || isDestroyed) return@sync
            // A result that arrives while the startup overlay shows waits for the overlay to go.
            if (startupOverlayShowing) pendingServerResult = result else handleServerResult(result)
        }

        val filter = IntentFilter(FontManager.ACTION_FONT_CHANGED)
        // From API 33 the export flag can be given. NOT_EXPORTED keeps other apps' broadcasts out,
        // which suits the package-scoped broadcast sent from the settings page.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(fontReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(fontReceiver, filter)
        Shizuku.addRequestPermissionResultListener(permissionListener)
        // Runs last so that every page, the tab bar and the overlay get the saved font.
        FontManager.applyToViewTree(this, root)
    }

    override fun onDestroy() {
        // Stops the FPS loop before the views it posts to are gone.
        fpsThread = null
        // root is set only when onCreate got past the integrity gate, which is also when the
        // receiver and the listener were registered.
        if (::root.isInitialized) {
            unregisterReceiver(fontReceiver)
            Shizuku.removeRequestPermissionResultListener(permissionListener)
            if (fileOps != null) Shizuku.unbindUserService(fileServiceArgs, fileServiceConnection, true)
        }
        super.onDestroy()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 14 dp at density 2.75 is 38.5 + 0.5, giving 39 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun rounded(color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * A border is drawn only when strokeDp > 0, so the defaults give none; markCurrentFont
     * switches between 1 and 0.
     */
    fun gradient(colors: IntArray, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
            cornerRadius = dp(radiusDp).toFloat()
            if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
        }

    fun setPage(page: String) {
        // An unknown name hides every page and dims every tab.
        pages.forEach { (name, view) -> view.visibility = if (name == page) View.VISIBLE else View.GONE }
        tabs.forEach { (name, tab) -> tab.setTextColor(if (name == page) COLOR_RED else COLOR_DIM) }
    }

    fun updateUsageStats(snapshot: ServerManager.StatsSnapshot) {
        // A live snapshot shows just the two counts; otherwise a cached-data marker is appended.
        statsText.text = "累计用户 ${snapshot.totalUsers} · 当前在线 ${snapshot.onlineUsers}" +
            if (snapshot.live) "" else " · 缓存数据"
    }

    /**
     * Builds the status line from the result. For example, online with 1 live endpoint and some
     * cache gives "1/2" plus the partly-cached note. Either way, UpdateAction runs next, directly
     * or once the notice is closed.
     */
    fun handleServerResult(result: ServerManager.SyncResult) {
        serverStatusText.text = when {
            result.online -> "服务器在线 · ${result.liveEndpointCount}/2 个接口" + if (result.usingCache) " · 部分使用缓存" else ""
            result.usingCache -> "服务器离线 · 使用缓存数据"
            else -> "服务器离线"
        }
        serverStatusText.setTextColor(if (result.online) COLOR_GREEN else COLOR_DIM)

        val notice = result.notice
        // shouldShowNotice decides per notice, and finishNotice records the seen id. A skipped
        // notice goes straight on to UpdateAction.
        if (notice != null && ServerManager.shouldShowNotice(this, notice)) {
            showNoticeDialog(notice, UpdateAction(result, this))
        } else {
            UpdateAction(result, this)()
        }
    }

    private fun showNoticeDialog(notice: ServerManager.Notice, onFinished: () -> Unit) {
        // Any level other than urgent or important gets the blue pair.
        val (levelColor, levelDarkColor) = when (notice.level) {
            "urgent" -> COLOR_RED to COLOR_RED_DARK
            "important" -> Color.rgb(255, 176, 32) to Color.rgb(160, 100, 0)
            else -> Color.rgb(64, 156, 255) to Color.rgb(26, 92, 176)
        }
        val box = dialogBox(levelColor)
        text(box, notice.title, 19f, levelColor)
        box.addView(NoticeScrollView(this).apply { addView(contentText(notice.content)) })
        val hintText = text(box, "安全等待中 · 3 秒", 13f, COLOR_DIM)
        // Locked until UnlockRunnable's countdown ends: not clickable, dimmed, no listener yet.
        val closeButton = button(box, "3 秒后可关闭", null).apply {
            background = rounded(COLOR_CARD, 14)
            setTextColor(COLOR_DIM)
            alpha = 0.6f
        }
        // Not cancelable: back and outside taps can't dismiss it, so only the unlocked button can
        // close it.
        val dialog = showDialog(box, cancelable = false)
        // The first tick comes after one second. The tests show the label at one second left after
        // 2 s and the notice's own button text after 3 s. The fresh BooleanRef is the once-only
        // flag later passed to finishNotice.
        mainHandler.postDelayed(
            UnlockRunnable(closeButton, hintText, this, notice.buttonText, levelDarkColor, levelColor,
                dialog, Ref.BooleanRef(), notice, onFinished),
            1000L
        )
    }

    fun showServerUpdateDialog(info: ServerManager.VersionInfo) {
        val box = dialogBox(COLOR_RED)
        text(box, info.updateTitle, 19f, COLOR_RED)
        text(box, "新版本 ${info.versionName}", 13f, COLOR_DIM)
        box.addView(UpdateScrollView(this).apply { addView(contentText(info.updateContent)) })
        // Declared before the buttons so that the later-button lambda can capture it. It is
        // assigned before any click can run.
        lateinit var dialog: Dialog
        // Opening the link leaves the dialog up, so a forced update stays on screen.
        button(box, "立即更新") {
            if (info.downloadUrl.isBlank()) Toast.makeText(this, "暂无下载地址", Toast.LENGTH_SHORT).show()
            else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
        }
        // A forced update gets no later button and is not cancelable, so it can't be closed.
        if (!info.forceUpdate) button(box, "稍后") { dialog.dismiss() }
        dialog = showDialog(box, cancelable = !info.forceUpdate)
    }

    fun playFaceUnlockSuccessSound() {
        try {
            // Volume 80 on ToneGenerator's 0–100 scale.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 160)
            // The release is delayed past the 160 ms tone so that it isn't cut off.
            mainHandler.postDelayed({ tone.release() }, 400L)
        } catch (_: Exception) {
        }
    }

    private fun showStartupOverlay() {
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(COLOR_BG)
            // A clickable overlay takes every touch, so the pages beneath can't be tapped while it
            // shows.
            isClickable = true
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val faceView = FaceUnlockSuccessView(this).apply {
            visibility = View.INVISIBLE
            alpha = 0f
            scaleX = 0.6f
            scaleY = 0.6f
        }
        column.addView(faceView, LinearLayout.LayoutParams(dp(96), dp(96)))
        val statusRow = LinearLayout(this)
        val loadingText = TextView(this).apply {
            text = "正在初始化界面..."
            setTextColor(COLOR_TEXT)
        }
        val percentText = TextView(this).apply {
            text = "0%"
            setTextColor(COLOR_RED)
        }
        statusRow.addView(loadingText, LinearLayout.LayoutParams(0, -2, 1f))
        statusRow.addView(percentText)
        column.addView(statusRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        val segmentRow = LinearLayout(this)
        // Ten segments share the row's width equally, with 2 dp margins on each side; the list
        // goes to StartupLoader.
        val segments = List(10) {
            View(this).apply { background = rounded(Color.rgb(37, 38, 44), 4) }.also { segment ->
                segmentRow.addView(segment, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(dp(2), 0, dp(2), 0) })
            }
        }
        column.addView(segmentRow, LinearLayout.LayoutParams(-1, dp(10)).apply { topMargin = dp(10) })
        val baseLine = View(this).apply { background = rounded(Color.rgb(60, 61, 70), 1) }
        column.addView(baseLine, LinearLayout.LayoutParams(-1, dp(2)).apply { topMargin = dp(6) })
        overlay.addView(column, FrameLayout.LayoutParams(dp(260), -2, Gravity.CENTER))
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))

        // Set before the loader is posted, so any sync result from a later main-loop turn is
        // parked.
        startupOverlayShowing = true
        // The loader gets every view it changes, along with root and two fresh IntRefs as mutable
        // state.
        mainHandler.post(
            StartupLoader(Ref.IntRef(), percentText, loadingText, segments, Ref.IntRef(), this,
                statusRow, segmentRow, baseLine, faceView, overlay, root)
        )
    }

    private fun buildHomePage(page: LinearLayout) {
        text(page, "XDD 工具箱", 24f)
        text(page, "版本 4.2", 13f, COLOR_DIM)
        // Kept in fields so that handleServerResult and updateUsageStats can rewrite them later.
        serverStatusText = text(page, "正在连接服务器...", 15f, COLOR_DIM)
        statsText = text(page, "", 15f)
    }

    private fun buildToolsPage(page: LinearLayout) {
        text(page, "文件服务", 20f)
        fileStatusText = text(page, "文件服务未连接", 14f, COLOR_DIM)
        button(page, "连接文件服务") { connectFileService() }
        // Read fresh and trimmed at every click by targetDir. An empty field is passed on as an
        // empty string.
        targetDirField = field(page, "目标目录（绝对路径）")

        text(page, "配置预设", 20f)
        for (preset in PRESETS) button(page, "应用预设 $preset") { applyPreset(preset) }
        button(page, "恢复原始配置") {
            val dir = targetDir()
            runFileOp("已恢复原始配置") { it.restoreFile(dir, PRESET_FILE) }
        }

        text(page, "画质配置", 20f)
        button(page, "初始化画质配置") {
            val dir = targetDir()
            // The asset is read here on the main thread before runFileOp, so only the service call
            // runs on the worker.
            val data = assets.open(GRAPHICS_FILE).use { it.readBytes() }
            runFileOp("画质配置已初始化") { it.initializeGraphicsFile(dir, GRAPHICS_FILE, LEGACY_GRAPHICS_FILE, data) }
        }
        button(page, "移除画质配置") {
            val dir = targetDir()
            runFileOp("画质配置已移除") { it.removeGraphicsFile(dir, GRAPHICS_FILE) }
        }
        settingsEditor = field(page, SETTINGS_ENTRY).apply { minLines = 4 }
        button(page, "读取画质设置") {
            val dir = targetDir()
            // The lambda fills the editor itself and returns whether any text came, so a null read
            // shows the service's lastError.
            runFileOp("已读取画质设置") { ops ->
                val text = ops.readZipTextEntry(dir, GRAPHICS_FILE, SETTINGS_ENTRY)
                if (text != null) mainHandler.post { settingsEditor.setText(text) }
                text != null
            }
        }
        button(page, "保存画质设置") {
            val dir = targetDir()
            // Captured on the main thread; the worker never reads the EditText.
            val content = settingsEditor.text.toString()
            runFileOp("画质设置已保存") { it.writeZipTextEntry(dir, GRAPHICS_FILE, SETTINGS_ENTRY, content) }
        }

        text(page, "帧率监测", 20f)
        fpsPackageField = field(page, "应用包名")
        fpsText = text(page, "-- FPS", 28f, COLOR_GREEN)
        fpsButton = button(page, "开始监测") { toggleFpsMonitor() }
    }

    private fun buildSettingsPage(page: LinearLayout) {
        text(page, "界面字体", 20f)
        FontManager.getFontNames().forEachIndexed { index, name ->
            fontRows += button(page, name) {
                FontManager.saveFontIndex(this, index)
                // Scoped to this package. fontReceiver does the refresh, so the tapped row and the
                // whole view tree update through one path.
                sendBroadcast(Intent(FontManager.ACTION_FONT_CHANGED).setPackage(packageName))
            }
        }
        // Marks the saved font once the rows exist.
        markCurrentFont()
    }

    /**
     * Matches rows by name against currentFontName. The marked row gets green text, a flat card
     * fill and a 1 dp green border; the others get the red gradient with no border.
     */
    private fun markCurrentFont() {
        val current = FontManager.currentFontName(this)
        fontRows.forEachIndexed { index, row ->
            val name = FontManager.getFontNames()[index]
            val marked = name == current
            row.text = if (marked) "✓ $name" else name
            row.setTextColor(if (marked) COLOR_GREEN else COLOR_TEXT)
            row.background = gradient(if (marked) intArrayOf(COLOR_CARD, COLOR_CARD) else intArrayOf(COLOR_RED_DARK, COLOR_RED), 14, COLOR_GREEN, if (marked) 1 else 0)
        }
    }

    private fun connectFileService() {
        // Checks run in order: already bound, Shizuku alive, permission held. Only then does it
        // bind.
        when {
            fileOps != null -> fileStatusText.text = "文件服务已连接"
            !Shizuku.pingBinder() -> fileStatusText.text = "Shizuku 未运行"
            Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED -> {
                fileStatusText.text = "已请求 Shizuku 授权"
                // The answer arrives in permissionListener, which binds on a grant.
                Shizuku.requestPermission(SHIZUKU_REQUEST_CODE)
            }
            else -> bindFileService()
        }
    }

    private fun bindFileService() {
        fileStatusText.text = "正在连接文件服务..."
        // The status changes again only when fileServiceConnection reports.
        Shizuku.bindUserService(fileServiceArgs, fileServiceConnection)
    }

    private fun targetDir() = targetDirField.text.toString().trim()

    private fun applyPreset(preset: String) {
        val dir = targetDir()
        // Reads the preset's copy from assets at configs/<preset>/UserCustom.ini.
        val data = assets.open("configs/$preset/$PRESET_FILE").use { it.readBytes() }
        // The first application backs the original up; later ones switch against that backup.
        runFileOp("已应用预设 $preset") { ops ->
            if (ops.targetExists(dir, "$PRESET_FILE.xdd_backup")) ops.switchConfigFile(dir, PRESET_FILE, data)
            else ops.replaceFile(dir, PRESET_FILE, data)
        }
    }

    /** The bound file service, or null with the status line saying that it isn't connected. */
    private fun connectedOps(): IFileOps? = fileOps ?: null.also { fileStatusText.text = "文件服务未连接" }

    /**
     * Runs a service call off the main thread; the status line then shows success or the
     * service's last error.
     */
    private fun runFileOp(success: String, call: (IFileOps) -> Boolean) {
        // The proxy is captured now, so a later disconnect can't null it mid-call. A call on a
        // dead service throws, and its message is shown instead.
        val ops = connectedOps() ?: return
        Thread {
            val message = try {
                // On false, lastError is fetched on the worker too.
                if (call(ops)) success else ops.lastError
            } catch (e: Exception) {
                // An exception without a message shows its class name instead.
                e.message ?: e.javaClass.simpleName
            }
            // Only the main thread touches the view.
            mainHandler.post { fileStatusText.text = message }
        }.start()
    }

    /**
     * A second tap just clears fpsThread, and the loop exits after its sleep. The package name is
     * read once per start, so changing the field takes a stop and a start.
     */
    private fun toggleFpsMonitor() {
        if (fpsThread != null) {
            fpsThread = null
            fpsButton.text = "开始监测"
            return
        }
        val ops = connectedOps() ?: return
        val packageName = fpsPackageField.text.toString().trim()
        fpsButton.text = "停止监测"
        // Once a second: above 0 shows the rate, 0 (no new frame) keeps the last, -1 shows the error.
        fpsThread = Thread {
            // The identity check also stops an old loop at once if a new monitor has replaced it.
            while (fpsThread === Thread.currentThread()) {
                // Any failure counts as -1, so the service's error text is shown.
                val fps = try { ops.getSurfaceFps(packageName) } catch (_: Exception) { -1 }
                val error = if (fps < 0) ops.lastError else ""
                mainHandler.post {
                    if (fps > 0) fpsText.text = "$fps FPS"
                    else if (fps < 0) fpsText.text = error
                }
                Thread.sleep(1000L)
            }
        }.apply { isDaemon = true }
        fpsThread?.start()
    }

    /**
     * The build step fills the column before it is wrapped, so the lateinit fields it sets exist
     * once page returns. The ScrollView is both added to parent and returned for the pages map.
     */
    private fun page(parent: FrameLayout, build: (LinearLayout) -> Unit): View {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        build(column)
        return ScrollView(this).apply { addView(column) }.also { parent.addView(it) }
    }

    private fun text(parent: ViewGroup, value: String, sizeSp: Float, color: Int = COLOR_TEXT): TextView =
        TextView(this).apply {
            text = value
            textSize = sizeSp
            setTextColor(color)
            setPadding(0, dp(6), 0, dp(6))
        }.also { parent.addView(it) }

    /**
     * A null onClick leaves no listener, so the row stays inert; the notice's locked close button
     * depends on this.
     */
    private fun button(parent: ViewGroup, label: String, onClick: (() -> Unit)?): TextView =
        TextView(this).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(COLOR_TEXT)
            background = gradient(intArrayOf(COLOR_RED_DARK, COLOR_RED), 14)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            if (onClick != null) setOnClickListener { onClick() }
        }.also {
            // Full width and wrapped height, with 10 dp above each button.
            parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }

    private fun field(parent: ViewGroup, hint: String): EditText =
        EditText(this).apply {
            this.hint = hint
            textSize = 14f
            setTextColor(COLOR_TEXT)
            setHintTextColor(COLOR_DIM)
            background = rounded(COLOR_CARD, 10)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }.also {
            parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }

    private fun contentText(value: String) = TextView(this).apply {
        text = value
        textSize = 15f
        setTextColor(COLOR_TEXT)
        setLineSpacing(0f, 1.2f)
    }

    private fun dialogBox(accent: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Card-to-background gradient with a 1 dp border in the accent colour.
        background = gradient(intArrayOf(COLOR_CARD, COLOR_BG), 18, accent, 1)
        setPadding(dp(20), dp(18), dp(20), dp(18))
    }

    private fun showDialog(box: View, cancelable: Boolean): Dialog = Dialog(this).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(cancelable)
        setContentView(box)
        // A transparent window lets the box's rounded corners show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The font is applied before show so the dialog never appears in the default typeface.
        FontManager.applyToViewTree(this@MainActivity, box)
        show()
    }

    /**
     * The startup overlay's success mark: a ring that closes, then a smiling face drawn into it.
     */
    class FaceUnlockSuccessView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = Color.rgb(76, 217, 100)
        }
        private var progress = 0f

        /**
         * Runs progress from 0 to 1 over 480 ms, redrawing on every frame.
         */
        fun startSuccessAnimation() {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 480L
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        /**
         * The first half of progress draws the ring: at 0.25 the sweep is 180°. The second half
         * fades in the face: at 0.75 face is 0.5, alpha 127 and the smile 70°. The ring is inset
         * by one stroke width so the stroke stays inside the view.
         */
        override fun onDraw(canvas: Canvas) {
            val size = minOf(width, height).toFloat()
            paint.strokeWidth = size * 0.05f
            val inset = paint.strokeWidth
            val left = (width - size) / 2f + inset
            val top = (height - size) / 2f + inset
            val ring = RectF(left, top, left + size - 2 * inset, top + size - 2 * inset)
            canvas.drawArc(ring, -90f, 360f * minOf(1f, progress * 2f), false, paint)
            val face = ((progress - 0.5f) * 2f).coerceIn(0f, 1f)
            // At progress 0.5 or below, only the ring is drawn.
            if (face <= 0f) return
            val cx = ring.centerX()
            val cy = ring.centerY()
            val r = ring.width() / 2f
            paint.alpha = (255 * face).toInt()
            canvas.drawPoint(cx - r * 0.35f, cy - r * 0.2f, paint)
            canvas.drawPoint(cx + r * 0.35f, cy - r * 0.2f, paint)
            // Starts 20° past three o'clock and sweeps up to 140° clockwise, tracing the lower
            // curve of the smile.
            canvas.drawArc(RectF(cx - r * 0.45f, cy - r * 0.3f, cx + r * 0.45f, cy + r * 0.45f), 20f, 140f * face, false, paint)
            // Restores full alpha so the next frame's ring is opaque.
            paint.alpha = 255
        }
    }

    companion object {
        /**
         * Must match the code checked in permissionListener.
         */
        private const val SHIZUKU_REQUEST_CODE = 420
        private val PRESETS = arrayOf("smooth", "quality")
        private const val PRESET_FILE = "UserCustom.ini"
        private const val GRAPHICS_FILE = "main.obb.png"
        private const val LEGACY_GRAPHICS_FILE = "main.obb.txr"
        private const val SETTINGS_ENTRY = "OpenWorldSettings.ini"

        /**
         * Runs once per notice: marks it seen, then hands on to what follows the notice.
         */
        fun finishNotice(finished: Ref.BooleanRef, activity: MainActivity, notice: ServerManager.Notice, onFinished: () -> Unit) {
            // The guard makes every tap after the first do nothing; the tests check that a second
            // click opens no further dialog.
            if (finished.element) return
            finished.element = true
            ServerManager.markNoticeSeen(activity, notice.id)
            onFinished()
        }
    }
}
