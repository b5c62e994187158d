/*
 * Drives the settings page and FontManager to check that a tapped font is saved and applied, that
 * an out-of-range stored index is clamped, and that the first font's styling differs from the
 * others.
 */
package com.example.xdd

import android.content.Context
import android.graphics.Typeface
import android.os.Looper
import android.widget.TextView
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
import org.robolectric.annotation.GraphicsMode

/** Real typefaces (native graphics), so that styles and letter spacing are the device's. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FontTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTappedFontIsSavedAndAppliedToTheWholeUi() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        idleUntil { !activity.startupOverlayShowing }
        findText(screen, "设置")!!.performClick()
        // With nothing saved, the first font is the marked one.
        assertNotNull(findText(screen, "✓ 字体 1"))
        findText(screen, "字体 3")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The third row is index 2.
        assertEquals(2, FontManager.getFontIndex(app))
        assertNotNull(findText(screen, "✓ 字体 3"))
        assertNotNull(findText(screen, "字体 1"))
        findText(screen, "首页")!!.performClick()
        // The home page title carries the saved typeface after the broadcast refresh.
        assertEquals(FontManager.getTypeface(app), findText(screen, "XDD 工具箱")!!.typeface)
    }

    @Test
    fun aStoredIndexOutOfRangeIsClamped() {
        val prefs = app.getSharedPreferences("xdd_ui_settings", Context.MODE_PRIVATE)
        prefs.edit().putInt("font_index", 9).commit()
        // 9 clamps to 4, the last index, and -1 clamps to 0.
        assertEquals(4, FontManager.getFontIndex(app))
        prefs.edit().putInt("font_index", -1).commit()
        assertEquals(0, FontManager.getFontIndex(app))
    }

    @Test
    fun theFirstFontDropsBoldAndSpacesLettersWhileTheOthersKeepTheStyle() {
        val bold = TextView(app).apply { typeface = Typeface.DEFAULT_BOLD }
        val wide = TextView(app).apply { letterSpacing = 0.05f }
        FontManager.applyToTextView(app, bold)
        FontManager.applyToTextView(app, wide)
        assertFalse(bold.typeface.isBold)
        // The first font drops bold and sets 0.015 letter spacing when the view has none of its
        // own.
        assertEquals(0.015f, bold.letterSpacing, 0f)
        // Spacing already set on the view is kept.
        assertEquals(0.05f, wide.letterSpacing, 0f)

        FontManager.saveFontIndex(app, 3)
        val boldAgain = TextView(app).apply { typeface = Typeface.DEFAULT_BOLD }
        FontManager.applyToTextView(app, boldAgain)
        // Index 3 keeps bold.
        assertTrue(boldAgain.typeface.isBold)
    }
}
