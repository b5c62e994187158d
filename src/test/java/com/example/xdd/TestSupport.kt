/*
 * Helpers for the Robolectric tests: one pumps the main looper until a condition holds, and the
 * others search the view tree for visible text.
 */
package com.example.xdd

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper in 50 ms steps of its clock until the condition holds, while the app's
 * background threads (server calls, the file service) do their work.
 */
fun idleUntil(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The limit is wall-clock time and is reported as an IllegalStateException; a condition
        // that is already true returns without any idling.
        check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
        // A real sleep gives the background threads time, and the looper step then runs whatever
        // they posted.
        Thread.sleep(10L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L))
    }
}

/** The texts of the visible TextViews under a view, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The visible TextView under a view whose text (or, while empty, hint) starts with the given text. */
fun findText(view: View, start: String): TextView? = when {
    view.visibility != View.VISIBLE -> null
    // Falling back to the hint finds an empty EditText by its hint; once text is typed in, the
    // field is found by that text instead.
    view is TextView -> view.takeIf { it.text.ifEmpty { it.hint ?: "" }.startsWith(start) }
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), start) }
    else -> null
}
