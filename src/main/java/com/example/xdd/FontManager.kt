/*
 * Keeps the user's chosen font as an index in shared preferences, loads the matching asset
 * typeface at most once per index into an in-memory cache, and applies it to a single TextView or
 * to every TextView under a view. Both reads and writes clamp the index to the font table, so an
 * out-of-range value never reaches an array lookup. fontFiles and fontNames are matched by
 * position and must stay the same length and order.
 */
package com.example.xdd

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object FontManager {
    const val ACTION_FONT_CHANGED = "com.example.xdd.ACTION_FONT_CHANGED"

    private const val KEY_FONT_INDEX = "font_index"
    private const val PREFS = "xdd_ui_settings"

    private val fontFiles = arrayOf(
        "fonts/font_1.ttf",
        "fonts/font_2.ttf",
        "fonts/font_3.ttf",
        "fonts/font_4.ttf",
        "fonts/font_5.ttf"
    )

    private val fontNames = arrayOf(
        "字体 1 · 小学生超爱",
        "字体 2 · 超细",
        "字体 3 · 方正",
        "字体 4 · 细字体",
        "字体 5 · iOS"
    )

    /**
     * Holds only fonts that loaded without error; a failed load is not stored, so the next call
     * tries the asset again.
     */
    private val cache = mutableMapOf<Int, Typeface>()

    fun getFontNames(): Array<String> = fontNames

    /**
     * Clamping example with five fonts: a stored 7 reads as 4 and a stored -1 reads as 0; a
     * missing key gives 0.
     */
    fun getFontIndex(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_FONT_INDEX, 0)
            .coerceIn(0, fontFiles.lastIndex)
    }

    fun saveFontIndex(context: Context, index: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_FONT_INDEX, index.coerceIn(0, fontFiles.lastIndex))
            .apply()
    }

    fun currentFontName(context: Context): String {
        return fontNames[getFontIndex(context)]
    }

    fun getTypeface(context: Context): Typeface {
        val index = getFontIndex(context)

        val cached = cache[index]
        if (cached != null) return cached

        return try {
            Typeface.createFromAsset(context.assets, fontFiles[index]).also {
                cache[index] = it
            }
        } catch (_: Exception) {
            // Asset or parse failures fall back to the platform default face rather than throwing.
            Typeface.DEFAULT
        }
    }

    fun applyToTextView(context: Context, view: TextView) {
        val index = getFontIndex(context)
        // The view's existing bold or italic style is captured so that fonts other than index 0
        // can be recreated with it.
        val oldStyle = view.typeface?.style ?: Typeface.NORMAL

        // Font 0 is set as loaded, without recreating the style, and gets a minimum letter spacing
        // of 0.015 em; a wider spacing already on the view is kept.
        if (index == 0) {
            view.typeface = getTypeface(context)
            view.paint.isFakeBoldText = false
            if (view.letterSpacing < 0.015f) {
                view.letterSpacing = 0.015f
            }
            return
        }

        view.typeface = Typeface.create(getTypeface(context), oldStyle)
        view.paint.isFakeBoldText = false

    }

    /**
     * Depth-first walk over the hierarchy; a null view ends that branch.
     */
    fun applyToViewTree(context: Context, view: View?) {
        if (view == null) return

        if (view is TextView) {
            applyToTextView(context, view)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyToViewTree(context, view.getChildAt(i))
            }
        }
    }
}
